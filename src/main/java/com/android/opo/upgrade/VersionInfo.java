/*
 * Holds the server's latest-version record, filled from JSON through the OPONode getters.
 */
package com.android.opo.upgrade;

import com.android.opo.OPONode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器上最新版本的信息
 */
public class VersionInfo extends OPONode {
	// 版本号，与 versionCode 比较
	public int code;
	// 版本名，用于安装包文件名
	public String name;
	// 安装包下载地址
	public String url;

	@Override
	public void set(JSONObject json) throws JSONException {
		code = getInt(json, "code");
		name = getString(json, "name");
		url = getString(json, "url");
	}
}
