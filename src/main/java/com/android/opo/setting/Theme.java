/*
 * Model of one theme, parsed from and written back to JSON through OPONode's set and toJSON. set
 * recomputes isDefault from versionName. isUsed, isDownLoad and isDownLoading are neither read nor
 * written by either method, so they remain local state that callers fill in.
 */
package com.android.opo.setting;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题: versionName 是主题 id, 也是本地主题目录名
 */
public class Theme extends OPONode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 内置默认主题的 versionName */
	public static final String DEFAULT_VERSION_NAME = "20000";

	public String versionName = "";
	public String name = "";
	/** 主题压缩包下载地址 */
	public String url = "";
	/** 压缩包大小, 单位 M */
	public String size = "";
	public Picture thumbs = new Picture();
	/** 1: 已失效, 只能移除 */
	public int useless;

	public boolean isDefault;
	public boolean isUsed;
	public boolean isDownLoad;
	public boolean isDownLoading;

	@Override
	public void set(JSONObject json) throws JSONException {
		versionName = getString(json, "versionName");
		name = getString(json, "name");
		url = getString(json, "url");
		size = getString(json, "size");
		thumbs = new Picture();
		// A null or missing thumbs entry leaves an empty Picture rather than null, so callers can
		// read thumbs without a null check.
		if (!json.isNull("thumbs")) {
			thumbs.set(json.getJSONObject("thumbs"));
		}
		useless = getInt(json, "useless");
		// Calling equals on the constant keeps isDefault false rather than throwing if versionName
		// is null.
		isDefault = DEFAULT_VERSION_NAME.equals(versionName);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("versionName", versionName);
		json.put("name", name);
		json.put("url", url);
		json.put("size", size);
		json.put("thumbs", thumbs.toJSON());
		json.put("useless", useless);
		return json;
	}
}
