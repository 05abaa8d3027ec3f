/*
 * Builds the JSON body for the password reset call and reads the user id and tokens from the
 * reply; FindPWActivity sends it and then reads the public fields.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPWRH extends RequestHandler {
	private String mobile;
	private String pw;
	private String code;

	public String userId;
	public String token;
	public String refreshToken;

	public FindPWRH(BaseActivity act, String mobile, String pw, String code) {
		super(act);
		this.mobile = mobile;
		this.pw = pw;
		this.code = code;
	}

	@Override
	protected String pack() {
		// If building the JSON fails, the stack trace is printed and an empty body is returned.
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobile", mobile);
			jsonObject.put("pw", pw);
			jsonObject.put("code", code);
			result = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected String getURL() {
		return "https://app-server.example/opoAPI/self/password";
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		userId = jsonObj.getString("userId");
		token = jsonObj.getString("token");
		// The server's key is spelled "refleshToken", and a missing key makes getString throw
		// JSONException.
		refreshToken = jsonObj.getString("refleshToken");
	}
}
