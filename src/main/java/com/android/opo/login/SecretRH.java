/*
 * Fetches the secret for a mobile number with a GET request that puts the number in the query
 * string, then reads secret from the JSON reply.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取手机号对应的密码加密串, LoginRH 用它计算 md5(md5(pw)+secret)
 */
public class SecretRH extends RequestHandler {

	private String mobile;
	public String secret;

	public SecretRH(BaseActivity act, String mobile) {
		super(act);
		this.mobile = mobile;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		String m = mobile;
		try {
			// The number is URL-encoded; if encoding fails, the raw number is used as is.
			m = URLEncoder.encode(mobile, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return String.format("http://opo.example/opoAPI/self/secret?mobile=%s", m);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		// getString throws if secret is missing, and secret then stays null.
		secret = jsonObj.getString("secret");
	}
}
