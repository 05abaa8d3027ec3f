package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a member from a group album (admin).
 */
public class ExpelMemberRH extends RequestHandler {

	private String albumId;
	private String userId;

	public ExpelMemberRH(BaseActivity act, String albumId, String userId) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.userId = userId;
	}

	@Override
	protected String getURL() {
		return "https://photos-api.example/opoAPI/v2/albums/group/expel";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			json.put("userId", userId);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
