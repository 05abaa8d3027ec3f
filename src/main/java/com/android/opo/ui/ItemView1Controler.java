/*
 * Row controller for style 1: a title, a content text and an arrow icon. Its views are found in
 * init() while the base constructor runs.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.R;

/**
 * 1代表样式1的item
 */

public class ItemView1Controler extends BaseItemViewControler {
    private TextView content;
    private ImageView arrow;

    public ItemView1Controler(View v) {
        super(v);
    }

    public ItemView1Controler(View v, String title) {
        super(v, title);
    }

    public ItemView1Controler(View v, int title) {
        super(v, title);
    }

    @Override
    protected void init() {
        content = (TextView) v.findViewById(R.id.content);
        arrow = (ImageView) v.findViewById(R.id.arrow);
    }

    public void setContent(String contents) {
        content.setText(contents);
    }

    public void setContent(int contents) {
        content.setText(contents);
    }

    public String getContent() {
        return content.getText().toString();
    }

    /**
     * Hiding the arrow also removes the row's click listener, so a row without an arrow stops
     * reacting to taps; showing it again does not restore the listener.
     */
    public final void setIconVisibility(int visible) {
        arrow.setVisibility(visible);
        if (visible != View.VISIBLE) {
            setOnClickListener(null);
        }
    }

}
