/*
 * Checks three settings flows. The push switch is saved to the device_data preferences when the
 * screen is left. Clearing the caches empties the temp folder and the image disk cache. The life
 * album is made private. Each push toggle opens SettingActivity, flips the box and backs out, and
 * the saved value is read afterwards. The cache test first writes a 512 KB temp file and a 1 KB
 * image cache entry so the shown size starts above 0.00M. The privacy change is checked in UserMgr
 * and then on the server.
 */
package com.android.opo.setting;

import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UInfoRH;
import com.android.opo.login.UserMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import static com.android.opo.setting.MyDetailsActivityTest.confirm;
import static com.android.opo.setting.MyDetailsActivityTest.selfTab;
import static com.android.opo.setting.MyDetailsActivityTest.tap;
import static com.android.opo.setting.MyDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SettingActivityTest extends AppTest {

    private static SettingActivity togglePush(HomeActivity home, boolean wasOn) {
        // Asserts the box starts as wasOn before flipping it; leaving through onClickBack is what
        // saves the value.
        SettingActivity setting = tap(home, R.id.selfview_setting, SettingActivity.class);
        CheckBox push = setting.findViewById(R.id.push_setting_like);
        assertEquals(wasOn, push.isChecked());
        push.performClick();
        setting.onClickBack();
        return setting;
    }

    @Test
    public void pushTurnedOffAndOnIsSavedOnBack() {
        signIn();
        HomeActivity home = selfTab();
        SharedPreferences prefs = OPOTools.getSharePreferences(home, "device_data");
        togglePush(home, true);
        // The key is spelled pushSeting, as the code reads it. Each default is the opposite of the
        // expected value, so a missing key fails the check.
        assertTrue(prefs.getBoolean("pushSeting", false));
        togglePush(home, false);
        assertFalse(prefs.getBoolean("pushSeting", true));
        // Also waits for GlobalXUtil to log a successful push registration for the settings
        // screen.
        until(() -> ShadowLog.getLogsForTag("GlobalXUtil").stream().anyMatch(l -> l.msg.equals("SettingActivityGXPush REG SUCCESS")));
    }

    @Test
    public void clearCacheEmptiesTheFoldersAndImageCaches() throws Exception {
        signIn();
        HomeActivity home = selfTab();
        File temp = new File(FileMgr.getTempDir(home), "temp.jpg");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            // 512 KB alone is 0.50M, so the size shown to two decimals cannot read 0.00M before
            // clearing.
            out.write(new byte[512 * 1024]);
        }
        ImageLoader.getInstance().getDiskCache().save("photo", new ByteArrayInputStream(new byte[1024]), null);
        SettingActivity setting = tap(home, R.id.selfview_setting, SettingActivity.class);
        assertNotEquals("0.00M", text(setting, R.id.cache_size));
        setting.findViewById(R.id.clear_cache).performClick();
        confirm();
        until(() -> setting.getString(R.string.clear_success).equals(lastToast()));
        assertEquals("0.00M", text(setting, R.id.cache_size));
        assertFalse(temp.exists());
        // After clearing, the disk cache still returns a file for photo, but that file must no
        // longer exist.
        assertFalse(ImageLoader.getInstance().getDiskCache().get("photo").exists());
    }

    @Test
    public void lifeAlbumTurnsPrivate() {
        UInfo user = signIn();
        PermissionSettingActivity act = start(PermissionSettingActivity.class);
        act.findViewById(R.id.permission_setting_secrecy_rl).performClick();
        // Tapping the secrecy row turns lifePublic off. The test waits for the local change, then
        // checks the server agrees.
        until(() -> !UserMgr.get().uInfo.lifePublic);
        assertFalse(send(new UInfoRH(act, user.token)).info.lifePublic);
    }
}
