/*
 * Shared base of the title bar controllers. The constructor finds the centre title and copies the
 * activity's title into it, so setTitle must be called before a controller is built. getCoordinate
 * and getHeight both measure the view returned by getBarView.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;

/**
 * Base of the title bar controllers: holds the activity and the centre title, which starts as the
 * activity's title (set before setContentView).
 */
public abstract class BaseTitleBarControl {
    protected BaseActivity act;
    public TextView centerTxt;

    public BaseTitleBarControl(BaseActivity pAct) {
        act = pAct;
        centerTxt = (TextView) act.findViewById(R.id.title_center_txt);
        // Layouts without the centre text leave centerTxt null, and the copy is skipped.
        if (centerTxt != null) {
            centerTxt.setText(act.getTitle());
        }
    }

    /**
     * @return the bar's location on screen, {x, y}
     */
    public int[] getCoordinate() {
        int[] location = new int[2];
        getBarView().getLocationOnScreen(location);
        return location;
    }

    /**
     * @return the bar's height; before layout, the height it is given in dimens
     */
    public int getHeight() {
        int height = getBarView().getHeight();
        // Before the first layout pass, getHeight returns 0, so the dimen value is used instead.
        if (height <= 0) {
            height = act.getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        }
        return height;
    }

    // the included bar (id title_bar), else the view holding the centre title
    private View getBarView() {
        View bar = act.findViewById(R.id.title_bar);
        if (bar == null) {
            // This fallback relies on centerTxt being present when the layout has no title_bar.
            bar = (View) centerTxt.getParent();
        }
        return bar;
    }
}
