/*
 * Checks where the splash screen leads after its delay. On a first run it opens the guide. Once
 * guided, it opens login for a signed-out user and home for a signed-in one. For a signed-in user,
 * a sign-in refreshed a day ago is refreshed again. Time on the main looper is moved forward with
 * idleFor, so the delay passes without real waiting. The is_guided flag in device_data decides
 * whether the guide is skipped.
 */
package com.android.opo.splash;

import android.content.Intent;
import android.os.Looper;

import com.android.opo.AppTest;
import com.android.opo.guide.GuideActivity;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.LoginActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    private Intent startAndWait(long ms) {
        SplashActivity act = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock forward by ms, then returns the intent splash started, or
        // null if none yet.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheGuideAfterThreeSeconds() {
        SplashActivity act = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 2900 ms, and the guide has opened by 3100 ms, so the delay lies
        // between 2.9 and 3.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(act).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertEquals(GuideActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onceGuidedASignedOutUserGetsTheLoginScreen() {
        OPOTools.getEditor(RuntimeEnvironment.getApplication(), "device_data").putBoolean("is_guided", true).commit();
        assertEquals(LoginActivity.class.getName(), startAndWait(3100).getComponent().getClassName());
    }

    @Test
    public void aDayOldSignInIsRefreshedBeforeHome() {
        OPOTools.getEditor(RuntimeEnvironment.getApplication(), "device_data").putBoolean("is_guided", true).commit();
        UInfo user = signIn();
        // refreshTime is in seconds since the epoch, and 86400 seconds is one day, so this dates
        // the last refresh a day back.
        int dayAgo = (int) (System.currentTimeMillis() / 1000) - 86400;
        user.refreshTime = dayAgo;
        // Storing the changed user through login makes splash read the day-old refresh time.
        UserMgr.get().login(user);
        start(SplashActivity.class);
        follow(HomeActivity.class);
        // Once home opens, the stored refresh time must be newer than the day-old value.
        assertTrue(UserMgr.get().uInfo.refreshTime > dayAgo);
    }
}
