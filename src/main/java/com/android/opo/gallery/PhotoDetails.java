/*
 * Plain data holder filled from one JSON object by set. title and desc start as empty strings, so
 * an instance that set has not filled yet holds no null text.
 */
package com.android.opo.gallery;

import com.android.opo.OPONode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo's details from the server: like and comment counts, whether the signed-in user liked
 * it or marked it as a favourite, and its title and description.
 */
public class PhotoDetails extends OPONode {

	private static final long serialVersionUID = 1l;

	/** Set by the caller to the docId the details belong to. */
	public String id;
	public int like;
	public int comments;
	public boolean hasLike;
	public boolean hasFav;
	public String title;
	public String desc;

	public PhotoDetails() {
		title = "";
		desc = "";
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		// The counts use the same keys as AlbumDoc.
		like = getInt(json, "like");
		comments = getInt(json, "comment");
		// hasLike and hasFav fall back to false when their keys are missing, while the counts and
		// texts go through the OPONode helpers.
		hasLike = json.optBoolean("hasLike", false);
		hasFav = json.optBoolean("hasFav", false);
		title = getString(json, "title");
		desc = getString(json, "desc");
	}
}
