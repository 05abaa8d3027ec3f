/*
 * Header shown above a pull-to-refresh list, inflated from one of two layouts chosen by
 * blockStyle. The owning container calls onPull while the user drags, onRefreshing when a refresh
 * starts and reset when it ends. While refreshing, a self-reposting runnable drives the block
 * animation frame by frame. Label color and last-updated text are kept in fields so they survive
 * the re-inflation that a style switch causes.
 */
package com.android.opo.ui.widget.lst;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.opo.R;

/**
 * 下拉刷新的头部：普通样式为转圈+文字（下拉刷新/松开刷新/正在刷新）和最后更新时间，
 * 方块样式（setLoadingStytle(true)）为LoadView的方块动画+文字
 */
public class LoadingLayout extends FrameLayout {
    /**
     * Delay between animation frames, about sixty frames per second.
     */
    private static final int TICK_MS = 16;

    private boolean blockStyle;
    private TextView headerText;
    private TextView subText;
    private View progress;
    private LoadView loadView;
    private CharSequence lastUpdatedLabel;
    private int labelColor;
    private boolean hasLabelColor;
    private boolean refreshing;

    /**
     * Re-posts itself only while refreshing, with a LoadView present and the view shown. Once any
     * of these fails the loop ends, and only onRefreshing starts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (refreshing && loadView != null && isShown()) {
                loadView.setRect();
                postDelayed(this, TICK_MS);
            }
        }
    };

    public LoadingLayout(Context context) {
        super(context);
        inflateContent();
    }

    void setBlockStyle(boolean block) {
        if (blockStyle == block) {
            return;
        }
        blockStyle = block;
        // The frame loop is stopped before the children are replaced. inflateContent ends with
        // reset, so refreshing becomes false and a caller that was refreshing must call
        // onRefreshing again.
        removeCallbacks(tick);
        removeAllViews();
        inflateContent();
    }

    private void inflateContent() {
        // Any of the looked-up views may be absent from the chosen layout, which is why every
        // later use checks for null.
        LayoutInflater.from(getContext()).inflate(blockStyle ? R.layout.pull_to_refresh_header_vertical_loading
                : R.layout.pull_to_refresh_header_vertical, this);
        headerText = (TextView) findViewById(R.id.pull_to_refresh_text);
        subText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
        progress = findViewById(R.id.pull_to_refresh_progress);
        loadView = (LoadView) findViewById(R.id.pull_to_refresh_load_view);
        if (hasLabelColor) {
            applyLabelColor();
        }
        setLastUpdatedLabel(lastUpdatedLabel);
        reset();
    }

    /** 头部文字颜色（颜色资源id） */
    public void setRefreshingLabalColor(int colorResId) {
        labelColor = getResources().getColor(colorResId);
        hasLabelColor = true;
        applyLabelColor();
    }

    private void applyLabelColor() {
        if (headerText != null) {
            headerText.setTextColor(labelColor);
        }
        if (subText != null) {
            subText.setTextColor(labelColor);
        }
    }

    /** 最后更新时间，显示在头部文字下方 */
    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdatedLabel = label;
        if (subText != null) {
            subText.setText(label);
            subText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        }
    }

    /** 下拉中：scale为下拉距离与头部高度之比，>=1时松开即刷新 */
    void onPull(float scale) {
        if (headerText != null) {
            headerText.setText(scale >= 1 ? R.string.pull_to_refresh_release_label
                    : R.string.pull_to_refresh_pull_label);
        }
        if (loadView != null) {
            // The block animation gets the ratio capped at 1, so pulling past the header height
            // holds it at its full state while the text switches to the release label.
            loadView.setPull(Math.min(scale, 1f));
        }
    }

    void onRefreshing() {
        refreshing = true;
        if (headerText != null) {
            headerText.setText(R.string.pull_to_refresh_refreshing_label);
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // Removing the runnable first keeps a repeated call from running two frame loops at once.
        removeCallbacks(tick);
        post(tick);
    }

    void reset() {
        refreshing = false;
        removeCallbacks(tick);
        if (headerText != null) {
            headerText.setText(R.string.pull_to_refresh_pull_label);
        }
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop so no posted runnable outlives the window.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
