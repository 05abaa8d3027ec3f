/*
 * Row controller for a row with a title, a picture and an arrow. picture is public so callers load
 * images into it directly, and both views are looked up in init() during base construction.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.ImageView;

import com.android.opo.R;

public class ItemView2Controler extends BaseItemViewControler {
    public ImageView picture;
    private ImageView arrow;

    public ItemView2Controler(View v) {
        super(v);
    }

    public ItemView2Controler(View v, String title) {
        super(v, title);
    }

    public ItemView2Controler(View v, int title) {
        super(v, title);
    }

    @Override
    protected void init() {
        picture = (ImageView) v.findViewById(R.id.picture);
        arrow = (ImageView) v.findViewById(R.id.arrow);
    }

    public final void setIconVisibility(int visible) {
        arrow.setVisibility(visible);
    }

}
