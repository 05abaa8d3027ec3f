/*
 * Builds a GET request with the current user's token and no album id. unpack parses the reply into
 * setting, from which LifeAlbumSettingActivity copies cover, photo count, name, description and
 * privacy.
 */
package com.android.opo.album.life;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the settings of the signed-in user's life album.
 */
public class LifeAlbumSettingRH extends RequestHandler {

	/** Filled from the reply; the caller copies what it shows. */
	public LifeAlbum setting = new LifeAlbum();

	public LifeAlbumSettingRH(BaseActivity act) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return "http://api.example/opoAPI/v2/albums/life/setting";
	}

	@Override
	protected void unpack(String result) throws JSONException {
		setting.setSettingJSON(new JSONObject(result));
	}
}
