/*
 * Every page selection walks the whole view tree under the pager and resets each PhotoView it
 * finds.
 */
package com.android.opo.ui.widget.photo;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片浏览页的翻页监听：翻到新的一页时，把各页放大过的图片恢复原始大小
 */
public class SimpleOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    protected ViewPager pager;

    public SimpleOnPageChangeListener(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageSelected(int position) {
        // The position is unused, so all pages the pager currently holds are reset, not just the
        // one left behind.
        resetZoom(pager);
    }

    /**
     * Recursion goes depth first, so nested layouts of any depth are reached.
     */
    private void resetZoom(View v) {
        if (v instanceof PhotoView) {
            ((PhotoView) v).resetZoom();
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                resetZoom(group.getChildAt(i));
            }
        }
    }
}
