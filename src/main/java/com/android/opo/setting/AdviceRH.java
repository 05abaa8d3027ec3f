/*
 * Sends user feedback: the body holds the text and the app's versionName, and the token header
 * identifies the user.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.opo.util.AppInfoMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交意见反馈
 */
public class AdviceRH extends RequestHandler {

	private String content;

	public AdviceRH(BaseActivity act, String content) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.content = content;
	}

	/**
	 * There is no getHttpMothod override, so the POST default applies; unpack is also inherited,
	 * so any 2xx answer counts as sent.
	 */
	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject json = new JSONObject();
			json.put("content", content);
			json.put("version", AppInfoMgr.get().versionName);
			pack = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/sys/advice";
	}
}
