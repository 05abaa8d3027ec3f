// Stand-in for the XG push SDK's manager (com.tencent.android.tpush.XGPushManager).
// Registration answers later on the main thread with the device token, as the service does.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void registerPush(final Context context, String account, final XGIOperateCallback callback) {
        final String token = XGPushConfig.getToken(context);
        handler.post(new Runnable() {
            public void run() {
                if (callback != null)
                    callback.onSuccess(token, 0);
            }
        });
    }

    public static void unregisterPush(Context context) {
    }
}
