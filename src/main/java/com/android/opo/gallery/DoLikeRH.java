/*
 * Builds the like URL from the photo type and docId and adds the current user's token. It
 * overrides nothing else of RequestHandler.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

/**
 * Likes a photo as the signed-in user (POST, no body). Only failReason is read.
 */
public class DoLikeRH extends RequestHandler {
	private int type;
	private String docId;

	public DoLikeRH(BaseActivity act, int type, String docId) {
		super(act);
		this.type = type;
		this.docId = docId;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/docs/%d/%s/like", type, docId);
	}
}
