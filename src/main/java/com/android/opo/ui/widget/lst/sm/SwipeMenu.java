/*
 * Ordered list of menu items for one row, filled by a SwipeMenuCreator and turned into buttons by
 * SwipeMenuLayout in insertion order.
 */
package com.android.opo.ui.widget.lst.sm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的左滑菜单：若干菜单项，从左到右排列
 */
public class SwipeMenu {
    private List<SwipeMenuItem> menuItems;

    public SwipeMenu(Context context) {
        this.menuItems = new ArrayList<SwipeMenuItem>();
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
