/*
 * Asks the server to send an SMS code by posting the mobile number and type as a JSON body. pack
 * returns an empty string if building the JSON fails.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求服务器给手机号发送短信验证码。type: 0 注册, 1 找回密码, 2 绑定手机
 */
public class VerCodeRH extends RequestHandler {

	private String mobile;
	private int type;

	public VerCodeRH(BaseActivity act, String mobile, int type) {
		super(act);
		this.mobile = mobile;
		this.type = type;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("mobile", mobile);
			// type is sent as a number, exactly as passed in by the caller.
			jsonObj.put("type", type);
			pack = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/code";
	}
}
