/*
 * Screen that either shows the bound phone number or collects a new one and submits it. onCreate
 * picks one of two layouts from the "is_mobile" extra, and the change button on the first layout
 * swaps in the second layout within the same activity. bind() validates the VerCodeControl inputs
 * and sends a BindMobileRH. On success it updates the in-memory user info, its disk cache and the
 * activity result. Requests are tagged with TAG so onDestroy can cancel any still pending.
 */
package com.android.opo.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.login.VerCodeControl;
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
 * 绑定手机号。"is_mobile" 为 true 时先显示当前绑定的手机号, 点更换后输入新手机号
 */
public class ChangePhoneActivity extends BaseActivity {

	/** VerCodeControl 的类型: 绑定手机 */
	private static final int VER_CODE_TYPE_BIND = 2;

	private VerCodeControl verCodeCtrl;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once and shared by every bind attempt, whichever layout is active.
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);
		if (getIntent().getBooleanExtra("is_mobile", false)) {
			showCurrentBinding();
		} else {
			showBindPhone();
		}
	}

	private void showCurrentBinding() {
		setTitle(R.string.bind_mobile);
		setContentView(R.layout.modify_binding);
		new TitleBar1Controler(this);
		ImageView icon = (ImageView) findViewById(R.id.bind_target_icon);
		icon.setImageResource(R.drawable.ic_mobile);
		TextView content = (TextView) findViewById(R.id.bind_target_content);
		content.setText(getString(R.string.bind_phone_num, UserMgr.get().uInfo.mobile));
		TextView explain = (TextView) findViewById(R.id.bind_target_explain);
		explain.setText(R.string.bind_succ_login_by_mobile);
		// Replaces the whole content view; verCodeCtrl exists only after this switch, or when the
		// screen opened on the bind layout.
		findViewById(R.id.bind_target_change_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBindPhone();
			}
		});
	}

	private void showBindPhone() {
		setTitle(R.string.change_phone_num);
		setContentView(R.layout.binding_phone);
		new TitleBar1Controler(this);
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
		verCodeCtrl = new VerCodeControl(this, parent, VER_CODE_TYPE_BIND);
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
			}
		});
	}

	private void bind() {
		final String mobile = verCodeCtrl.getMobile();
		String code = verCodeCtrl.getVerCode();
		// The phone format is checked before the code, so with both wrong only the phone warning
		// is shown.
		if (!OPOTools.isPhoneNum(mobile)) {
			OPOToast.show(R.drawable.ic_warning, R.string.error_mobile);
		} else if (TextUtils.isEmpty(code)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_ver_code);
		} else {
			progressDialog.show();
			// Kept final so the callback can read failReason from this same handler instance.
			final BindMobileRH rh = new BindMobileRH(this, mobile, code);
			OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
				@Override
				public void onResponse(RequestHandler response) {
					progressDialog.dismiss();
					if (!TextUtils.isEmpty(rh.failReason)) {
						OPOToast.show(R.drawable.ic_warning, rh.failReason);
					} else {
						UInfo info = UserMgr.get().uInfo;
						// Memory is updated first so the object written to the cache already holds
						// the new number.
						info.mobile = mobile;
						OPOTools.writeOPONodeToDiskCache(
								FileMgr.getUInfoCachePath(getApplicationContext(), info.userId), info);
						OPOToast.show(R.drawable.ic_succeed, R.string.setting_success);
						// RESULT_OK lets the starting screen know the binding changed.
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
		// Null when the user never left the current-binding layout, since the control is created
		// only in showBindPhone.
		if (verCodeCtrl != null) {
			verCodeCtrl.release();
		}
	}
}
