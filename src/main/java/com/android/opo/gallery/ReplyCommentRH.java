/*
 * Request handler that posts a reply: pack sends content and toUserId as JSON to the doc's
 * comments path, with the token header.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a reply to another user's comment on a photo. Only failReason is read.
 */
public class ReplyCommentRH extends RequestHandler {
	private int type;
	private String docId;
	private String toUserId;
	private String content;

	public ReplyCommentRH(BaseActivity act, int type, String docId, String toUserId, String content) {
		super(act);
		this.type = type;
		this.docId = docId;
		this.toUserId = toUserId;
		this.content = content;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		// For type 3 and docId "d1" the path ends in docs/3/d1/comments.
		return String.format("http://api.example/opoAPI/docs/%d/%s/comments", type, docId);
	}

	@Override
	protected String pack() {
		JSONObject json = new JSONObject();
		try {
			// Both values go in as given; a null value makes org.json leave its key out of the
			// body.
			json.put("content", content);
			json.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
