/*
 * Request handler that sets a doc as its album's cover. pack sends the wanted width and height,
 * and unpack parses the reply's "cover" object into a new Picture.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.home.Picture;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a photo the cover of its album. The server answers with the new cover picture in the
 * requested size.
 */
public class SetCoverRH extends RequestHandler {
	private int type;
	private String docId;
	private int width;
	private int height;
	/** The new cover, broadcast to the album screens. */
	public Picture cover;

	public SetCoverRH(BaseActivity act, int type, String docId, int width, int height) {
		super(act);
		this.type = type;
		this.docId = docId;
		this.width = width;
		this.height = height;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/docs/%d/%s/cover", type, docId);
	}

	@Override
	protected String pack() {
		JSONObject json = new JSONObject();
		// The width and height tell the server what size the returned cover should be; they are
		// sent exactly as the caller gave them.
		try {
			json.put("width", width);
			json.put("height", height);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	protected void unpack(String rspContent) throws JSONException {
		JSONObject root = new JSONObject(rspContent);
		cover = new Picture();
		// getJSONObject throws JSONException when the reply has no "cover" object.
		cover.set(root.getJSONObject("cover"));
	}
}
