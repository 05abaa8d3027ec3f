/*
 * Screen for setting a first password or changing an existing one. onCreate reads pwInit from the
 * logged-in user to choose the title and to decide whether the old-password row is shown. Tapping
 * save runs commit, which validates the fields and sends SetPasswordRH. On success it updates the
 * shared user info, writes that info to the disk cache, and finishes with RESULT_OK. Requests are
 * sent under TAG so that onDestroy can ask GlobalXUtil to cancel them.
 */
package com.android.opo.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 设置密码 (还没有密码时) 或重置密码 (需输入旧密码)
 */
public class SettingPasswordActivity extends BaseActivity {

	private EditText oldPwEdit, newPwEdit, confirmPwEdit;
	private OPOProgressDialog progressDialog;
	private boolean hasPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hasPassword is read only once, here. commit relies on it to decide whether the old
		// password is required and sent.
		hasPassword = UserMgr.get().uInfo.pwInit;
		setTitle(hasPassword ? R.string.reset_password : R.string.set_password);
		setContentView(R.layout.password_setting);

		TitleBar1Controler titleBarCtrler = new TitleBar1Controler(this);
		titleBarCtrler.rightTxt.setText(R.string.save);
		titleBarCtrler.rightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		findViewById(R.id.old_pw_parent).setVisibility(hasPassword ? View.VISIBLE : View.GONE);
		oldPwEdit = (EditText) findViewById(R.id.old_pw_edit);
		newPwEdit = (EditText) findViewById(R.id.new_pw_edit);
		confirmPwEdit = (EditText) findViewById(R.id.confirm_pw_edit);
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.modify_pw_loading);
	}

	private void commit() {
		// With no password yet, the old-password row is hidden, so "" is sent instead of the
		// field's text.
		String oldPw = hasPassword ? oldPwEdit.getText().toString() : "";
		final String newPw = newPwEdit.getText().toString();
		String confirmPw = confirmPwEdit.getText().toString();
		// Checks run in order: missing old password, empty new password, then a mismatch. Only the
		// first failing rule is shown. The confirmation is compared exactly, without trimming.
		if (hasPassword && TextUtils.isEmpty(oldPw)) {
			OPOToast.show(R.drawable.ic_warning, R.string.pls_input_old_pw);
		} else if (TextUtils.isEmpty(newPw)) {
			OPOToast.show(R.drawable.ic_warning, R.string.new_pw_is_empty);
		} else if (!newPw.equals(confirmPw)) {
			OPOToast.show(R.drawable.ic_warning, R.string.new_pw_not_equal_confirm_pw);
		} else {
			progressDialog.show();
			final SetPasswordRH rh = new SetPasswordRH(this, oldPw, newPw);
			OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
				@Override
				public void onResponse(RequestHandler response) {
					progressDialog.dismiss();
					// A reply can still carry a failReason from the handler; only an empty reason
					// counts as success.
					if (!TextUtils.isEmpty(rh.failReason)) {
						OPOToast.show(R.drawable.ic_warning, rh.failReason);
					} else {
						UInfo info = UserMgr.get().uInfo;
						// Setting pwInit means that the next time this screen opens, it shows the
						// reset form with the old-password row.
						info.pwInit = true;
						info.password = newPw;
						OPOTools.writeOPONodeToDiskCache(
								FileMgr.getUInfoCachePath(getApplicationContext(), info.userId), info);
						OPOToast.show(R.drawable.ic_succeed, R.string.modify_pw_success);
						setResult(RESULT_OK);
						finish();
						exitAnim();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progressDialog.dismiss();
					OPOToast.show(R.drawable.ic_warning, R.string.net_error);
				}
			});
			GlobalXUtil.get().sendRequest(request, TAG);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
