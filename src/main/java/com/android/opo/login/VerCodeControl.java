/*
 * Handles the request for an SMS code. A click strips the mobile field to digits, checks it, and
 * sends a VerCodeRH with this control's type; success starts a 60 second countdown. The button
 * stays disabled from the click until the countdown ends, or is re-enabled at once if the request
 * fails. Requests carry reqTag, so release cancels only this control's requests; the owning screen
 * must call release when it goes away.
 */
package com.android.opo.login;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 手机号+短信验证码输入控制: 绑定 parent 里的手机号、验证码输入框和获取验证码按钮。
 * type: 0 注册, 1 找回密码, 2 绑定手机
 */
public class VerCodeControl implements View.OnClickListener {

	/** 重新获取验证码前的等待秒数 */
	private static final int COUNT_DOWN_SECONDS = 60;

	private BaseActivity act;
	private int type;
	private EditText mobileEdit;
	private EditText verCodeEdit;
	private TextView getBtn;
	private OPOProgressDialog progressDialog;
	private CountDownTimer timer;
	/**
	 * Includes hashCode so that two controls alive at once keep separate request tags.
	 */
	private final String reqTag = VerCodeControl.class.getSimpleName() + hashCode();

	public VerCodeControl(BaseActivity act, LinearLayout parent, int type) {
		this.act = act;
		this.type = type;
		mobileEdit = (EditText) parent.findViewById(R.id.mobile_edit);
		verCodeEdit = (EditText) parent.findViewById(R.id.ver_code_edit);
		getBtn = (TextView) parent.findViewById(R.id.ver_code_get_btn);
		getBtn.setOnClickListener(this);
		progressDialog = new OPOProgressDialog(act).setMessage(R.string.get_ver_code_loading);
	}

	/** 只含数字的手机号 */
	public String getMobile() {
		// Example: "12-34 56" becomes "123456"; a leading + and any spaces are dropped as well.
		return mobileEdit.getText().toString().replaceAll("[^0-9]", "");
	}

	public String getVerCode() {
		return verCodeEdit.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		final String mobile = getMobile();
		// OPOTools.isPhoneNum decides what is valid; an invalid number shows a toast and sends
		// nothing.
		if (!OPOTools.isPhoneNum(mobile)) {
			OPOToast.show(R.drawable.ic_warning, R.string.error_mobile);
			return;
		}
		progressDialog.show();
		// Disabled at once so repeated taps cannot send more requests while one is running.
		getBtn.setEnabled(false);
		final VerCodeRH rh = new VerCodeRH(act, mobile, type);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				// A server refusal and a network error both re-enable the button without starting
				// a countdown.
				if (!TextUtils.isEmpty(rh.failReason)) {
					getBtn.setEnabled(true);
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.get_ver_code_success);
					verCodeEdit.requestFocus();
					startCountDown();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				getBtn.setEnabled(true);
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, reqTag);
	}

	/** 倒计时结束前按钮不可点, 显示剩余秒数 */
	private void startCountDown() {
		// Cancels any running timer first so two timers never update the button together.
		stopCountDown();
		getBtn.setEnabled(false);
		getBtn.setText(act.getString(R.string.resend, COUNT_DOWN_SECONDS));
		// Counts down 60 seconds in 1 second ticks.
		timer = new CountDownTimer(COUNT_DOWN_SECONDS * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up so the label shows whole seconds left; e.g. 58400 ms gives (58400 +
				// 999) / 1000 = 59.
				int left = (int) ((millisUntilFinished + 999) / 1000);
				getBtn.setText(act.getString(R.string.resend, left));
			}

			@Override
			public void onFinish() {
				// Cleared so a later stopCountDown does not cancel a timer that has already
				// finished.
				timer = null;
				getBtn.setEnabled(true);
				getBtn.setText(R.string.get_ver_code);
			}
		};
		timer.start();
	}

	private void stopCountDown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** 界面销毁时调用: 停止倒计时, 取消未完成的请求 */
	public void release() {
		stopCountDown();
		// Cancels only the requests carrying this control's tag.
		GlobalXUtil.get().cancelRequest(reqTag);
		progressDialog.dismiss();
	}
}
