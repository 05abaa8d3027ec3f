/*
 * Builds the request that applies a theme to an album. The body carries only the theme's
 * versionName, and getURL picks the endpoint from type and albumId. The token header is copied
 * from the logged-in user when the handler is constructed.
 */
package com.android.opo.setting;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 给相册使用主题。type 1: 自己的一生相册 (albumId 为空), 2: albumId 指定的相册
 */
public class PostUseThemeRH extends RequestHandler {

	private String albumId;
	private String versionName;
	private int type;

	public PostUseThemeRH(BaseActivity act, String albumId, String versionName, int type) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.albumId = albumId;
		this.versionName = versionName;
		this.type = type;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject json = new JSONObject();
			json.put("versionName", versionName);
			pack = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		// Type 1 and a null or empty albumId both use the life-album endpoint, so type 2 with no
		// id falls back to it. Otherwise the id goes through MyDetailsRH.encode before it is
		// placed in the path.
		if (type == 1 || TextUtils.isEmpty(albumId)) {
			return "http://opo.example/opoAPI/v2/albums/life/theme";
		}
		return String.format("http://opo.example/opoAPI/albums/%s/theme", MyDetailsRH.encode(albumId));
	}
}
