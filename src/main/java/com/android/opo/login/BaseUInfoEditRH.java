/*
 * Sends the user's profile edits. The token goes in the header, and pack puts name, bDay, sex and
 * lifePublic in one JSON body. No unpack is defined here.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人资料: 每次都提交全部字段
 */
public class BaseUInfoEditRH extends RequestHandler {

	private String name;
	private int bDay;
	private int sex;
	private boolean lifePublic;

	public BaseUInfoEditRH(BaseActivity act, String token, String name, int bDay, int sex, boolean lifePublic) {
		super(act);
		mapHeader.put("token", token);
		this.name = name;
		this.bDay = bDay;
		this.sex = sex;
		this.lifePublic = lifePublic;
	}

	@Override
	protected String pack() {
		// An empty body is returned if building the JSON throws.
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("name", name);
			jsonObj.put("bDay", bDay);
			jsonObj.put("sex", sex);
			jsonObj.put("lifePublic", lifePublic);
			pack = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/info";
	}
}
