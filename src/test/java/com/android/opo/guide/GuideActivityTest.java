/*
 * Checks the first-run guide: the dot row marks the current page by disabling its dot as the pager
 * moves, and the start button records that the guide was seen and moves on to login.
 */
package com.android.opo.guide;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.login.LoginActivity;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideActivityTest extends AppTest {

    @Test
    public void pagingMovesTheDotAndStartOpensLogin() {
        GuideActivity act = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) act.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) act.findViewById(R.id.layout_dot);
        // Only the current page's dot is disabled, so on page 0 dot 0 is disabled.
        assertFalse(dots.getChildAt(0).isEnabled());
        for (int i = 1; i < 4; i++) {
            pager.setCurrentItem(i);
            // The main looper is idled after each page change so the page listener updates the
            // dots.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(3).isEnabled());

        act.findViewById(R.id.btn_start_app).performClick();
        // Tapping start stores is_guided as true in device_data, starts the login screen and
        // finishes the guide.
        assertTrue(OPOTools.getSharePreferences(act, "device_data").getBoolean("is_guided", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}
