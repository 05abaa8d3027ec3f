package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaves a group album. The last member leaving deletes it.
 */
public class ExitGroupAlbumRH extends RequestHandler {

	private String albumId;

	public ExitGroupAlbumRH(BaseActivity act, String albumId) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
	}

	@Override
	protected String getURL() {
		return "https://photos-api.example/opoAPI/v2/albums/group/exit";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
