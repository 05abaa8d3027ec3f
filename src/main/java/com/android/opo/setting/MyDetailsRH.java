/*
 * Request handler that fetches one page of the user's own themes and marks each one as in use and
 * as downloaded. The cursor goes in the query string, and unpack fills themes and nextId. The
 * static markState decides the downloaded state from disk, from a passed list, or from the default
 * flag.
 */
package com.android.opo.setting;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.opo.util.FileMgr;
import com.android.volley.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的主题列表 (分页)。nextId 为空表示第一页; 返回的 nextId 为空表示没有更多
 */
public class MyDetailsRH extends RequestHandler {

	private String checkThemeId;
	private ArrayList<Theme> downTheme;
	private String reqNextId;

	public List<Theme> themes = new ArrayList<Theme>();
	public String nextId;

	public MyDetailsRH(BaseActivity act, String token, String nextId, String checkThemeId, ArrayList<Theme> downTheme) {
		super(act);
		mapHeader.put("token", token);
		// A null cursor is treated as an empty one.
		this.reqNextId = nextId == null ? "" : nextId;
		this.checkThemeId = checkThemeId;
		this.downTheme = downTheme;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/themes?nextId=" + encode(reqNextId);
	}

	/**
	 * Also used by DeleteThemeRH for its path; if UTF-8 is reported as unsupported, the raw string
	 * is returned.
	 */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// A missing nextId reads as empty, and a missing themes array leaves themes empty.
		nextId = json.optString("nextId", "");
		JSONArray arr = json.optJSONArray("themes");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				Theme theme = new Theme();
				theme.set(arr.getJSONObject(i));
				// markState sets isUsed first; when there is no album to check, the server's
				// isUsed flag then replaces it.
				markState(act, theme, checkThemeId, downTheme);
				if (TextUtils.isEmpty(checkThemeId)) {
					// 没有指定相册时, 标出我的相册正在用的主题
					theme.isUsed = arr.getJSONObject(i).optInt("isUsed") == 1;
				}
				themes.add(theme);
			}
		}
	}

	/** 标出主题是否正在使用、是否已下载 */
	static void markState(BaseActivity act, Theme theme, String checkThemeId, List<Theme> downTheme) {
		// With a null checkThemeId this is false, since equals on null gives false.
		theme.isUsed = theme.versionName.equals(checkThemeId);
		boolean down = FileMgr.isThemeExist(act, theme.versionName);
		if (!down && downTheme != null) {
			for (Theme item : downTheme) {
				if (theme.versionName.equals(item.versionName)) {
					down = true;
					break;
				}
			}
		}
		// The default theme always counts as downloaded, even with no folder on disk.
		theme.isDownLoad = down || theme.isDefault;
	}
}
