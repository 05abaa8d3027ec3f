/*
 * Request handler that sends a photo's new title and description as a JSON body to the doc's info
 * path, with the user's token header.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a photo's title and description. Only failReason is read.
 */
public class ModifyPhotoRH extends RequestHandler {
	private int type;
	private String docId;
	private String title;
	private String desc;

	public ModifyPhotoRH(BaseActivity act, int type, String docId, String title, String desc) {
		super(act);
		this.type = type;
		this.docId = docId;
		this.title = title;
		this.desc = desc;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/docs/%d/%s/info", type, docId);
	}

	@Override
	protected String pack() {
		// Both keys are always written. The caller trims the values and may send one of them as an
		// empty string.
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("desc", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
