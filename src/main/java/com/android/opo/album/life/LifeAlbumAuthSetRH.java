/*
 * Sends the privacy state as a JSON body {"state": n} with the current user's token, taken at
 * construction. Nothing is read from the reply.
 */
package com.android.opo.album.life;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the signed-in user's life album secret ("0") or public ("1").
 */
public class LifeAlbumAuthSetRH extends RequestHandler {

	private String isPublic;

	public LifeAlbumAuthSetRH(BaseActivity act, String isPublic) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.isPublic = isPublic;
	}

	@Override
	protected String getURL() {
		return "http://api.example/opoAPI/v2/albums/life/state";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			// isPublic must parse as an integer. Otherwise parseInt throws NumberFormatException,
			// which the JSONException catch below does not handle.
			json.put("state", Integer.parseInt(isPublic));
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
