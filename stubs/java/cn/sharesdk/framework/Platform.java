// Stand-in for the ShareSDK platform (cn.sharesdk.framework.Platform). There is no messaging
// client on this machine, so each platform answers as its service does when the user agrees:
// share() and authorize() report onComplete to the listener, later, on the main thread. A share
// is printed, and its link kept for whoever receives it (lastSharedUrl).
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int SHARE = 9;

    /** The account the stand-in platform signs in (one user on this device). */
    private static final String STAND_IN_OPENID = "openid_standin_0001";
    /** Avatar of that account, served by the stand-in server. */
    private static final String STAND_IN_ICON = "http://api.example/standin/wechat/head.jpg";

    /** The link of the last share, as its receiver gets it. */
    public static volatile String lastSharedUrl;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Unlike ShareSDK, which hands a share to the platform's client app and reports what the user
     * did there, this stub only prints it and posts onComplete with an empty map; onCancel is
     * never called.
     */
    public void share(final ShareParams params) {
        final PlatformActionListener l = listener;
        handler.post(new Runnable() {
            public void run() {
                if (l == null)
                    return;
                if (params == null) {
                    l.onError(Platform.this, SHARE, new IllegalArgumentException("no share params"));
                    return;
                }
                System.out.println("[" + getName() + "] shared: " + params.title + " " + (params.url != null ? params.url
                        : params.imagePath != null ? params.imagePath : params.imageUrl));
                if (params.url != null) lastSharedUrl = params.url;
                l.onComplete(Platform.this, SHARE, new HashMap<String, Object>());
            }
        });
    }

    /**
     * Unlike ShareSDK, which runs the platform's sign-in, this stub stores a fixed openid, a
     * random token and a fixed icon, then reports onComplete.
     */
    public void authorize() {
        final PlatformActionListener l = listener;
        handler.post(new Runnable() {
            public void run() {
                db.put(STAND_IN_OPENID, UUID.randomUUID().toString().replace("-", ""), STAND_IN_ICON);
                if (l != null) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("openid", db.getUserId());
                    l.onComplete(Platform.this, ACTION_AUTHORIZING, res);
                }
            }
        });
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String titleUrl;
        private String url;
        private String imageUrl;
        private String imagePath;
        private Bitmap imageData;
        private int shareType;

        public ShareParams() {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        /** 4 = web page, 2 = image. */
        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
