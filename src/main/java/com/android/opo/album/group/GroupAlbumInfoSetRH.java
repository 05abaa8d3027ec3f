/*
 * Sends a group album's new name and description as a JSON body, with the logged-in user's token
 * as a header; the reply body is ignored.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a group album's name and description (admin).
 */
public class GroupAlbumInfoSetRH extends RequestHandler {

	private String albumId;
	private String name;
	private String desc;

	public GroupAlbumInfoSetRH(BaseActivity act, String albumId, String name, String desc) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.name = name;
		this.desc = desc;
	}

	@Override
	protected String getURL() {
		return "https://photos-api.example/opoAPI/v2/albums/group/info";
	}

	@Override
	protected String pack() {
		// If building the JSON throws, the body is the empty string.
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			json.put("name", name);
			json.put("desc", desc);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Nothing is read from the reply; callers judge the outcome by failReason alone.
	 */
	@Override
	protected void unpack(String result) throws JSONException {
	}
}
