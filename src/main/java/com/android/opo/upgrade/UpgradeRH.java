/*
 * Handles the version-check request. It sends a GET to a fixed endpoint and parses the response
 * body as JSON into info through VersionInfo.set.
 */
package com.android.opo.upgrade;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version update request processor
 */
public class UpgradeRH extends RequestHandler {
	
	/** Version update information */
	public VersionInfo info;
	
	public UpgradeRH(BaseActivity act) {
		super(act);
		// info is created up front, so callers always find a non-null object, even when the body
		// is not valid JSON and unpack throws before set runs.
		info = new VersionInfo();
	}

	@Override
	protected String getURL() {
		return "https://api.example/opoAPI/sys/v";
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		info.set(json);
	}
}
