package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a group album's invitation code (reset 0) or replaces it with a new one (reset 1).
 */
public class GenInvitedCodeRH extends RequestHandler {

	private String albumId;
	private int reset;

	public String code;
	public String link;
	/** Seconds the code stays valid. */
	public int expire;

	public GenInvitedCodeRH(BaseActivity act, String albumId, int reset) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.reset = reset;
	}

	@Override
	protected int getHttpMothod() {
		return reset == 1 ? Request.Method.POST : Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return String.format("https://photos-api.example/opoAPI/v2/albums/group/code?albumId=%s", albumId);
	}

	@Override
	protected String pack() {
		if (reset != 1) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("albumId", albumId);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		code = json.getString("code");
		link = json.optString("link", "");
		expire = json.optInt("expire");
	}
}
