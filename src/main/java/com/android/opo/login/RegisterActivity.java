/*
 * Collects a mobile and verification code through VerCodeControl, plus a password, and sends a
 * RegisterRH request once all three pass the checks. On success it packs the mobile, the password
 * and the returned userId, tokens, name, bDay and sex into a UInfo. That UInfo goes back to the
 * caller as the uinfo extra with RESULT_OK, and LoginActivity forwards it to the profile editor.
 * Cancelling the progress dialog cancels the requests sent under TAG.
 */
package com.android.opo.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 用户注册界面
 **/
public class RegisterActivity extends BaseActivity{
	
	private Button doRegBtn;
	private EditText passwordEdit;
	private TextView ruleTxt;
	private ImageView backIv;
	private OPOProgressDialog progressDialog;
	private VerCodeControl verCodeCtrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusColor(R.color.title_bar_login_color);
		setContentView(R.layout.register);
		initWidget();
	}

	private void initWidget(){
		passwordEdit = (EditText)findViewById(R.id.password_edit);
		ruleTxt = (TextView)findViewById(R.id.rule_txt);
		ruleTxt.setText(Html.fromHtml(getString(R.string.rule_explain)));
		ruleTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toRuleActivity();
			}
		});
		doRegBtn = (Button)findViewById(R.id.reg_btn);
		doRegBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
		
		LinearLayout parentView = (LinearLayout)findViewById(R.id.parent);
		// VerCodeControl is given the parent layout and supplies getMobile and getVerCode; it is
		// released in onDestroy.
		verCodeCtrl = new VerCodeControl(this,parentView,0);
		
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.register_loading);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		backIv = (ImageView) findViewById(R.id.back_Iv);
		backIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickBack();
			}
		});
	}
	
	/**
	 * Opens the user agreement page in WebActivity with a title extra and a URL extra.
	 */
	private void toRuleActivity(){
		Intent i = new Intent(this,WebActivity.class);
		i.putExtra("title", getString(R.string.app_rule));
		i.putExtra("url", "http://web-server.example/opoweb/xieyi/index.html");
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * Checks run in the order mobile, password, verification code. A toast is shown for the first
	 * check that fails, and nothing is sent; the code is read only after the first two checks
	 * pass.
	 */
	private void doRegister(){
		final String mobile = verCodeCtrl.getMobile();
		final String password = passwordEdit.getText().toString();
		if(!OPOTools.isPhoneNum(mobile)){
			OPOToast.show(R.drawable.ic_warning, R.string.error_mobile);
		}else if(TextUtils.isEmpty(password)){
			OPOToast.show(R.drawable.ic_warning, R.string.empty_password);
		}else{
			String verCode = verCodeCtrl.getVerCode();
			if(TextUtils.isEmpty(verCode)){
				OPOToast.show(R.drawable.ic_warning, R.string.empty_ver_code);
			}else{
				progressDialog.show();
				final RegisterRH rh = new RegisterRH(this, mobile, password, verCode, AppInfoMgr.get().pushToken);
				OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler result) {
						progressDialog.dismiss();
						if(!TextUtils.isEmpty(rh.failReason)){
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						}else{
							// This intent only carries the result: setResult hands it to
							// LoginActivity, whose handler for request code 116 reads the uinfo
							// extra.
							Intent i = new Intent(RegisterActivity.this,LoginActivity.class);
							UInfo info = new UInfo();
							info.mobile = mobile;
							info.password = password;
							info.userId = rh.userId;
							info.token = rh.token;
							info.name = rh.name;
							info.bDay = rh.bDay;
							info.sex = rh.sex;
							info.refreshToken = rh.refreshToken;
							i.putExtra("uinfo", info);
							setResult(Activity.RESULT_OK, i);
							finish();
							// The reverse slide pairs with the push-in animation LoginActivity
							// used when it opened this screen.
							overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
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
		
	}

	/**
	 * Releases the verification code control along with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		verCodeCtrl.release();
	}
}
