/*
 * ListView that wraps each row in a SwipeMenuLayout through an adapter wrapper and turns
 * horizontal drags on a row into menu reveals. Each gesture starts in startGesture, which records
 * the pressed row and may close an open menu and swallow the gesture. decideDirection then locks
 * the gesture as horizontal or vertical once it passes the touch slop. Horizontal moves set the
 * row's offset directly, and on release the row snaps open or closed. openLayout tracks the single
 * row whose menu was left open.
 */
package com.android.opo.ui.widget.lst.sm;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 行可左滑出菜单的ListView：setMenuCreator为每行创建菜单，左滑一行露出菜单，
 * 点菜单按钮回调OnMenuItemClickListener（position为adapter中的位置），回调返回false时收起菜单
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Direction states for the current gesture; once set to TOUCH_X or TOUCH_Y, the state holds
     * until the next down or release.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int touchSlop;
    private float downX, downY;
    /**
     * Row offset at touch down, so a drag on a half-open row continues from it.
     */
    private int startOffset;
    private int touchState = TOUCH_NONE;
    private SwipeMenuLayout touchLayout;
    private SwipeMenuLayout openLayout;
    /**
     * Set when a down closed another row's menu; the whole gesture is then consumed until up or
     * cancel.
     */
    private boolean swallowGesture;
    /**
     * Event time of the last handled down, used to run startGesture once per press.
     */
    private long gestureDownTime = -1;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows are wrapped so every view the list shows is a SwipeMenuLayout; a null adapter stays
        // null.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout layout, int index) {
        boolean keepOpen = false;
        if (onMenuItemClickListener != null) {
            keepOpen = onMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
        // A listener that returns true keeps the menu open. With no listener, the menu always
        // closes.
        if (!keepOpen) {
            layout.smoothClose();
            if (openLayout == layout) {
                openLayout = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            if (swallowGesture) {
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && decideDirection(ev) == TOUCH_X) {
            // Once a move is judged horizontal, the list takes the events from the row, so the
            // row's own press handling stops.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        }
        if (swallowGesture) {
            // 有一行的菜单开着时，点在别处只用来收起菜单
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swallowGesture = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (decideDirection(ev) == TOUCH_X) {
                    // Dragging left increases the offset: starting at 0 and moving from x 500 to
                    // 380 gives 120, which setOffset then clamps to the menu width.
                    touchLayout.setOffset(startOffset + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_X) {
                    touchState = TOUCH_NONE;
                    // Released past half the menu width, the row opens fully. For a 300px menu, an
                    // offset of 151 opens and 150 closes.
                    if (touchLayout.getOffset() > touchLayout.getMenuWidth() / 2) {
                        touchLayout.smoothOpen();
                        openLayout = touchLayout;
                    } else {
                        touchLayout.smoothClose();
                    }
                    // A cancel copy of the event clears the list's own press and scroll state, so
                    // the release is not taken as a click on the row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                touchState = TOUCH_NONE;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** 按下：记录被按的行；若另一行菜单开着则收起它并吞掉这次手势 */
    private void startGesture(MotionEvent ev) {
        // Both touch methods call this for the same down event; the matching time makes the second
        // call return early.
        if (ev.getEventTime() == gestureDownTime) {
            // 同一次按下先经过onInterceptTouchEvent，可能再到onTouchEvent，只处理一次
            return;
        }
        gestureDownTime = ev.getEventTime();
        downX = ev.getX();
        downY = ev.getY();
        touchState = TOUCH_NONE;
        int pos = pointToPosition((int) downX, (int) downY);
        // The pressed position is converted to a child index, since child views exist only for
        // visible rows.
        View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
        touchLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        swallowGesture = false;
        if (openLayout != null && openLayout.isOpen()) {
            // A touch on the visible menu of the open row counts as on the menu. With width 1080
            // and offset 300, any x of 780 or more qualifies.
            boolean onOpenMenu = touchLayout == openLayout
                    && downX >= openLayout.getWidth() - openLayout.getOffset();
            if (!onOpenMenu) {
                openLayout.smoothClose();
                openLayout = null;
                swallowGesture = true;
            }
        }
        // When no row is found under the finger, there is no row to drag.
        startOffset = touchLayout == null ? 0 : touchLayout.getOffset();
    }

    /** 移动超过触摸阈值后判定方向：横向且该行有菜单为左滑，否则为普通滚动 */
    private int decideDirection(MotionEvent ev) {
        if (touchState == TOUCH_NONE) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            // Horizontal wins only when the move is wider than the slop, more horizontal than
            // vertical, and on a row that has menu buttons. The parent is then told not to
            // intercept, which keeps an enclosing pull container from taking the gesture.
            if (dx > touchSlop && dx > dy && touchLayout != null && touchLayout.getMenuWidth() > 0) {
                touchState = TOUCH_X;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (dy > touchSlop) {
                touchState = TOUCH_Y;
            }
        }
        return touchState;
    }

    /** 把每行包成SwipeMenuLayout，其余都交给原adapter */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // A recycled row is closed at once and stops being the open row, so the reused view
            // never shows the previous row's menu. Its content is rebound through the wrapped
            // adapter with the old content view.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                layout.closeNow();
                if (openLayout == layout) {
                    openLayout = null;
                }
                View content = adapter.getView(position, layout.getContentView(), parent);
                layout.setContentView(content);
            } else {
                View content = adapter.getView(position, null, parent);
                // A new row gets a fresh menu from the creator; recycled rows keep the menu that
                // was built for them.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(getContext(), content, menu, SwipeMenuListView.this);
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        /**
         * View types are passed through, so a recycled row is reused only for the same type and
         * its wrapped content view matches.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
