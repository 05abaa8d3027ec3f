/*
 * Shows a dimmed dialog with a visible progress bar and one line of text. Touching outside does
 * not cancel it. Its message setters return the dialog so calls can be chained.
 */
package com.android.opo.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.opo.R;

/**
 * 进度条提示弹窗。
 */
public class OPOProgressDialog extends OPODialog {
	
	private TextView	txtContent;

	public OPOProgressDialog(Context pContext) {
		super(pContext);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setWindowAnimations(R.style.from_fuzzy_to_clearness);
		
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected View createContentView(Context pContext) {
		// The common_toast layout is also used by OPOToast, which turns on the icon; here the
		// progress bar is switched on instead, and the view is stored in the inherited parent
		// field.
		parent = LayoutInflater.from(pContext).inflate(R.layout.common_toast, null);
		((ProgressBar)parent.findViewById(R.id.pb_prompt)).setVisibility(View.VISIBLE);
		txtContent = (TextView) parent.findViewById(R.id.txt_prompt);
		return parent;
	}

	@Override
	protected void setWindowParams(WindowManager.LayoutParams params) {
		// Only the dim level is set, so width and gravity keep whatever values the window already
		// has.
		params.dimAmount = 0.5f;
	}

	public OPOProgressDialog setMessage(String content) {
		txtContent.setText(content);
		return this;
	}
	
	public String getMessage(){
		// Returns the text currently shown, which is an empty string if no message has been set.
		return txtContent.getText().toString();
	}
	
	public OPOProgressDialog setMessage(int strId){
		txtContent.setText(strId);
		return this;
	}

}
