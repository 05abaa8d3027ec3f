/*
 * Base for settings-style row controllers that wrap one row View, look up its title TextView, and
 * forward click, title and visibility calls to it. Subclasses find their own child views in
 * init(), which the constructor calls after the title lookup. The title constructors set the title
 * and then call init() again.
 */
package com.android.opo.ui;

import android.view.View;
import android.widget.TextView;

import com.android.opo.R;

public abstract class BaseItemViewControler {

    protected View v;
    private TextView title;

    public BaseItemViewControler(View v) {
        this.v = v;
        this.title = (TextView) v.findViewById(R.id.title);
        init();
    }

    public BaseItemViewControler(View v ,String title) {
        this(v);
        setTitle(title);
        init();
    }
    public BaseItemViewControler(View v ,int title) {
        this(v);
        setTitle(title);
        init();
    }

    protected abstract void init();

    public final void setOnClickListener(View.OnClickListener listener){
        v.setOnClickListener(listener);
    }

    public final void setTitle(String titles){
        title.setText(titles);
    }

    public final void setTitle(int titles){
        title.setText(titles);
    }

    public final String getTitle(){
        return title.getText().toString();
    }

    public final void setVisibility(int visible){
        v.setVisibility(visible);
    }

    public final int getVisibility(){
        return v.getVisibility();
    }
}
