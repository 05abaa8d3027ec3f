// Stand-in for the HTTP-DNS cache (com.sina.util.dnscache.DNSCache): names resolve the
// ordinary way, so nothing is preloaded.
package com.sina.util.dnscache;

import android.content.Context;

public class DNSCache {
    private static final DNSCache instance = new DNSCache();

    public static void Init(Context context) {
    }

    public static DNSCache getInstance() {
        return instance;
    }

    public void preLoadDomains(String[] domains) {
    }
}
