/*
 * Sends the new name as JSON {"name": ...} with the current user's token, read at construction.
 * The reply is not read.
 */
package com.android.opo.album.life;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames the signed-in user's life album.
 */
public class LifeAlbumNameSetRH extends RequestHandler {

	private String name;

	public LifeAlbumNameSetRH(BaseActivity act, String name) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.name = name;
	}

	@Override
	protected String getURL() {
		return "http://api.example/opoAPI/v2/albums/life/name";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			json.put("name", name);
			return json.toString();
		} catch (JSONException e) {
			// On JSONException the request body is empty.
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
