/*
 * Extends Picture with topUrl, reading and writing it after the parent's url and fileId in the
 * same JSON object.
 */
package com.android.opo.home;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The picture of an album doc: the list thumbnail (url, fileId) plus the single-picture
 * thumbnail topUrl.
 */
public class TopPicture extends Picture {

	private static final long serialVersionUID = 1l;

	public String topUrl;

	public TopPicture() {
		// The parent constructor has already set url and fileId to empty strings, so all three
		// fields start non-null.
		topUrl = "";
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		super.set(json);
		topUrl = getString(json, "topUrl");
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put("topUrl", topUrl);
		return json;
	}
}
