/*
 * Keeps the single process-wide login state: the current UInfo and whether a session exists. init
 * must run once before get, which returns null until then. The constructor restores the user that
 * login saved, using the userId in the user_account preferences and that user's disk cache file.
 * login writes the new user to both places, and logout deletes the user's cache directory and
 * blanks the stored userId.
 */
package com.android.opo.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.opo.R;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import org.json.JSONException;

public class UserMgr {

    private static final String TAG = UserMgr.class.getSimpleName();
    private static final Random RANDOM = new Random();

    private boolean isLogin;
    public UInfo uInfo;

    private Context context;
    private static UserMgr _instance;

    private UserMgr(Context context) {
        this.context = context;
        // 初始化UserID
        String userID = OPOTools.getSharePreferences(context, "user_account").getString("userId", "");
        String fileName = FileMgr.getUInfoCachePath(context, userID);
        uInfo = OPOTools.readOPONodeFromDiskCache(fileName, UInfo.class);
        // A session counts as logged in only when the restored info carries a non-empty token.
        if (!TextUtils.isEmpty(uInfo.token)) {
            isLogin = true;
        } else {
            isLogin = false;
        }
    }

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (_instance == null) {
            _instance = new UserMgr(context);
        }
    }

    public static UserMgr get() {
        return _instance;
    }

    public void setHeader(ImageView imgHeader) {
        // The loading placeholder also covers a failed load and an empty URL; RGB_565 uses two
        // bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_header_loading)
                .showImageOnFail(R.drawable.ic_header_loading)
                .showImageForEmptyUri(R.drawable.ic_header_loading)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(uInfo.header.url, imgHeader, options, uInfo.header.fileId);
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void login(UInfo info) {
        isLogin = true;
        this.uInfo = info;

        // If serializing the header fails, the stored head value is an empty string.
        String headerJson = "";
        try {
            headerJson = uInfo.header.toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = OPOTools.getEditor(context, "user_account");
        // commit writes synchronously, so the userId is saved before the cache file named after it
        // is written.
        editor.putString("userId", uInfo.userId)
                .putString("mobile", uInfo.mobile)
                .putString("head", headerJson).commit();

        String fileName = FileMgr.getUInfoCachePath(context, uInfo.userId);
        OPOTools.writeOPONodeToDiskCache(fileName, uInfo);
    }

    public void logout() {
        isLogin = false;

        // Only userId is blanked: mobile and head stay in the preferences, and uInfo stays in
        // memory until the next login replaces it.
        String dirPath = FileMgr.getTopCachPath(context, uInfo.userId);
        FileMgr.deleteDirctory(dirPath);
        SharedPreferences.Editor editor = OPOTools.getEditor(context, "user_account");
        editor.putString("userId", "").commit();
    }
}
