/*
 * Serves as the parent for the app's activities. On creation it stores its own subclass's simple
 * name as TAG and reads the platform status bar height. It then tints the status bar with the main
 * theme color unless that name appears in the exemption list. Back and menu key presses go to
 * onClickBack and onClickMenu, which subclasses can override, and back closes the activity with a
 * slide transition. Bugtags is told about every resume, pause and touch dispatch. Subclasses can
 * also read cached bar heights and hide the soft keyboard.
 */
package com.android.opo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.android.opo.album.group.AlbumMemberDetailActivity;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumCutPhotoActivity;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.find.PublicGroupAlbumActivity;
import com.android.opo.gallery.GalleryActivity;
import com.android.opo.gallery.PictureBeautifyActivity;
import com.android.opo.guide.GuideActivity;
import com.android.opo.login.UserHeaderHDActivity;
import com.android.opo.message.LargerPictureActivity;
import com.android.opo.selector.PictureHDActivity;
import com.android.opo.splash.SplashActivity;
import com.android.opo.upload.CutPhotoActivity;
import com.android.opo.upload.UploadPhotoEditActivity;
import com.bugtags.library.Bugtags;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class BaseActivity extends Activity {
    /**
     * Null until onCreate runs; it holds the runtime subclass's simple name, which is also the key
     * checked against the exemption list.
     */
    protected String TAG;
    /**
     * Both start at 0. statusBarHeight is filled in onCreate, and titleBarHeight is filled lazily
     * on the first getTitleBarHeight call.
     */
    private int statusBarHeight, titleBarHeight;
    // activities that keep their own status bar instead of the theme color
    private final String[] UNSELECT_THEME_ACTIVITY_NAME = {
            SplashActivity.class.getSimpleName(),
            GalleryActivity.class.getSimpleName(),
            CutPhotoActivity.class.getSimpleName(),
            PictureHDActivity.class.getSimpleName(),
            UserHeaderHDActivity.class.getSimpleName(),
            UploadPhotoEditActivity.class.getSimpleName(),
            GuideActivity.class.getSimpleName(),
            PictureBeautifyActivity.class.getSimpleName(),
            LifeAlbumActivity.class.getSimpleName(),
            GroupAlbumActivity.class.getSimpleName(),
            PublicGroupAlbumActivity.class.getSimpleName(),
            AlbumMemberDetailActivity.class.getSimpleName(),
            GroupAlbumCutPhotoActivity.class.getSimpleName(),
            LargerPictureActivity.class.getSimpleName()
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        // Stays 0 when the platform defines no status_bar_height dimension.
        statusBarHeight = getInternalDimensionSize(getResources(),"status_bar_height");
            // Matching is by simple name only. A subclass of an exempt activity has a different
            // name and so still gets tinted, and an unrelated class that shares an exempt name is
            // skipped.
            boolean flags = true;
            for (int i = 0; i < UNSELECT_THEME_ACTIVITY_NAME.length; i++) {
                if (UNSELECT_THEME_ACTIVITY_NAME[i].equals(TAG)) {
                    flags = false;
                    break;
                }
            }
            if (flags) {
                setStatusColor(R.color.main_color_one);
            }
    }

    /**
     * Has effect only on API 19 and later; on older versions the call does nothing. The status bar
     * is made translucent first, and the tint manager then colors that area with the color
     * resource id passed in.
     */
    protected void setStatusColor(int themeColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(this, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(themeColor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS and leaves the other window flags as they are;
     * the attributes must be written back with setAttributes for the change to apply.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Back and menu are reported as handled, so the superclass's default back handling never runs;
     * override onClickBack to change what back does. All other keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBack();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            onClickMenu();
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /**
     * The transition is set right after finish so that it replaces the default exit animation of
     * this activity.
     */
    public void onClickBack() {
        finish();
        exitAnim();
    }

    /**
     * Only takes effect when called right after startActivity or finish, because
     * overridePendingTransition applies to the transition that is pending.
     */
    public void enterAnim() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void exitAnim() {
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**
     * Empty by default, so a menu key press is consumed and does nothing unless a subclass
     * overrides this.
     */
    public void onClickMenu() {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks a dimension up by name in the platform's own resources. getIdentifier returns 0 when
     * the name is unknown, and the method then returns 0.
     */
    private int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * Caches the top offset of the window's visible display frame. Called before layout, that top
     * can be 0, and since 0 also means "not cached" the lookup simply runs again on the next call.
     */
    public int getTitleBarHeight() {
        if (titleBarHeight == 0) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            titleBarHeight = frame.top;
        }
        return titleBarHeight;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below, so Bugtags sees the resume and pause of every
        // subclass.
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is passed to Bugtags first. Its result is ignored, and the return value comes
        // only from the normal dispatch.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Calls toggleSoftInput with HIDE_NOT_ALWAYS, which needs no reference to a focused view.
     */
    protected void closeKeyBoard() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
