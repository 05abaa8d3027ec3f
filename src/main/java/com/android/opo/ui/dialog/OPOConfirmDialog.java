/*
 * Shows a modal confirm dialog with a title that starts hidden, a message and up to two buttons.
 * The overridden hooks createContentView, findActiveX and setWindowParams supply the layout, bind
 * its widgets and size the window. The message and button setters return the dialog so calls can
 * be chained. setButton wires both buttons so that any click runs the listener first and then
 * dismisses the dialog.
 */
package com.android.opo.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.opo.R;

@SuppressLint("NewApi") public class OPOConfirmDialog extends OPODialog {
	
	private View		divideLine;
	private TextView	message, title;
	private Button		leftBtn, rightBtn;

	public OPOConfirmDialog(Context pContext) {
		super(pContext);

		// Dims the activity behind the dialog; how dark it gets comes from dimAmount in
		// setWindowParams.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setWindowAnimations(R.style.from_fuzzy_to_clearness);

		// Touches outside the window do not cancel the dialog, so it closes through the buttons or
		// other explicit dismissal.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected View createContentView(Context pContext) {
		return LayoutInflater.from(pContext).inflate(R.layout.common_confirm_dialog, null);
	}

	@Override
	protected void findActiveX(View parent) {
		super.findActiveX(parent);

		title = (TextView) parent.findViewById(R.id.sec_commit_title);
		message = (TextView) parent.findViewById(R.id.sec_commit_content);
		leftBtn = (Button) parent.findViewById(R.id.sec_commit_left_btn);
		rightBtn = (Button) parent.findViewById(R.id.sec_commit_right_btn);
		// The title stays hidden until one of the setTitle overloads gives it text and makes it
		// visible.
		title.setVisibility(View.GONE);
	}

	/**
	 * The message view is bound in findActiveX, so the message setters only work once that binding
	 * has happened.
	 */
	public OPOConfirmDialog setMessage(String pContent) {
		message.setText(pContent);
		return this;
	}
	
	public OPOConfirmDialog setMessage(Spanned pContent) {
		message.setText(pContent);
		return this;
	}
	
	public void setTitle(String title) {
		this.title.setText(title);;
		this.title.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setTitle(int titleId){
		title.setText(titleId);
		title.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置按钮点击时的操作和显示内容
	 * 
	 * @param pLeftContent
	 *            左边按钮的现实内容 , null为不显示该按钮
	 * @param pRightContent
	 *            右边按钮的显示内容，null不显示该按钮
	 * @param pListener
	 *            响应方法
	 */
	public OPOConfirmDialog setButton(String pLeftContent, String pRightContent, final OnBtnClickListener pListener) {
		// If both labels are null, nothing changes and no click listeners are attached. For
		// example, setButton(null, "OK", l) hides the left button (and the divider, if one is set)
		// and labels the right button "OK".
		if (pLeftContent != null || pRightContent != null) {

			if (pLeftContent == null && pRightContent != null) {
				leftBtn.setVisibility(View.GONE);
				if (divideLine != null) divideLine.setVisibility(View.GONE);
				rightBtn.setText(pRightContent);
			} else if (pLeftContent != null && pRightContent == null) {
				rightBtn.setVisibility(View.GONE);
				if (divideLine != null) divideLine.setVisibility(View.GONE);
				leftBtn.setText(pLeftContent);
			} else {
				leftBtn.setText(pLeftContent);
				rightBtn.setText(pRightContent);
			}
			// Both buttons get listeners even when one is hidden, and a null listener still lets
			// the click dismiss the dialog.
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (pListener != null)
						pListener.onLeftBtnClick();
					dismiss();
				}
			});
			rightBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pListener != null)
						pListener.onRightBtnClick();
					dismiss();
				}
			});
		}
		return this;
	}

	/**
	 * Each id is resolved with getString, so this overload cannot pass null and always shows both
	 * buttons.
	 */
	public OPOConfirmDialog setButton(int pLeftStrId, int pRightStrId, final OnBtnClickListener pListener) {
		return setButton(context.getString(pLeftStrId), context.getString(pRightStrId), pListener);
	}

	public OPOConfirmDialog setMessage(int strId) {
		return setMessage(context.getString(strId));
	}

	/**
	 * 使事件和对应的方法一一联系起来。
	 * 1）当左按钮被按时使用 onLeftBtnClick() 方法;
	 * 2)右边按钮被按时使用onRightBtnClick()方法
	 *
	 */
	public interface OnBtnClickListener {
		public void onLeftBtnClick();

		public void onRightBtnClick();
	}

	@Override
	protected void setWindowParams(WindowManager.LayoutParams params) {
		// The width is the screen width less 80dp of margin. For example, if convertDip2Px(80)
		// gives 240 on a 1080-pixel screen, the dialog is 840 pixels wide and centred.
		params.width = gAppInfoMgr.screenWidth - gAppInfoMgr.convertDip2Px(80);
		params.gravity = Gravity.CENTER;
		params.dimAmount = 0.5f;
	}
}
