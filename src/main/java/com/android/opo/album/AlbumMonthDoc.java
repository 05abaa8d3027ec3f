/*
 * One month entry in an album's month view, holding its picture, time, count and id; toJSON writes
 * the same keys that set reads.
 */
package com.android.opo.album;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumMonthDoc extends OPONode {

	public Picture picture;
	public int time;
	public int count;
	public String id;

	public AlbumMonthDoc() {
		picture = new Picture();
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		// Unlike AlbumDoc, "pic" is required here: getJSONObject throws JSONException when it is
		// missing.
		picture.set(json.getJSONObject("pic"));
		time = getInt(json, "time");
		count = getInt(json, "count");
		id = getString(json, "id");
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject doc = new JSONObject();
		doc.put("pic", picture.toJSON());
		doc.put("time", time);
		doc.put("count", count);
		doc.put("id", id);
		return doc;
	}

}
