/*
 * Sends the new description as JSON {"desc": ...} with the current user's token, read at
 * construction. The reply body is not read.
 */
package com.android.opo.album.life;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the description of the signed-in user's life album.
 */
public class LifeAlbumDescSetRH extends RequestHandler {

	private String desc;

	public LifeAlbumDescSetRH(BaseActivity act, String desc) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.desc = desc;
	}

	@Override
	protected String getURL() {
		return "http://api.example/opoAPI/v2/albums/life/desc";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			json.put("desc", desc);
			return json.toString();
		} catch (JSONException e) {
			// On JSONException an empty body is sent instead.
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
