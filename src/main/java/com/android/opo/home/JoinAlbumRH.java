/*
 * Posts an invite code to join a group album, with the signed-in user's token as a header. pack
 * sends the code as a one-key JSON object, and unpack reads the joined album from the reply.
 */
package com.android.opo.home;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

// Request Handler for 凭邀请码加入群相册
public class JoinAlbumRH extends RequestHandler {
	private String invCode;

	public String albumId;
	public String albumName;

	public JoinAlbumRH(BaseActivity act, String invCode) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.invCode = invCode;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.POST;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/v2/albums/group/join";
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jo = new JSONObject();
			jo.put("code", invCode);
			pack = jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		// getString throws JSONException when albumId is missing; optString gives an empty string
		// when albumName is missing.
		albumId = jo.getString("albumId");
		albumName = jo.optString("albumName");
	}
}
