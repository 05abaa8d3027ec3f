/*
 * Posts a group album's notice as JSON, with the user's token as a header. The notice screen sends
 * an empty string to remove the notice.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a group album's notice (admin); an empty notice removes it.
 */
public class GroupAlbumNoticeSetRH extends RequestHandler {

	private String albumId;
	private String notice;

	public GroupAlbumNoticeSetRH(BaseActivity act, String albumId, String notice) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.notice = notice;
	}

	@Override
	protected String getURL() {
		return "https://photos-api.example/opoAPI/v2/albums/group/notice";
	}

	@Override
	protected String pack() {
		// If the JSON cannot be built, the body is empty.
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			json.put("notice", notice);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The reply body is not read; callers look only at failReason.
	 */
	@Override
	protected void unpack(String result) throws JSONException {
	}
}
