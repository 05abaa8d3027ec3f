/*
 * GET request handler for a single doc. It sends the token and userId headers, and unpack parses
 * the whole reply into a fresh PhotoDetails.
 */
package com.android.opo.gallery;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets one photo's details (counts, my like and favourite, title, description).
 */
public class PhotoDetailsRH extends RequestHandler {
	private String docId;
	private int type;
	/** Set after a successful unpack. */
	public PhotoDetails photoDetail;

	/**
	 * otherUserId is "" unless the photo is in another user's life album; it goes in the userId
	 * header as LifeAlbumDayRH sends it.
	 */
	public PhotoDetailsRH(BaseActivity act, String docId, int type, String otherUserId) {
		super(act);
		this.docId = docId;
		this.type = type;
		mapHeader.put("token", UserMgr.get().uInfo.token);
		// TextUtils.isEmpty is true for null, so a null otherUserId also becomes "" and the header
		// value is never null.
		mapHeader.put("userId", TextUtils.isEmpty(otherUserId) ? "" : otherUserId);
	}

	@Override
	protected String getURL() {
		// Same path as RemoveRH; only the HTTP method tells the two requests apart.
		return String.format("http://api.example/opoAPI/docs/%d/%s", type, docId);
	}

	@Override
	protected int getHttpMothod() {
		return Method.GET;
	}

	@Override
	protected void unpack(String rspContent) throws JSONException {
		// A new object for each reply, so values from an earlier reply never mix into this one.
		photoDetail = new PhotoDetails();
		photoDetail.set(new JSONObject(rspContent));
	}
}
