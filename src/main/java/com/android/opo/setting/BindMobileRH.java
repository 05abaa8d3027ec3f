/*
 * Request handler that sends a new mobile number and its SMS verification code as a JSON body,
 * with the user's token as a header. ChangePhoneActivity builds it and reads failReason afterward.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用短信验证码绑定 (或更换) 手机号
 */
public class BindMobileRH extends RequestHandler {

	private String mobile, code;

	public BindMobileRH(BaseActivity act, String mobile, String code) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.mobile = mobile;
		this.code = code;
	}

	@Override
	protected String pack() {
		// If building the JSON fails, an empty body is returned instead of throwing.
		String pack = "";
		try {
			JSONObject json = new JSONObject();
			json.put("mobile", mobile);
			json.put("code", code);
			pack = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/mobile";
	}
}
