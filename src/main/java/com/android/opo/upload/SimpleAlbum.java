package com.android.opo.upload;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAlbum extends OPONode {
	public String albumId, albumName, desc;
	public Picture picture;

	/**
	 *  "albumId": "...",
     *  "albumName": "...",
     *  "desc": "...",
     *  "cover": {
     *      "userId": "...",
     *      "fileId": "...",
     *      "url": "...",
     *      "fileExt": ".jpg"
     *  }
	 */
	@Override
	public void set(JSONObject node) throws JSONException {
		albumId = getString(node, "albumId");
		albumName = getString(node, "albumName");
		desc = getString(node, "desc");
		// A missing or null cover leaves an empty Picture, never null.
		picture = new Picture();
		if (!node.isNull("cover")) {
			picture.set(node.getJSONObject("cover"));
		}
	}
	
	/**
	 * Equality depends only on albumId. The other object's albumId must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof SimpleAlbum) return ((SimpleAlbum) o).albumId.equals(albumId);
		return false;
	}
}
