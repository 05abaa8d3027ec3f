/*
 * Supplies a plain ListView as the pullable child; paging and pull readiness come from the list
 * base class.
 */
package com.android.opo.ui.widget.lst;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可下拉刷新、滚到底部可加载下一页的ListView
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // 布局里写给列表的属性（分割线、选择器等）交给内部的ListView
        ListView lv = attrs == null ? new ListView(context) : new ListView(context, attrs);
        // The inner list takes the platform list id, so lookups by android.R.id.list find it.
        lv.setId(android.R.id.list);
        return lv;
    }
}
