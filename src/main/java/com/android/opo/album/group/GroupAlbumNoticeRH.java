/*
 * A GET request that reads a group album's notice into notice, leaving "" when there is none.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a group album's notice.
 */
public class GroupAlbumNoticeRH extends RequestHandler {

	private String albumId;

	/** "" when the album has no notice. */
	public String notice = "";

	public GroupAlbumNoticeRH(BaseActivity act, String albumId) {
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
		return String.format("https://photos-api.example/opoAPI/v2/albums/group/notice?albumId=%s", albumId);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// optString turns a JSON null into the text "null", so the isNull check resets that case,
		// and a missing key, to the empty string.
		notice = json.optString("notice", "");
		if (json.isNull("notice")) {
			notice = "";
		}
	}
}
