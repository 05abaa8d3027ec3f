/*
 * A TextWatcher that recomputes an action's enabled state and colour from the trimmed text after
 * every edit. The same check runs once when the listener is constructed.
 */
package com.android.opo.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.opo.R;

/**
 * Enables the action view (e.g. a title bar's "save" text) only while the trimmed text is not
 * empty and differs from the original; a disabled action is shown in the unable colour.
 */
public class CommonTextChangeListener implements TextWatcher {
    private String original;
    private TextView actionView;

    public CommonTextChangeListener(String original, TextView actionView) {
        // Null becomes "", and the original is trimmed so it compares like the trimmed edits. For
        // example, with original " Tom ", typing "Tom  " still counts as unchanged and keeps the
        // action disabled.
        this.original = original == null ? "" : original.trim();
        this.actionView = actionView;
        // 初始文字就是原值，先置为不可点
        update(this.original);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update(s.toString().trim());
    }

    private void update(String text) {
        // Whitespace-only text trims to empty and disables the action. Enabled state and colour
        // are always set together.
        boolean enable = text.length() > 0 && !text.equals(original);
        actionView.setEnabled(enable);
        actionView.setTextColor(actionView.getResources().getColor(
                enable ? R.color.title_right_txt_color : R.color.unable_click_color));
    }
}
