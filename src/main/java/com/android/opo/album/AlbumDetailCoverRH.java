package com.android.opo.album;

import com.android.opo.BaseActivity;
import com.android.opo.home.Picture;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an album's cover at the given size (a height of 0 keeps the aspect).
 */
public class AlbumDetailCoverRH extends RequestHandler {

	private String albumId;
	private int width;
	private int height;

	public Picture coverDetail;

	public AlbumDetailCoverRH(BaseActivity act, String albumId, int width, int height) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.width = width;
		this.height = height;
		coverDetail = new Picture();
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	/**
	 * The life album has the id "" on the home list, and its cover lives under the life path.
	 */
	@Override
	protected String getURL() {
		if (albumId == null || albumId.length() == 0) {
			return String.format("http://api.example/opoAPI/v2/albums/life/cover?width=%d&height=%d", width, height);
		}
		return String.format("http://api.example/opoAPI/albums/%s/cover?width=%d&height=%d", albumId, width, height);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		if (!json.isNull("cover")) {
			coverDetail.set(json.getJSONObject("cover"));
		}
	}
}
