/*
 * GET request for the official contact details. unpack reads the wechat and weibo strings, each
 * defaulting to "" when its key is absent. The fields are therefore null only until a reply has
 * been parsed.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方微信号和微博地址
 */
public class WechatRH extends RequestHandler {

	public String wechat;
	public String weibo;

	public WechatRH(BaseActivity act) {
		super(act);
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/sys/contact";
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		wechat = json.optString("wechat", "");
		weibo = json.optString("weibo", "");
	}
}
