// Stand-in for the HTTP-DNS cache settings (com.sina.util.dnscache.DNSCacheConfig).
package com.sina.util.dnscache;

public class DNSCacheConfig {
    public static boolean DEBUG = false;
}
