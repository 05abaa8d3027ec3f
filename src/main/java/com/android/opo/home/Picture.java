/*
 * Holds a server picture's url and fileId and converts it to and from JSON through set and toJSON,
 * using the same two keys in both directions.
 */
package com.android.opo.home;

import com.android.opo.OPONode;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture stored on the server: its download url and its fileId, which is also the base of the
 * image cache keys ("fileId_variant").
 */
public class Picture extends OPONode implements Serializable {

	private static final long serialVersionUID = 1l;

	public String url;
	public String fileId;

	public Picture() {
		// Both fields start empty rather than null, so they are usable before set is called.
		url = "";
		fileId = "";
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		url = getString(json, "url");
		fileId = getString(json, "fileId");
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("fileId", fileId);
		return json;
	}
}
