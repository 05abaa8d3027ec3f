/*
 * Lays out a list row as its content view with the menu buttons placed directly to its right. Both
 * are shifted left by offset, the number of menu pixels revealed. The constructor builds the
 * buttons once from the SwipeMenu and routes their clicks back to the list with each button's
 * index. Offset changes come from the list's drag handling or from a ValueAnimator, and each
 * change triggers a new layout.
 */
package com.android.opo.ui.widget.lst.sm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 列表的一行：原来的行内容，右边紧跟菜单按钮；左滑时内容左移露出菜单
 */
class SwipeMenuLayout extends ViewGroup {
    private static final int ANIM_DURATION_MS = 200;

    private View contentView;
    private final LinearLayout menuView;
    private final SwipeMenu menu;
    private int menuWidth;
    /**
     * Revealed menu width, kept between 0 and menuWidth by setOffset.
     */
    private int offset;
    /**
     * Adapter position last assigned by the list, reported back on menu clicks.
     */
    private int position;
    private ValueAnimator animator;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, final SwipeMenuListView listView) {
        super(context);
        this.menu = menu;
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        int index = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            TextView btn = new TextView(context);
            btn.setGravity(Gravity.CENTER);
            btn.setBackgroundDrawable(item.getBackground());
            btn.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getTitleSize());
            }
            btn.setTextColor(item.getTitleColor());
            final int itemIndex = index++;
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, itemIndex);
                }
            });
            menuView.addView(btn, new LinearLayout.LayoutParams(item.getWidth(),
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The total menu width is the sum of the item widths; an item of width 0 adds no
            // space.
            menuWidth += item.getWidth();
        }
        addView(menuView);
        setContentView(contentView);
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        if (contentView == view) {
            return;
        }
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Index 0 keeps the content ahead of the menu among the children; a recycled row swaps
        // only the content.
        addView(view, 0, lp);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    int getOffset() {
        return offset;
    }

    boolean isOpen() {
        return offset > 0;
    }

    /** 菜单露出的宽度，限制在0到菜单宽度之间 */
    void setOffset(int newOffset) {
        // A drag past the menu, such as 350 on a 300px menu, stops at 300, and dragging right past
        // the start stays at 0.
        newOffset = Math.max(0, Math.min(newOffset, menuWidth));
        if (newOffset != offset) {
            offset = newOffset;
            requestLayout();
        }
    }

    void smoothOpen() {
        animateTo(menuWidth);
    }

    void smoothClose() {
        animateTo(0);
    }

    /**
     * Cancels any animation first so it cannot reopen the row after the jump to closed.
     */
    void closeNow() {
        if (animator != null) {
            animator.cancel();
        }
        setOffset(0);
    }

    private void animateTo(int target) {
        if (animator != null) {
            animator.cancel();
        }
        // The animation starts from the current offset, so one begun right after a drag continues
        // from where the finger left the row.
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(ANIM_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        int childHeightSpec;
        // Only a fixed positive height from the content's params is enforced; otherwise the
        // content picks its own height, and the menu then matches it.
        if (lp != null && lp.height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // With width 1080, a 300px menu and offset 300, the content spans -300 to 780 and the menu
        // spans 780 to 1080. At offset 0 the menu lies just past the right edge.
        contentView.layout(-offset, 0, width - offset, height);
        menuView.layout(width - offset, 0, width - offset + menuWidth, height);
    }
}
