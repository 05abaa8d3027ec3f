/*
 * Handles sign-in by phone and password, by WeChat, and after the user returns from registration
 * or password recovery. Every successful path ends in getUserInfo, which stores the user and opens
 * the home screen. A password login is a chain of requests: getSecret checks the input and fetches
 * a secret for the mobile, doLogin sends the hashed password with it, and getUserInfo loads the
 * profile using the returned tokens. All requests are sent under TAG, so cancelling the shared
 * progress dialog or destroying the activity cancels whichever step is pending.
 */
package com.android.opo.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.home.Picture;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.sharesdk.PlatformActionUIHandler;
import com.android.opo.sharesdk.WeChatUtil;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.img.RoundedImageView;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 **/
public class LoginActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText phoneNumEdit,pwEdit;
	private TextView forgetPwTxt,registerTxt;
	private Button loginBtn;
	private LinearLayout loginWX;
	/**
	 * One dialog is reused by every request step, and each step sets its own message before
	 * showing it.
	 */
	private OPOProgressDialog pgDialog;
	private RoundedImageView mHeadImage;
	/** 头像缓存配置*/
	private DisplayImageOptions options;
	/** 是否需要上传头像*/
	private boolean isNeedUploadHeader = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置标题栏颜色
		setStatusColor(R.color.title_bar_login_color);
		
		setContentView(R.layout.login);
		
		// Head image loads show the app logo while loading, for an empty URI and on failure, and
		// are cached in memory and on disk. RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.ic_about_us_logo)
		.showImageForEmptyUri(R.drawable.ic_about_us_logo)
		.showImageOnFail(R.drawable.ic_about_us_logo)
		.showImageForEmptyUri(R.drawable.ic_about_us_logo)
		.cacheOnDisk(true)
		.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		
		initWidget();
	}

	/**
	 * Binds the views and listeners, restores the last account's head picture and mobile from the
	 * user_account preferences, and installs the phone number formatter.
	 */
	private void initWidget(){
		// 初始化分享sdk
		GlobalXUtil.initShareSDK(this);
		SharedPreferences spf = OPOTools.getSharePreferences(this, "user_account");
		phoneNumEdit = (EditText)findViewById(R.id.mobile_edit);
		pwEdit = (EditText)findViewById(R.id.password_edit);
		mHeadImage = (RoundedImageView)findViewById(R.id.login_logo);
		String headerText = spf.getString("head", "");
		// The stored head is a JSON object parsed into a Picture. It is shown only when both url
		// and fileId are present, and a parse error leaves the logo in place.
		if (!TextUtils.isEmpty(headerText)) {
			JSONObject json;
			try {
				json = new JSONObject(headerText);
				Picture headerPic = new Picture();
				headerPic.set(json);
				if (!TextUtils.isEmpty(headerPic.url) && !TextUtils.isEmpty(headerPic.fileId)) {
					ImageLoader.getInstance().displayImage(headerPic.url, mHeadImage, options, headerPic.fileId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		loginBtn = (Button)findViewById(R.id.login_btn);
		loginWX = (LinearLayout)findViewById(R.id.wx_login_btn);
		forgetPwTxt = (TextView)findViewById(R.id.forget_pw_btn);
		registerTxt = (TextView)findViewById(R.id.reg_btn);
		loginBtn.setOnClickListener(this);
		loginWX.setOnClickListener(this);
		forgetPwTxt.setOnClickListener(this);
		registerTxt.setOnClickListener(this);
		
		pgDialog = new OPOProgressDialog(this).setMessage(R.string.login_loading);
		// Cancelling the dialog cancels every request sent under TAG, which stops whichever step
		// of a login chain is pending.
		pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		
		phoneNumEdit.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
                if (s == null || s.length() == 0)
                    return;
                
                // Rebuilds the text as groups of 3, 4 and 4 digits. Spaces are dropped except at
                // positions 3 and 8, and a space is inserted before the character that makes the
                // builder 4 or 9 long, so typing 13812345678 yields 138 1234 5678.
                StringBuilder builder = new StringBuilder();
                
                for (int i=0; i<s.length(); i++) {
                    if (i != 3 && i != 8 && s.charAt(i) == ' ') 
                        continue;
                    builder.append(s.charAt(i));
                    if (builder.length() == 4 || builder.length() == 9) {
                    	if (builder.charAt(builder.length()-1) != ' ') {
                    		builder.insert(builder.length()-1, ' ');
						}
                    }
                }

                // The text is rewritten only when the formatted form differs; setText fires this
                // listener again, and that second pass finds the text already formatted and stops.
                // The cursor starts one past the edit and moves across a space that was added or
                // removed: typing the fourth digit into 138 gives start 3 and before 0, the
                // builder is 138 1 with a space at index 3, so the cursor goes to 5, after the new
                // digit.
                if (!builder.toString().equals(s.toString())) {
					int index = start + 1;
					if (builder.charAt(start) == ' ') {
						if (before == 0)
							index++;
						else
							index--;
					} else {
						if (before == 1)
							index--;
					}

                    phoneNumEdit.setText(builder.toString());
                    phoneNumEdit.setSelection(index);
                }
             }   

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
		
		// Set after the watcher is attached, so a saved mobile is shown already grouped.
		phoneNumEdit.setText(spf.getString("mobile", ""));
	}
	
	/**
	 * Handles the screens started from here. 116 is registration, whose UInfo is passed to the
	 * profile editor started as 118; 117 is password recovery, which returns credentials and
	 * tokens; 118 is the profile editor, whose returned UInfo is used to sign in. Only RESULT_OK
	 * is acted on.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 116 && resultCode == Activity.RESULT_OK){
			if(data != null){
				UInfo info = (UInfo)data.getSerializableExtra("uinfo");
				Intent i = new Intent(this,BaseUInfoEditActivity.class);
				i.putExtra("uinfo", info);
				startActivityForResult(i,118);
			}
		} else if (requestCode == 117
				&& resultCode == Activity.RESULT_OK) {

			String mobile = data.getStringExtra("mobile");
			String password = data.getStringExtra("pw");
			String userId = data.getStringExtra("userId");
			String token = data.getStringExtra("token");
			// The recovery screen returns the refresh token under the key refleshToken.
			String refreshToken = data.getStringExtra("refleshToken");
			// 找回密码后直接获取用户信息并登录
			getUserInfo(mobile, password, token, refreshToken);

		} else if (requestCode == 118
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				UInfo info = (UInfo) data.getSerializableExtra("uinfo");
				// 完善完资料后调login接口
				getUserInfo(info.mobile, info.password, info.token,
						info.refreshToken);
			}
		}
	}
	
	/**
	 * Dismisses the dialog whenever the activity leaves the screen, including after toHomeActivity
	 * starts home and finishes.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(pgDialog!=null){
			pgDialog.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login_btn:
			//登录
			getSecret();
			break;
		case R.id.wx_login_btn:
			//微信登录
			pgDialog.setMessage(R.string.launch_wechat_client);
			@SuppressWarnings("rawtypes")
			PlatformActionUIHandler authorizeUIHandler = new PlatformActionUIHandler(){

				@Override
				protected void onStart() {
					pgDialog.show();
				}

				@Override
				protected void onSuccess(Object data) {
					pgDialog.dismiss();
					// The handler delivers a String array ordered as open id, access token, head
					// URL.
					String[] strings = (String[]) data;
					String openID = strings[0];
					String token = strings[1];
					String headURL = strings[2];
					getTokenWithWeChatInfo(token,openID,headURL);
				}

				@Override
				protected void onError(Object data) {
					super.onError(data);
					pgDialog.dismiss();
				}

				@Override
				protected void onCancel(Object data) {
					pgDialog.dismiss();
				}
				
			};
			WeChatUtil.authorize(authorizeUIHandler);
			break;
		case R.id.forget_pw_btn:
			//忘记密码页
			toForgetPWAct();
			break;
		case R.id.reg_btn:
			//注册页
			toRegisterAct();
			break;
		}
		
	}
	
	/**
	 * Exchanges the WeChat credentials and the push token for this app's tokens. For a new user
	 * with a head URL, the picture is first loaded and uploaded under the key and token the server
	 * returned. Load success, failure and cancel all go on to getUserInfo with an empty mobile and
	 * password, so the avatar never blocks sign-in.
	 */
	private void getTokenWithWeChatInfo(String accessToken,String openId,final String headURL){
		pgDialog.setMessage(R.string.login_loading).show();
		Log.d(TAG, "openId:" + openId);
		Log.d(TAG, "headURL:" + headURL);
		
		final WechatLoginRH rh = new WechatLoginRH(this, accessToken, openId,
				AppInfoMgr.get().pushToken);

		OPORequest request = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler result) {
						if (!TextUtils.isEmpty(rh.failReason)) {
							pgDialog.dismiss();
							OPOToast.show(R.drawable.ic_warning,
									rh.failReason);
						} else {
							if(rh.newUser && !TextUtils.isEmpty(headURL)){
								ImageLoader.getInstance().loadImage(headURL, new SimpleImageLoadingListener(){

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										// Compressed at quality 80 before upload. The upload
										// result is only logged, and sign-in goes on in either
										// case.
										byte[] datas = OPOTools.Bitmap2Bytes(loadedImage, 80);
										UploadManager uploadManager = GlobalXUtil.get().getUploadMgr();
										uploadManager.put(datas, rh.uploadKey,
												rh.uploadToken,
												new UpCompletionHandler() {

													@Override
													public void complete(
															String key,
															ResponseInfo info,
															org.json.JSONObject response) {

														Log.d(TAG,
																"uploadCompletion, key:"
																		+ key);
														getUserInfo("", "",rh.token, rh.refreshToken);
													}
												}, null);
									}

									// Without the avatar, sign-in goes on with no head picture.
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										getUserInfo("", "", rh.token, rh.refreshToken);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										getUserInfo("", "", rh.token, rh.refreshToken);
									}});
							}else{
								getUserInfo("", "", rh.token, rh.refreshToken);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
						pgDialog.dismiss();
					}
				});
		GlobalXUtil.get().sendRequest(request, TAG);
	}
	
	/**
	 * Fetches the profile with the token. On success it fills in the given password and tokens,
	 * stamps refreshTime in whole seconds since the epoch, uses the mobile as the name when the
	 * name is empty, hands the result to UserMgr and opens home. For WeChat sign-in, mobile and
	 * password arrive empty, so an empty password is stored.
	 */
	private void getUserInfo(final String mobile, final String password,
			final String token, final String refreshToken) {

		// Shows the shared dialog again with this step's message, whether or not the previous step
		// left it open.
		pgDialog.setMessage(R.string.get_uinfo_loading).show();
		final UInfoRH rh = new UInfoRH(this, token);
		OPORequest request = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler result) {
						pgDialog.dismiss();
						if (!TextUtils.isEmpty(rh.failReason)) {
							OPOToast.show(R.drawable.ic_warning,
									rh.failReason);
						} else {
							// 更新用户信息到本地
							rh.info.password = password;
							rh.info.token = token;
							rh.info.refreshToken = refreshToken;
							rh.info.refreshTime = (int) (System
									.currentTimeMillis() / 1000);
							if (TextUtils.isEmpty(rh.info.name)) {
								rh.info.name = rh.info.mobile;
							}
							UserMgr.get().login(rh.info);
							toHomeActivity();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pgDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * Registers for push only while the pushSeting flag in device_data is false. It then opens
	 * home and finishes, so back does not return to login.
	 */
	private void toHomeActivity(){
		SharedPreferences sp = OPOTools.getSharePreferences(this, "device_data");
		if(!sp.getBoolean("pushSeting", false)){
			GlobalXUtil.registerXGPush(this);
		}
		Intent i = new Intent(this,HomeActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	private void toRegisterAct(){
		Intent i = new Intent(this,RegisterActivity.class);
		startActivityForResult(i,116);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	private void toForgetPWAct() {
		Intent i = new Intent(this, FindPWActivity.class);
		startActivityForResult(i, 117);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * First step of a password login. The mobile is read without the formatting spaces and checked
	 * before the password, and only then is a secret requested for it. A failed request only
	 * dismisses the dialog and shows no message.
	 */
	private void getSecret(){
		final String mobile = phoneNumEdit.getText().toString().replace(" ", "");
		final String password = pwEdit.getText().toString();
		if(!OPOTools.isPhoneNum(mobile)){
			OPOToast.show(R.drawable.ic_warning, R.string.error_mobile);
		}else if(TextUtils.isEmpty(password)){
			OPOToast.show(R.drawable.ic_warning, R.string.empty_password);
		}else{
			pgDialog.setMessage(R.string.login_loading).show();
			final SecretRH rh = new SecretRH(this, mobile);
			OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
				@Override
				public void onResponse(RequestHandler result) {
					if(!TextUtils.isEmpty(rh.failReason)){
						pgDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, rh.failReason);
					}else{
						// The dialog stays open into doLogin, which dismisses it when its own
						// response arrives.
						doLogin(mobile,password,rh.secret);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					pgDialog.dismiss();
				}
			});
			GlobalXUtil.get().sendRequest(request, TAG);
		}
		
	}
	
	/**
	 * Sends the mobile, the password hashed with the secret inside LoginRH, and the push token. On
	 * success, getUserInfo continues with the tokens from the response.
	 */
	private void doLogin(final String mobile,final String password,String secret){
		final LoginRH rh = new LoginRH(this, mobile,password, secret, AppInfoMgr.get().pushToken);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler result) {
				pgDialog.dismiss();
				if(!TextUtils.isEmpty(rh.failReason)){
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				}else{
					OPOToast.show(R.drawable.ic_succeed, R.string.login_success);
					getUserInfo(mobile, password, rh.token, rh.refreshToken);
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				pgDialog.dismiss();
			}
			
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}
	
	@Override
	public void onClickBack() {
		finish();
	}
	/**
	 * Cancels any request still pending under TAG when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
