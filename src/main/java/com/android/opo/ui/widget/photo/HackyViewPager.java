/*
 * Both touch entry points run the normal ViewPager handling inside a try block and turn an
 * IllegalArgumentException into a plain "not handled" result instead of letting it reach the
 * caller.
 */
package com.android.opo.ui.widget.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放大图片的ViewPager：多指缩放时ViewPager可能抛出IllegalArgumentException（pointerIndex out of range），
 * 这里吞掉该异常，避免缩放图片时崩溃
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false here means the pager does not intercept, so the event goes on to the
            // child view that is zooming.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False reports the event as not consumed, the same outcome as an event the pager
            // ignored.
            return false;
        }
    }
}
