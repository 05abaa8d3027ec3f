package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the members of a group album upload (1) or not (0) (admin).
 */
public class AllowUploadRH extends RequestHandler {

	private String albumId;
	private int upload;

	public AllowUploadRH(BaseActivity act, String albumId, int upload) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.upload = upload;
	}

	@Override
	protected String getURL() {
		return "https://photos-api.example/opoAPI/v2/albums/group/upload";
	}

	@Override
	protected String pack() {
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			json.put("upload", upload);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
	}
}
