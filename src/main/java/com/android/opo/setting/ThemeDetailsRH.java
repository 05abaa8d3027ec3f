/*
 * GET request for a theme's preview images. The versionName goes into the path through
 * MyDetailsRH.encode, and the requested width and height go into the query. unpack parses the
 * reply's thumbs array into the public thumbs list, which the caller reads after the request
 * completes.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.home.Picture;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题预览图, width/height (像素) 供服务器裁剪
 */
public class ThemeDetailsRH extends RequestHandler {

	private String versionName;
	private int width, height;

	public List<Picture> thumbs = new ArrayList<Picture>();

	public ThemeDetailsRH(BaseActivity act, String token, String versionName, int width, int height) {
		super(act);
		mapHeader.put("token", token);
		this.versionName = versionName;
		this.width = width;
		this.height = height;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return String.format("http://opo.example/opoAPI/themes/%s?w=%d&h=%d",
				MyDetailsRH.encode(versionName), width, height);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// A missing or non-array thumbs key leaves the list empty instead of failing. An element
		// that is not an object makes getJSONObject throw JSONException.
		JSONArray arr = json.optJSONArray("thumbs");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				Picture pic = new Picture();
				pic.set(arr.getJSONObject(i));
				thumbs.add(pic);
			}
		}
	}
}
