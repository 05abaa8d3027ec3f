/*
 * Requests a fresh session by posting the current token and the refresh token in the JSON body
 * rather than as headers.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷新登录会话
 */
public class RefreshTokenRH extends RequestHandler {

	private String token, refreshToken;

	public RefreshTokenRH(BaseActivity act, String token, String refreshToken) {
		super(act);
		this.token = token;
		this.refreshToken = refreshToken;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("token", token);
			// The body key is spelled refleshToken, the same spelling RegisterRH reads from its
			// reply.
			jsonObj.put("refleshToken", refreshToken);
			pack = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/token";
	}
}
