/*
 * Password-reset screen: the user enters a mobile number and verification code through a
 * VerCodeControl, plus a new password, and modifyPassword validates them and sends a FindPWRH
 * request. On success the new credentials and the tokens from the server go back to the calling
 * activity as the result, and the screen closes. Cancelling the progress dialog or destroying the
 * activity cancels requests tagged TAG.
 */
package com.android.opo.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 忘记密码
 * 
 */
public class FindPWActivity extends BaseActivity {

	private EditText passwordEdit;
	private Button confirmBtn;
	private VerCodeControl verCodeCtrler;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		new TitleBar1Controler(this);
		initWidget();
	}

	private void initWidget() {
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyPassword();
			}
		});
		progressDialog = new OPOProgressDialog(this)
				.setMessage(R.string.modify_pw_loading);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});

		LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
		// VerCodeControl owns the mobile and code inputs inside parent and is released in
		// onDestroy.
		verCodeCtrler = new VerCodeControl(this, parent, 1);
	}

	private void modifyPassword() {
		final String mobile = verCodeCtrler.getMobile();
		final String password = passwordEdit.getText().toString();

		// Checks run in the order mobile, password, code, and the first failure shows its own
		// warning and stops.
		if (!OPOTools.isPhoneNum(mobile)) {
			OPOToast.show(R.drawable.ic_warning, R.string.error_mobile);
			return;
		}

		if (TextUtils.isEmpty(password)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_password);
			return;
		}

		String code = verCodeCtrler.getVerCode();
		if (TextUtils.isEmpty(code)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_ver_code);
		} else {
			// The dialog stays up until a response callback dismisses it or the user cancels it,
			// and cancelling also cancels the request.
			progressDialog.show();
			final FindPWRH rh = new FindPWRH(this, mobile, password, code);
			OPORequest request = new OPORequest(rh,
					new Response.Listener<RequestHandler>() {
						@Override
						public void onResponse(RequestHandler response) {
							progressDialog.dismiss();
							if (!TextUtils.isEmpty(rh.failReason)) {
								OPOToast.show(R.drawable.ic_warning,
										rh.failReason);
							} else {
								// The result intent carries the entered mobile and password plus
								// the returned userId and tokens, so the caller can log in without
								// retyping; the refresh token uses the key "refleshToken".
								Intent i = new Intent(FindPWActivity.this,
										LoginActivity.class);
								i.putExtra("mobile", mobile);
								i.putExtra("pw", password);
								i.putExtra("userId", rh.userId);
								i.putExtra("token", rh.token);
								i.putExtra("refleshToken", rh.refreshToken);
								setResult(RESULT_OK, i);
								finish();
								overridePendingTransition(
										R.anim.push_right_out,
										R.anim.push_right_in);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							progressDialog.dismiss();
							OPOToast.show(R.drawable.ic_warning,
									R.string.net_error);
						}
					});
			GlobalXUtil.get().sendRequest(request, TAG);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any request still tagged TAG before the controller is released.
		GlobalXUtil.get().cancelRequest(TAG);
		verCodeCtrler.release();
	}
}
