/*
 * Request handler for an edited picture. pack sends the new width and height to the doc's pic
 * path, and unpack reads back where to upload the new image and the picture descriptors the photo
 * now has. The caller reads the public fields once the reply is in.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.home.Picture;
import com.android.opo.home.TopPicture;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Announces an edited picture of a photo (its new size) and gets the photo's new picture
 * descriptors plus an upload slot (key and token) for the edited image.
 */
public class PictureEditRH extends RequestHandler {
	private int type;
	private String docId;
	private int width;
	private int height;

	/**
	 * These fields are set only by unpack and stay null until a reply is parsed.
	 */
	public TopPicture topPic;
	public Picture detailPic;
	public String downURL;
	/** Upload key of the edited image. */
	public String key;
	public String uploadToken;

	public PictureEditRH(BaseActivity act, int type, String docId, int width, int height) {
		super(act);
		this.type = type;
		this.docId = docId;
		this.width = width;
		this.height = height;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/docs/%d/%s/pic", type, docId);
	}

	@Override
	protected String pack() {
		JSONObject json = new JSONObject();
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
		// The same key names as SetLocalCoverRH (upload slot) and AlbumDoc (pictures).
		JSONObject root = new JSONObject(rspContent);
		// Each getString and getJSONObject call throws when its key is missing, so a reply lacking
		// any of the five keys makes unpack throw.
		key = root.getString("url");
		uploadToken = root.getString("uploadToken");
		downURL = root.getString("downloadUrl");
		topPic = new TopPicture();
		// topPic and detailPic are parsed from two separate objects, "pic" and "detailPic".
		topPic.set(root.getJSONObject("pic"));
		detailPic = new Picture();
		detailPic.set(root.getJSONObject("detailPic"));
	}
}
