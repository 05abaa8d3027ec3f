/*
 * Row controller for a toggle row whose check_box image shows the on or off state.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.ImageView;

import com.android.opo.R;

public class ItemView3Controler extends BaseItemViewControler {
    private ImageView cb;
    private boolean isChecked;

    public ItemView3Controler(View v, boolean isCheck) {
        super(v);
        setCheck(isCheck);
    }

    public ItemView3Controler(View v, String title, boolean isCheck) {
        super(v, title);
        setCheck(isCheck);
    }

    public ItemView3Controler(View v, int title, boolean isCheck) {
        super(v, title);
        setCheck(isCheck);
    }

    @Override
    protected void init() {
        cb = (ImageView) v.findViewById(R.id.check_box);
    }

    public boolean isCheck() {
        return isChecked;
    }

    /**
     * Stores the state and swaps the drawable to match. The constructors call this after the base
     * constructor, so cb is already found by init(). isCheck reads the stored flag, not the image.
     */
    public void setCheck(boolean isCheck) {
        this.isChecked = isCheck;
        if (isChecked) {
            cb.setImageResource(R.drawable.ic_push_open);
        } else {
            cb.setImageResource(R.drawable.ic_push_close);
        }
    }
}
