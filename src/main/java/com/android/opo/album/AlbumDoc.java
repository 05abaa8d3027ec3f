/*
 * Represents one photo entry of an album. set fills it from a server doc object, toJSON writes the
 * same keys back plus docId and degree, and compareTo orders docs newest first by time.
 */
package com.android.opo.album;

import com.android.opo.OPONode;
import com.android.opo.home.Address;
import com.android.opo.home.Picture;
import com.android.opo.home.TopPicture;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDoc extends OPONode implements Serializable, Comparable<AlbumDoc> {

	private static final long serialVersionUID = 1l;
	public int width;
	public int height;
	public int likeCount;
	public int commentCount;
	public String desc;
	public String downloadUrl;
	public int time;
	public int picTime;
	public String docId;
	public int type;

	public TopPicture topPic;
	public Address address;
	public Picture detailPic;
	public int degree;

	/**
	 * The nested objects start non-null so that set can skip absent ones and toJSON can call them
	 * without checks; degree starts at -1.
	 */
	public AlbumDoc() {
		degree = -1;
		likeCount = 0;
		commentCount = 0;
		desc = "";
		topPic = new TopPicture();
		address = new Address();
		detailPic = new Picture();
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		// set does not read docId or degree, so they keep whatever value the caller or the
		// constructor gave them.
		likeCount = getInt(json, "like");
		commentCount = getInt(json, "comment");
		downloadUrl = getString(json, "downloadUrl");
		picTime = getInt(json, "picTime");
		width = getInt(json, "width");
		height = getInt(json, "height");
		type = getInt(json, "type");
		time = getInt(json, "time");
		desc = getString(json, "desc");
		// Each nested object is read only when its key is present and non-null; otherwise its
		// previous contents stay.
		if (!json.isNull("pic")) {
			topPic.set(json.getJSONObject("pic"));
		}
		if (!json.isNull("loc")) {
			address.set(json.getJSONObject("loc"));
		}
		if (!json.isNull("detailPic")) {
			detailPic.set(json.getJSONObject("detailPic"));
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject doc = new JSONObject();
		doc.put("docId", docId);
		doc.put("degree", degree);

		doc.put("pic", topPic.toJSON());
		doc.put("loc", address.toJSON());
		doc.put("detailPic", detailPic.toJSON());
		doc.put("type", type);
		doc.put("time", time);
		doc.put("like", likeCount);
		doc.put("comment", commentCount);
		doc.put("downloadUrl", downloadUrl);
		doc.put("picTime", picTime);
		doc.put("width", width);
		doc.put("height", height);
		doc.put("desc", desc);
		return doc;
	}

	@Override
	public int compareTo(AlbumDoc another) {
		if (time > another.time) {
			return -1;
		} else if (time < another.time) {
			return 1;
		}
		return 0;
	}
}
