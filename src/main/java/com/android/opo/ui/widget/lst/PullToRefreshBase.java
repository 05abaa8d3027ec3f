/*
 * Vertical LinearLayout holding a header above the refreshable view; a negative top padding equal
 * to the header's measured height hides the header. Pulling scrolls the container to a negative y
 * to reveal it. onInterceptTouchEvent takes the gesture from the child once a downward drag begins
 * at the child's top, and onTouchEvent moves the content and reports progress to the header.
 * Releasing past the header height starts a refresh. The refreshing flag is shared by both entry
 * points, setRefreshing and the drag, and only onRefreshComplete clears it.
 */
package com.android.opo.ui.widget.lst;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 下拉刷新容器：上面是藏起来的头部（LoadingLayout），下面是可刷新的控件。
 * 控件滚到顶部后继续下拉会拉出头部，拉过头部高度后松开即进入刷新并回调OnRefreshListener；
 * setRefreshing()直接进入刷新（同样回调），onRefreshComplete()收起头部
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** 手指移动距离与头部移动距离之比 */
    private static final float FRICTION = 2.0f;
    /**
     * Duration of the animated scroll that opens or closes the header.
     */
    private static final int SCROLL_DURATION_MS = 200;

    private T refreshableView;
    private LoadingLayout header;
    private int headerHeight;
    private OnRefreshListener<T> onRefreshListener;
    /**
     * True from startRefreshing until onRefreshComplete; while it is set, new pulls are refused.
     */
    private boolean refreshing;

    private int touchSlop;
    private float initialX, initialY, lastY;
    private boolean beingDragged;
    private ValueAnimator scrollAnimator;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context);
        // The header is added first so it sits above the refreshable view in the vertical order.
        super.addView(header, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run after the header is created, since it measures the header and sets the hiding
        // padding.
        updateHeaderSize();
    }

    /**
     * Called from the base constructor before subclass fields are initialized, so implementations
     * should rely only on the parameters.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 可刷新的控件已经在顶部，可以开始下拉 */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** 头部样式：true为方块动画（LoadView），false为转圈加文字 */
    public void setLoadingStytle(boolean blockStyle) {
        header.setBlockStyle(blockStyle);
        updateHeaderSize();
        // Re-inflating the header reset it, so an active refresh is shown again right away at the
        // new header height, without animation.
        if (refreshing) {
            header.onRefreshing();
            scrollTo(0, -headerHeight);
        }
    }

    public LoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** 显示刷新头部并回调OnRefreshListener；已经在刷新时不重复回调 */
    public void setRefreshing() {
        if (refreshing) {
            return;
        }
        startRefreshing();
    }

    /** 刷新结束，收起头部 */
    public void onRefreshComplete() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        header.reset();
        smoothScrollTo(0);
    }

    /**
     * The flag is set before the listener runs, so a listener that calls setRefreshing does not
     * start a second refresh.
     */
    private void startRefreshing() {
        refreshing = true;
        header.onRefreshing();
        smoothScrollTo(-headerHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** 量出头部高度，用负的上边距把它藏在可见区域之上 */
    private void updateHeaderSize() {
        // Measures at screen width with an unbounded height, because this runs during construction
        // before the container has a size. The resulting height becomes the hiding padding.
        int width = getResources().getDisplayMetrics().widthPixels;
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            beingDragged = false;
            return false;
        }
        // Once a drag has been claimed, every later event goes to onTouchEvent until the gesture
        // ends.
        if (action != MotionEvent.ACTION_DOWN && beingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (refreshing || !isReadyForPull()) {
                    break;
                }
                float dy = event.getY() - initialY;
                float dx = event.getX() - initialX;
                // A drag is claimed only when the finger moves downward beyond the touch slop and
                // more vertically than horizontally. Upward motion stays with the child.
                if (dy > touchSlop && dy > Math.abs(dx)) {
                    lastY = event.getY();
                    beingDragged = true;
                }
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 只有在能下拉时才接手（例如列表为空时触摸落在容器上）
                if (refreshing || !isReadyForPull()) {
                    return false;
                }
                initialX = event.getX();
                initialY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    float dy = event.getY() - initialY;
                    if (dy > touchSlop && !refreshing && isReadyForPull()) {
                        beingDragged = true;
                    } else {
                        return true;
                    }
                }
                lastY = event.getY();
                // The header moves half the finger distance, measured from the down point. A 300px
                // pull scrolls by 150px, and with a 120px header onPull gets 1.25, which shows the
                // release label.
                int distance = (int) Math.max(0, (lastY - initialY) / FRICTION);
                // Any running open or close animation is stopped so it does not fight the finger.
                cancelScrollAnimation();
                scrollTo(0, -distance);
                if (headerHeight > 0) {
                    header.onPull((float) distance / headerHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // A refresh starts only on a real finger lift with the header fully revealed.
                    // A cancel or a short pull resets the header and scrolls back.
                    if (-getScrollY() >= headerHeight && headerHeight > 0
                            && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing();
                    } else {
                        header.reset();
                        smoothScrollTo(0);
                    }
                    return true;
                }
                return false;
            default:
                return beingDragged;
        }
    }

    /**
     * Animates the scroll from the current y to the target. A new call cancels the previous
     * animation, and nothing happens if the view is already at the target.
     */
    private void smoothScrollTo(int y) {
        cancelScrollAnimation();
        int from = getScrollY();
        if (from == y) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(from, y);
        scrollAnimator.setDuration(SCROLL_DURATION_MS);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    private void cancelScrollAnimation() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
    }
}
