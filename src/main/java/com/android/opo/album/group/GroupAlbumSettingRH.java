/*
 * Builds a GET request for one group album's settings, with albumId in the query string and the
 * current user's token in the header. unpack parses the reply into setting, and the caller reads
 * it after a successful response.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the settings of a group album as the signed-in user sees them.
 */
public class GroupAlbumSettingRH extends RequestHandler {

	private String albumId;

	/** Filled from the reply; the caller copies what it shows. */
	public GroupAlbum setting = new GroupAlbum();

	public GroupAlbumSettingRH(BaseActivity act, String albumId) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		// %s puts albumId in as given; a null albumId becomes the text "null".
		return String.format("https://photos-api.example/opoAPI/v2/albums/group/setting?albumId=%s", albumId);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		setting.setSettingJSON(new JSONObject(result));
	}
}
