/*
 * Starts ActivityA, checks its list opens with 10 rows at the top, then feeds it a hand-built pull
 * down from the top and a release, and expects 10 more rows in front of the old ones.
 */
package com.android.opo.test;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.android.opo.AppTest;
import com.android.opo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ActivityATest extends AppTest {

    @Test
    public void scrollingAtTheTopAddsTenRows() {
        ActivityA act = start(ActivityA.class);
        ListView list = act.findViewById(R.id.list_view);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(0, list.getFirstVisiblePosition());
        // Kept to show where the new rows go: after the pull it must sit at index 10, so all ten
        // were put above it.
        Object first = list.getAdapter().getItem(0);
        // the user drags the list downwards at its top and lets go
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Drags from y=100 to y=400 in 50-pixel steps, each event stamped y milliseconds after the
        // press.
        for (int y = 150; y <= 400; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 400, 0));
        run(1000);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(first, list.getAdapter().getItem(10));
    }
}
