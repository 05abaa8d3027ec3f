/*
 * Shares a titled link or picture to QQ through ShareSDK and reports the outcome to an optional
 * PlatformActionUIHandler. The listener is attached before share is called. Each callback sends an
 * empty message whose code selects onSuccess, onError or onCancel on the handler's thread.
 */
package com.android.opo.sharesdk;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import java.util.HashMap;

public class QQUtil {

    public static void shareUrl(String title, String text, String url, String pic, final PlatformActionUIHandler handler) {
        final QQ.ShareParams sp = new QQ.ShareParams();

        sp.setTitle(title);
        sp.setText(text);
        sp.setTitleUrl(url);

        // A non-empty url selects share type 4 and becomes the link target. A null or empty url
        // falls back to type 2, leaving only the title link and image.
        if (!TextUtils.isEmpty(url)) {
            sp.setShareType(4);
            sp.setUrl(url);
        } else {
            sp.setShareType(2);
        }

        sp.setImageUrl(pic);

        Platform qqs = ShareSDK.getPlatform(QQ.NAME);
        qqs.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Empty messages carry no obj, so the handler's callbacks receive null here.
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_SUCCESS);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_ERROR);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_CANCEL);
            }
        });

        qqs.share(sp);
        // onStart runs after share has been issued, whether or not a result has arrived yet.
        if (handler != null)
            handler.onStart();
    }
}
