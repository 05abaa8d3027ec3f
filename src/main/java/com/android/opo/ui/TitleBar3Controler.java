/*
 * Title bar with a cancel button, a center text with an arrow, and a right-hand text, built on the
 * views and activity that the base control holds. Tapping the center text or the arrow does the
 * same thing: it rotates the arrow and then calls onClickCenterTxt, an empty hook for subclasses.
 * isOpen tracks the arrow's direction between taps.
 */
package com.android.opo.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;

public class TitleBar3Controler extends BaseTitleBarControl {
    public ImageView arrowImg;
    public TextView rightText;
    private boolean isOpen;

    public TitleBar3Controler(BaseActivity pAct) {
        super(pAct);
        TextView cancelTxt = (TextView) act.findViewById(R.id.title_cancel_btn);
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onClickBack();
            }
        });
        centerTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
                onClickCenterTxt();
            }
        });
        arrowImg = (ImageView) act.findViewById(R.id.title_center_arrow);
        arrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
                onClickCenterTxt();
            }
        });

        rightText = (TextView) act.findViewById(R.id.title_right_txt);
    }

    /**
     * Passing false hides both the center text and the arrow, which also makes toggle do nothing.
     */
    public TitleBar3Controler(BaseActivity pAct, boolean isShowCenterContent) {
        this(pAct);
        if (!isShowCenterContent) {
            arrowImg.setVisibility(View.GONE);
            centerTxt.setVisibility(View.GONE);
        }

    }

    public void onClickCenterTxt() {

    }

    /**
     * Only a visible arrow animates and flips isOpen. rotate_up runs when closed and rotate_down
     * when open, and clearAnimation first stops any rotation still running.
     */
    public void toggle() {
        if (arrowImg.getVisibility() == View.VISIBLE) {
            arrowImg.clearAnimation();
            Animation animation ;
            if(!isOpen){
                animation = AnimationUtils.loadAnimation(act, R.anim.rotate_up);
            } else {
                animation = AnimationUtils.loadAnimation(act, R.anim.rotate_down);
            }

            isOpen = !isOpen;
            arrowImg.startAnimation(animation);
        }
    }
}
