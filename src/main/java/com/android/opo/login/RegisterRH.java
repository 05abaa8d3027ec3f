/*
 * Registers an account from a mobile number, password, code and push token, posting them with
 * clientType 0. unpack fills the public fields from the reply. userId, token and refleshToken must
 * be present or JSONException is thrown; name, bDay and sex fall back to an empty string and 0.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号+验证码注册新账号
 */
public class RegisterRH extends RequestHandler {

	private String mobile, pw, code, pushToken;
	/**
	 * Filled only by unpack; they stay null or 0 until a reply has been parsed.
	 */
	public String userId, token, name, refreshToken;
	public int bDay, sex;

	public RegisterRH(BaseActivity act, String mobile, String pw, String code, String pushToken) {
		super(act);
		this.mobile = mobile;
		this.pw = pw;
		this.code = code;
		this.pushToken = pushToken;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("mobile", mobile);
			jsonObj.put("pw", pw);
			jsonObj.put("code", code);
			jsonObj.put("pushToken", pushToken);
			jsonObj.put("clientType", 0);
			pack = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/register";
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		userId = jsonObj.getString("userId");
		token = jsonObj.getString("token");
		refreshToken = jsonObj.getString("refleshToken");
		name = jsonObj.optString("name", "");
		bDay = jsonObj.optInt("bDay", 0);
		sex = jsonObj.optInt("sex", 0);
	}
}
