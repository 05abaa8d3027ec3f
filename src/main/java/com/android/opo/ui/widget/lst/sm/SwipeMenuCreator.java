/*
 * Callback that fills a fresh, empty menu for each newly created row.
 */
package com.android.opo.ui.widget.lst.sm;

/**
 * 为列表的每一行创建左滑菜单
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
