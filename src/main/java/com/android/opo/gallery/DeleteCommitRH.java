/*
 * Sends a DELETE to the comment's URL, built from the photo type, docId and commentId in that
 * argument order. There is no body and no reply parsing.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

/**
 * Deletes one of the signed-in user's comments on a photo. Only failReason is read.
 */
public class DeleteCommitRH extends RequestHandler {
	private int type;
	private String docId;
	private String commentId;

	public DeleteCommitRH(BaseActivity act, int type, String docId, String commentId) {
		super(act);
		this.type = type;
		this.docId = docId;
		this.commentId = commentId;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		// %d needs the int type; docId and commentId go in as given.
		return String.format("http://api.example/opoAPI/docs/%d/%s/comments/%s", type, docId, commentId);
	}

	@Override
	protected int getHttpMothod() {
		return Method.DELETE;
	}
}
