/*
 * Account management screen that lays out the mobile, social account and password rows from the
 * current user's login type, and offers logout behind a confirm dialog. refresh() sets row
 * visibility, text and click handlers from UserMgr's current UInfo. It runs in onCreate and again
 * when the phone screen (0X83) or the password screen (0X84) returns RESULT_OK. Logout sends a
 * server request but does not wait for it before clearing local state and returning to login.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.LoginActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AccountMangeActivity extends BaseActivity {
	private TitleBar1Controler titleBarCtrler;
	private RelativeLayout exitParent;
	private TextView txtMobile;
	private RelativeLayout resetPassword;
	/**
	 * Built later in onCreate than the exit listener that shows it, but no tap can arrive before
	 * onCreate returns.
	 */
	private OPOConfirmDialog confirmDialog;
	private OPOProgressDialog progressDialog;
	private TextView txtTrdNick;
	private RelativeLayout trdNickParent;
	private RelativeLayout mobileParent;
	private TextView txtResetOrSetPw;
	private TextView txtTrdNickTitle;
	private ImageView phoneIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.account_manager);
		setContentView(R.layout.account_manage);

		titleBarCtrler = new TitleBar1Controler(this);

		txtMobile = (TextView) findViewById(R.id.mobile);
		exitParent = (RelativeLayout) findViewById(R.id.exit_parent);
		resetPassword = (RelativeLayout) findViewById(R.id.resetPassword);
		exitParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.show();
			}
		});
		mobileParent = (RelativeLayout) findViewById(R.id.mobile_parent);
		txtTrdNick = (TextView) findViewById(R.id.social_account);
		txtTrdNickTitle = (TextView) findViewById(R.id.social_account_title);
		trdNickParent = (RelativeLayout) findViewById(R.id.social_account_parent);
		txtResetOrSetPw = (TextView) findViewById(R.id.txtResetOrSetPw);
		phoneIv = (ImageView) findViewById(R.id.iv2);
		progressDialog = new OPOProgressDialog(this)
				.setMessage(R.string.logout_loading);
		confirmDialog = new OPOConfirmDialog(this).setMessage(
				R.string.is_logout_curr_account).setButton(R.string.cancel,
				R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
					@Override
					public void onRightBtnClick() {
						logout();
					}

					@Override
					public void onLeftBtnClick() {
					}
				});

		refresh();
	}

	private void logout() {
		progressDialog.show();
		// Fire-and-forget: both listeners are empty, so local logout goes ahead whatever the
		// server answers.
		final LogoutRH rh = new LogoutRH(this);
		OPORequest iRequest = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		GlobalXUtil.get().sendRequest(iRequest, TAG);

		GlobalXUtil.unregisterXGPush(this);
		
		// Push unregistration and the local user clear run right after the request is queued, not
		// after it completes.
		UserMgr.get().logout();

		Intent i = new Intent(this, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from login cannot
		// return to logged-in screens.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		progressDialog.dismiss();
		finish();
		exitAnim();
	}

	private void refresh() {
		// Handlers are reassigned on every call, so after a phone is bound, the unbound-phone
		// listener is replaced by the modify one.
		UInfo info = UserMgr.get().uInfo;

		// loginType 1: OPO 账号登录
		if (info.loginType == 1) {
			/** 0.隐藏社交账号 */
			trdNickParent.setVisibility(View.GONE);
			/** 1.设置手机 */
			txtMobile.setTextColor(getResources().getColor(R.color.text_three));
			// loginType 1 means an OPO account: the phone is shown but cannot be changed, and the
			// password row is always offered.
			txtMobile.setText(info.mobile);
			/** 2.显示设置OPO密码 */
			resetPassword.setVisibility(View.VISIBLE);
			resetPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toSettingPassword();
				}
			});
			/** 3.禁止掉点按修改手机的点击事件 设置右箭头不可见*/
			mobileParent.setOnClickListener(null);
			// INVISIBLE rather than GONE keeps the row's layout while hiding the arrow.
			phoneIv.setVisibility(View.INVISIBLE);
		} else {
			/** 0.显示社交账号 */
			trdNickParent.setVisibility(View.VISIBLE);
			txtTrdNick.setText(info.trdNickName);
			/** 1.设置手机绑定、重置OPO密码 */
			if (TextUtils.isEmpty(info.mobile)) {
				/** 绑定手机 */
				txtMobile.setTextColor(getResources().getColor(R.color.red));
				// With no mobile, the password row is hidden and tapping the phone row opens
				// binding with isMobile false.
				txtMobile.setText(R.string.unbind);
				resetPassword.setVisibility(View.GONE);
				mobileParent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toModifyBindActivity(false);
					}
				});
			} else {
				txtMobile.setTextColor(getResources().getColor(
						R.color.upload_black_txt));
				txtMobile.setText(info.mobile);
				resetPassword.setVisibility(View.VISIBLE);
				// pwInit true labels the row as reset; false labels it as set a password.
				if (info.pwInit) {
					txtResetOrSetPw.setText(R.string.reset_password);
				} else {
					txtResetOrSetPw.setText(R.string.set_password);
				}

				resetPassword.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						toSettingPassword();
					}
				});

				// 修改绑定的手机
				mobileParent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toModifyBindActivity(true);
					}
				});
			}

			/**
			 * 2.显示社交账号类型（2: 微信）
			 * **/
			switch (info.loginType) {
			// Only type 2 changes the title; other types keep the layout's default.
			case 2:
				txtTrdNickTitle.setText(R.string.wechat_account);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 修改手机号回来 */
		if (requestCode == 0X83 && resultCode == RESULT_OK) {
			refresh();
			
			// After a WeChat user binds a phone, the password screen opens at once if no password
			// has been set yet.
			if(UserMgr.get().uInfo.loginType == 2){
				if(!TextUtils.isEmpty(UserMgr.get().uInfo.mobile) && !UserMgr.get().uInfo.pwInit){
					toSettingPassword();
				}
			}
			
		} else if(requestCode == 0X84 && resultCode == RESULT_OK){
			/** 重置密码后回来 */
			refresh();
		}
	}

	/** 修改密码 */
	public void toSettingPassword() {
		Intent intent = new Intent(this, SettingPasswordActivity.class);
		startActivityForResult(intent, 0X84);
		enterAnim();
	}

	@Override
	public void onClickBack() {
		// Always returns RESULT_OK on back, so the caller can refresh its view of the user.
		setResult(RESULT_OK);
		finish();
		exitAnim();
	}

	/**  
	 * 跳转到手机绑定界面
	 * @param isMobile true:已绑定手机,false:未绑定手机
	 */	
	public void toModifyBindActivity(boolean isMobile){
		Intent i = new Intent(this, ChangePhoneActivity.class);
		// isMobile tells ChangePhoneActivity whether a phone is already bound; the result returns
		// under 0X83.
		i.putExtra("is_mobile", isMobile);
		startActivityForResult(i, 0X83);
		enterAnim();
	}

}
