/*
 * Registers this device's push token with the server. The signed-in user's token goes as a header,
 * and pushToken goes with clientType 0 in the body.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把本机的推送 token 告诉服务器
 */
public class ClientPushRH extends RequestHandler {

	private String pushToken;

	public ClientPushRH(BaseActivity act, String pushToken) {
		super(act);
		// Reads UserMgr's current token, so a user must be signed in when this handler is built.
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.pushToken = pushToken;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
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
		return "http://opo.example/opoAPI/self/push";
	}
}
