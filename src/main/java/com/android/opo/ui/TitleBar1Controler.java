/*
 * Wires the return button to the activity's onClickBack and exposes the right-hand text view.
 * Clicks on rightTxt are left to the caller, as SettingPasswordActivity does for its save action.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;

/**
 * Title bar with a return button, the centre title and a text action on the right.
 */
public class TitleBar1Controler extends BaseTitleBarControl {
    public View returnBtn;
    public TextView rightTxt;

    public TitleBar1Controler(BaseActivity pAct) {
        super(pAct);
        // The layout must contain title_return_btn; otherwise setOnClickListener throws here.
        returnBtn = act.findViewById(R.id.title_return_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onClickBack();
            }
        });
        rightTxt = (TextView) act.findViewById(R.id.title_right_txt);
    }
}
