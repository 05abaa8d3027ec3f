/*
 * Reads and writes one group-album photo as JSON, adding the uploader's id, name, avatar and top
 * flag to the base document fields.
 */
package com.android.opo.album.group;

import com.android.opo.album.AlbumDoc;
import com.android.opo.home.Picture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group album photo with its uploader and pinned state.
 */
public class GroupAlbumDoc extends AlbumDoc {

	public Picture header = new Picture();
	public String userId = "";
	public String username = "";
	/** 1 = pinned to the top. */
	public int top;

	@Override
	public void set(JSONObject json) throws JSONException {
		super.set(json);
		docId = getString(json, "docId");
		userId = getString(json, "userId");
		username = getString(json, "username");
		top = getInt(json, "top");
		// isNull is true both for a missing key and for a JSON null, so header then stays an empty
		// Picture; toJSON still always writes "head".
		if (!json.isNull("head")) {
			header.set(json.getJSONObject("head"));
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put("userId", userId);
		json.put("username", username);
		json.put("top", top);
		json.put("head", header.toJSON());
		return json;
	}
}
