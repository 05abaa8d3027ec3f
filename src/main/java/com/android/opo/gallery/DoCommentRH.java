/*
 * Sends a photo comment as JSON {"content": ...} to the URL built from type and docId, with the
 * current user's token.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a comment on a photo. Note the argument order: docId comes before type. Only failReason
 * is read.
 */
public class DoCommentRH extends RequestHandler {
	private String docId;
	private int type;
	private String content;

	public DoCommentRH(BaseActivity act, String docId, int type, String content) {
		super(act);
		this.docId = docId;
		this.type = type;
		this.content = content;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/docs/%d/%s/comments", type, docId);
	}

	@Override
	protected String pack() {
		JSONObject json = new JSONObject();
		try {
			json.put("content", content);
		} catch (JSONException e) {
			// The stack trace is printed and the body is still sent, as the empty object "{}".
			e.printStackTrace();
		}
		return json.toString();
	}
}
