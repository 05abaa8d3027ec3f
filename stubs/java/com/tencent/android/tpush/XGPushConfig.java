// Stand-in for the XG push SDK's configuration (com.tencent.android.tpush.XGPushConfig).
// The device token is made once per installation and kept in the app's preferences,
// as the push service keeps one token per device.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushConfig {
    private static final String PREFS = "xg_push_standin";
    private static final String KEY_TOKEN = "token";

    public static void enableDebug(Context context, boolean debug) {
    }

    public static synchronized String getToken(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
