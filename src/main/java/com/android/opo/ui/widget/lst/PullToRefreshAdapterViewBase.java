/*
 * Adds list behavior to the pull container by registering itself as the list's scroll listener.
 * Every scroll records whether the end of the data is on screen, and the last-item callback fires
 * only when scrolling comes to rest there.
 */
package com.android.opo.ui.widget.lst;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * 列表类的下拉刷新：列表第一行完整显示时可下拉；滚动停下时最后一行可见则回调OnLastItemVisibleListener（用于加载下一页）
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {
    private OnLastItemVisibleListener onLastItemVisibleListener;
    private boolean lastItemVisible;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
        getRefreshableView().setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().setOnScrollListener(this);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The check already passes when the second-to-last row is the last visible one: with first
        // 10, 9 visible and 20 items, 19 >= 19 is true. An empty adapter never counts.
        lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && onLastItemVisibleListener != null) {
            onLastItemVisibleListener.onLastItemVisible();
        }
    }

    @Override
    protected boolean isReadyForPull() {
        T list = getRefreshableView();
        Adapter adapter = list.getAdapter();
        // With nothing to scroll, the container may always pull down.
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        if (list.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = list.getChildAt(0);
        // Ready only when the first row's top is at or below the list's top padding, so a partly
        // scrolled first row blocks the pull.
        return first.getTop() >= list.getListPaddingTop();
    }
}
