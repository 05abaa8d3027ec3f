/*
 * Fetches one page of the theme store by GET. The cursor passed to the constructor becomes the
 * nextId query parameter. unpack fills themes and stores the server's next cursor in nextId, which
 * the caller hands to a new handler to fetch the following page. Each parsed theme is passed, with
 * the caller's downTheme list, to MyDetailsRH.markState before it is added.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题商店: 可下载的主题列表 (分页)
 */
public class ThemeListRH extends RequestHandler {

	private String reqNextId;
	private List<Theme> downTheme;

	public List<Theme> themes = new ArrayList<Theme>();
	public String nextId;

	public ThemeListRH(BaseActivity act, String token, String nextId, List<Theme> downTheme) {
		super(act);
		mapHeader.put("token", token);
		// Null becomes "", so the query parameter always has a value.
		this.reqNextId = nextId == null ? "" : nextId;
		this.downTheme = downTheme;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/themes?nextId=" + MyDetailsRH.encode(reqNextId);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// An absent nextId key yields "", never null.
		nextId = json.optString("nextId", "");
		JSONArray arr = json.optJSONArray("themes");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				Theme theme = new Theme();
				theme.set(arr.getJSONObject(i));
				MyDetailsRH.markState(act, theme, null, downTheme);
				themes.add(theme);
			}
		}
	}
}
