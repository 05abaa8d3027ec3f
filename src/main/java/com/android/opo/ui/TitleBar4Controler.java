/*
 * Same return-button wiring as TitleBar1Controler, but with an icon on the right. Taps on
 * right_ic_1 are routed to onClickRightIc1, which does nothing unless a subclass overrides it.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.ImageView;

import com.android.opo.BaseActivity;
import com.android.opo.R;

/**
 * Title bar with a return button, the centre title and an icon on the right (onClickRightIc1).
 */
public class TitleBar4Controler extends BaseTitleBarControl {
    public ImageView rightImage;

    public TitleBar4Controler(BaseActivity pAct) {
        super(pAct);
        // Both title_return_btn and right_ic_1 must be in the layout, since listeners are set on
        // them without a null check.
        act.findViewById(R.id.title_return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onClickBack();
            }
        });
        rightImage = (ImageView) act.findViewById(R.id.right_ic_1);
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRightIc1();
            }
        });
    }

    /**
     * Hook for subclasses: the right icon was tapped.
     */
    public void onClickRightIc1() {
    }
}
