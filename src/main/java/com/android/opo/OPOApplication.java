/*
 * Runs once each time the process starts and sets up the app-wide singletons: networking and image
 * loading, then the user, toast and app-info managers. It then starts DNS prefetching, Bugtags
 * crash and usage reporting, and a background service. On a separate thread it checks the theme
 * cache: the cached themes are cleared when the stored theme version differs from the current one,
 * and any missing bundled theme is unpacked from the assets.
 */
package com.android.opo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.opo.login.UserMgr;
import com.android.opo.setting.Theme;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.sina.util.dnscache.DNSCache;
import com.sina.util.dnscache.DNSCacheConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class OPOApplication extends Application {

    /**
     * Names of themes that ship as zip files under assets/theme; they are unpacked when their
     * folder is missing.
     */
    private final String[] PRE_LOAD_THEMES = new String[]{
            Theme.DEFAULT_VERSION_NAME
    };


    @Override
    public void onCreate() {
        super.onCreate();
        getCurProcessName(this);
        // Each manager receives the application context rather than this object cast down, so none
        // of them keeps a reference tied to an activity.
        GlobalXUtil.init(getApplicationContext());
        UserMgr.init(getApplicationContext());
        OPOToast.init(getApplicationContext());
        AppInfoMgr.init(getApplicationContext());

        DNSCache.Init(this);
        DNSCacheConfig.DEBUG = false;
        DNSCache.getInstance().preLoadDomains(new String[]{"api.example"});

        BugtagsOptions options = new BugtagsOptions.Builder().
                trackingLocation(true).//是否获取位置
                trackingCrashLog(true).//是否收集闪退
                trackingConsoleLog(true).//是否收集控制台日志
                trackingUserSteps(true).//是否收集用户操作步骤
                crashWithScreenshot(true).//收集闪退时是否截屏
                build();
        Bugtags.start("00000000000000000000000000000000", this, 0, options);
        startService();
        // The theme check deletes and unzips files, so it runs off the main thread.
        new Thread() {
            public void run() {
                checkThemeUpdate();
            }
        }.start();
    }

    /**
     * The stored code defaults to 100 when nothing has been saved. If it differs from the current
     * version, say 100 stored against 101 current, the new code is saved and the whole common
     * theme directory is deleted. preLoadTheme then finds no theme folder and extracts it again.
     */
    private void checkThemeUpdate() {
        SharedPreferences pref = OPOTools.getSharePreferences(this, "device_data");
        int oldThemeVerCode = pref.getInt("theme_version_code", 100);
        if (oldThemeVerCode != AppInfoMgr.get().getGlobalThemeVerCode()) {
            SharedPreferences.Editor editor = OPOTools.getEditor(this, "device_data");
            editor.putInt("theme_version_code", AppInfoMgr.get().getGlobalThemeVerCode());
            editor.commit();
            FileMgr.deleteDirctory(FileMgr.getCommonThemePath(this));
        }
        preLoadTheme();
    }

    /**
     * setPackage limits the intent to this app, which makes it resolve to this app's own service
     * as newer Android versions require for startService.
     */
    private void startService() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.android.opo.SERVICE");
        mIntent.setPackage(getPackageName());
        this.startService(mIntent);
    }

    private String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }


    /**
     * A theme counts as present when its folder exists as a directory; otherwise
     * assets/theme/<name>.zip is unzipped into the common theme path. Failures are only logged,
     * which leaves the theme missing until the next start.
     */
    private void preLoadTheme() {
        for (int i = 0; i < PRE_LOAD_THEMES.length; i++) {
            File file = new File(FileMgr.getThemePath(this, PRE_LOAD_THEMES[i]));
            if (!file.isDirectory()) {
                try {
                    String srcPath = String.format("theme/%s.zip", PRE_LOAD_THEMES[i]);
                    InputStream is = getAssets().open(srcPath);
                    FileMgr.unZipFolder(is, FileMgr.getCommonThemePath(this));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
