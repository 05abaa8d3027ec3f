/*
 * Request that sets or changes the login password. It sends oldPw and pw as JSON to a fixed
 * endpoint, with the current user's token in the header.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置或修改登录密码。还没有密码时 oldPw 为空
 */
public class SetPasswordRH extends RequestHandler {

	private String oldPw, pw;

	public SetPasswordRH(BaseActivity act, String oldPw, String pw) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.oldPw = oldPw;
		this.pw = pw;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject json = new JSONObject();
			// oldPw is always sent, even when it is empty. SettingPasswordActivity passes "" when
			// no password exists yet.
			json.put("oldPw", oldPw);
			json.put("pw", pw);
			pack = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/password/modify";
	}
}
