/*
 * Shares content to a WeChat platform chosen by name, and logs in with WeChat to return user
 * identifiers, all through ShareSDK. Both methods register a listener first, then start the action
 * and call the handler's onStart. Results arrive later as handler messages. Errors also show a
 * warning toast chosen by the exception's simple class name. A successful login carries the open
 * id and token, each passed through OPOTools.digestXOR, plus the user icon.
 */
package com.android.opo.sharesdk;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.OPOTools;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatUtil {
    private static final String TAG = WeChatUtil.class.getSimpleName();
    /**
     * platformName goes straight to ShareSDK.getPlatform, so any registered platform name works.
     * pic may be a String or a Bitmap; any other type, including null, shares without an image.
     */
    public static void shareURL(String platformName, String title, String desc, String url, Object pic, final PlatformActionUIHandler handler) {
        Platform plat = ShareSDK.getPlatform(platformName);

        plat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_SUCCESS);

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_ERROR);
                // Matching by simple class name means a missing client or an unsupported timeline
                // both show the client-unavailable toast. Anything else shows the generic
                // share-failed toast.
                if ("WechatClientNotExistException".equals(throwable.getClass().getSimpleName())) {
                    OPOToast.show(R.drawable.ic_warning, R.string.wechat_client_inavailable);
                } else if ("WechatTimelineNotSupportedException".equals(throwable.getClass().getSimpleName())) {
                    OPOToast.show(R.drawable.ic_warning, R.string.wechat_client_inavailable);
                }else
                {
                    OPOToast.show(R.drawable.ic_warning, R.string.share_failed);
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_CANCEL);
            }
        });

        Platform.ShareParams params = new Platform.ShareParams();

        params.setTitle(title);
        params.setText(desc);

        if (!TextUtils.isEmpty(url)) {
            params.setShareType(4);
            params.setUrl(url);
        } else {
            params.setShareType(2);
        }

        if (pic instanceof String) {
            String imagePath = (String) pic;
            if (imagePath.contains("http://") || imagePath.contains("https://")) {
                params.setImageUrl(imagePath);
            } else {
                params.setImagePath((String) pic);
            }
        } else if (pic instanceof Bitmap) {
            params.setImageData((Bitmap) pic);
        }


        plat.share(params);

        if (handler != null)
            handler.onStart();
    }

    /**
     * On success, sends one MSG_SUCCESS message whose obj is a String array holding the digested
     * open id, the digested token and the icon URL, in that order.
     */
    public static void authorize(final PlatformActionUIHandler handler) {
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        // Created up front because the anonymous listener can capture only final locals. It is
        // filled in only inside onComplete.
        final Message msg = new Message();

        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform plat, int i, Throwable throwable) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_ERROR);
                // Unlike shareURL, other error types show no toast here, only the MSG_ERROR
                // message.
                if ("WechatClientNotExistException".equals(throwable.getClass().getSimpleName())) {
                    OPOToast.show(R.drawable.ic_warning, R.string.wechat_client_inavailable);
                } else if ("WechatTimelineNotSupportedException".equals(throwable.getClass().getSimpleName())) {
                    OPOToast.show(R.drawable.ic_warning, R.string.wechat_client_inavailable);
                }
            }

            @Override
            public void onComplete(Platform plat, int i, HashMap<String, Object> hashMap) {
                if (handler != null) {
                    String dbData = plat.getDb().exportData();
                    try {
                        JSONObject dbJson = new JSONObject(dbData);
                        // exportData must parse as JSON with an "openid" key. If parsing fails or
                        // the key is absent, the exception is only printed and no message is sent,
                        // so neither onSuccess nor onError fires.
                        String openId = dbJson.getString("openid");
                        String token = plat.getDb().getToken();
                        String wxHead = plat.getDb().getUserIcon();

                        // Both values use the same digest key; the icon URL passes through
                        // unchanged.
                        openId = OPOTools.digestXOR(openId, 1125);
                        token = OPOTools.digestXOR(token, 1125);

                        msg.obj = new String[] {openId, token, wxHead};
                        msg.what = PlatformActionUIHandler.MSG_SUCCESS;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel(Platform plat, int i) {
                if (handler != null)
                    handler.sendEmptyMessage(PlatformActionUIHandler.MSG_CANCEL);
            }
        });

        plat.authorize();

        if (handler != null)
            handler.onStart();
    }
}
