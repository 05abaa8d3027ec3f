/*
 * Holds the app-wide networking and image-loading setup in a single instance that is created
 * lazily. init builds a Volley request queue and an upload manager, loads the saved system config
 * from disk, and configures the global ImageLoader; get then returns that instance. Requests go
 * through sendRequest and can be tagged, so that cancelRequest can drop every request with the
 * same tag. Static helpers register and unregister the device with the XG push service; after a
 * successful registration they report the push token to the server. Another helper starts ShareSDK
 * with fixed timeouts.
 */
package com.android.opo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.android.opo.login.ClientPushRH;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.splash.OPOConfig;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.qiniu.android.storage.UploadManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;

public class GlobalXUtil {
    /**
     * Null until init runs, so get returns null if it is called before init.
     */
    private static GlobalXUtil xUtil;
    private RequestQueue queue;
    private com.qiniu.android.storage.UploadManager uploadMgr;
    /**
     * Loaded once in the constructor from the system config file on disk.
     */
    public OPOConfig config;
    public String httpLanguage = "zh-CN";
    private final static int THREAD_POOL_SIZE = 5;
    /**
     * 5 MB for decoded bitmaps held in memory, and 50 MB as the disk cache size.
     */
    private final static int MEMORY_CACHE_SIZE = 5 * 1024 * 1024;
    private final static int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * The image loader runs 5 threads at lowered priority and keeps only one size of each image in
     * memory. Images are cached on disk by default and tasks run first-in first-out. Images decode
     * as RGB_565, which uses 2 bytes per pixel with no alpha, so a 1000x1000 image takes about 2
     * MB instead of 4 MB.
     */
    private GlobalXUtil(Context context) {
        uploadMgr = new UploadManager();
        // OPOApplication passes the application context here, so this long-lived instance holds no
        // activity.
        queue = Volley.newRequestQueue(context);
        //load system config
        this.config = OPOTools.readOPONodeFromDiskCache(FileMgr.getSystemConfigFile(context), OPOConfig.class);
        //universal imageloader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(THREAD_POOL_SIZE)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(MEMORY_CACHE_SIZE)
                .diskCacheSize(DISK_CACHE_SIZE)
                .diskCache(new UnlimitedDiskCache(new File(FileMgr.getPictureCachePath(context))))
                .memoryCache(new LRULimitedMemoryCache(MEMORY_CACHE_SIZE))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Here config is the local image-loader configuration; it shadows the OPOConfig field,
        // which was assigned above through this.config.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Builds the instance only on the first call; later calls keep the first instance, even when
     * given another context.
     */
    public static void init(Context context) {
        if (xUtil == null) {
            xUtil = new GlobalXUtil(context);
        }
    }

    public static GlobalXUtil get() {
        return xUtil;
    }

    /**
     * Volley runs the request on its own threads, and the results arrive through the request's
     * listeners.
     */
    public void sendRequest(OPORequest request) {
        queue.add(request);
    }

    /**
     * The tag lets a later cancelRequest(tag) drop this request together with every other request
     * that carries the same tag.
     */
    public void sendRequest(OPORequest request, Object tag) {
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Cancels every queued or running request that carries this tag; Volley then delivers no
     * response for them.
     */
    public void cancelRequest(Object tag) {
        queue.cancelAll(tag);
    }

    public com.qiniu.android.storage.UploadManager getUploadMgr() {
        return uploadMgr;
    }


    public static void unregisterXGPush(BaseActivity act) {
        XGPushManager.unregisterPush(act);
    }

    /**
     * Does nothing when no push token is stored. Otherwise it registers under the current user's
     * id, so UserMgr must already hold a uInfo. On success it sends a ClientPushRH request that
     * carries the token, and a non-empty failReason from that handler is shown as a warning toast.
     */
    public static void registerXGPush(final BaseActivity act) {
        final String token = AppInfoMgr.get().pushToken;
        XGPushConfig.enableDebug(act, true);
        if (!TextUtils.isEmpty(token)) {
            final String userId = UserMgr.get().uInfo.userId;
            XGPushManager.registerPush(act, userId, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object o, int i) {
                    final ClientPushRH rh = new ClientPushRH(act, token);
                    OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                        @Override
                        public void onResponse(RequestHandler response) {
                            if (!TextUtils.isEmpty(rh.failReason)) {
                                OPOToast.show(R.drawable.ic_warning, rh.failReason);
                            } else {
                                Log.d(GlobalXUtil.class.getSimpleName(), act.getClass().getSimpleName() + "GXPush REG SUCCESS");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
                    GlobalXUtil.get().sendRequest(request);
                }

                @Override
                public void onFail(Object o, int i, String s) {
                    Log.d(GlobalXUtil.class.getSimpleName(), act.getClass().getSimpleName() + "GXPush REG FAIL");
                }
            });
        }
    }

    /**
     * Both the connect and read timeouts are 20000 ms, which is 20 seconds.
     */
    public static void initShareSDK(Context context) {
        ShareSDK.initSDK(context, "SHARESDK_APP_KEY");
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
    }

}
