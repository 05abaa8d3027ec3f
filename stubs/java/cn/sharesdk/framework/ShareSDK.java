// Stand-in for the ShareSDK entry point (cn.sharesdk.framework.ShareSDK): hands out one
// stand-in Platform per name (Wechat, WechatMoments, QQ).
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static int connTimeout;
    private static int readTimeout;

    /**
     * Empty here, while ShareSDK's initSDK sets the SDK up with the app key.
     */
    public static void initSDK(Context context, String appKey) {
    }

    /**
     * Stored but never read, so timeouts have no effect.
     */
    public static void setConnTimeout(int timeout) {
        connTimeout = timeout;
    }

    public static void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public static synchronized Platform getPlatform(String name) {
        Platform p = platforms.get(name);
        if (p == null) {
            if (Wechat.NAME.equals(name))
                p = new Wechat();
            else if (WechatMoments.NAME.equals(name))
                p = new WechatMoments();
            else if (QQ.NAME.equals(name))
                p = new QQ();
            else
                return null;
            platforms.put(name, p);
        }
        return p;
    }
}
