/*
 * The same pull container with a SwipeMenuListView as the child, so rows can reveal menus while
 * the whole list still pulls to refresh.
 */
package com.android.opo.ui.widget.lst;

import android.content.Context;
import android.util.AttributeSet;

import com.android.opo.ui.widget.lst.sm.SwipeMenuListView;

/**
 * 可下拉刷新、行可左滑出菜单的列表
 */
public class PullToRefreshSwipeMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        // Passing the layout attributes lets list attributes set in XML reach the inner list. Like
        // the plain variant, it takes the platform list id.
        SwipeMenuListView lv = attrs == null ? new SwipeMenuListView(context) : new SwipeMenuListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }
}
