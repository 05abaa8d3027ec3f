/*
 * Loads the profile with a GET request using the token given by the caller, and builds a UInfo
 * from the whole reply object.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取登录用户的个人资料。用户此时尚未登录, token 由调用者传入。
 */
public class UInfoRH extends RequestHandler {

	public UInfo info;

	public UInfoRH(BaseActivity act, String token) {
		super(act);
		mapHeader.put("token", token);
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self";
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		// Creates a new UInfo for each reply and lets UInfo.set read its own fields from it.
		info = new UInfo();
		info.set(jsonObj);
	}
}
