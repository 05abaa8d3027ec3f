/*
 * Request handler that pins a doc. It sets only the token header and the top path, with no body
 * and no parsing.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

/**
 * Pins a photo at the head of its group album (POST, no body). Only failReason is read.
 */
public class SetTopRH extends RequestHandler {
	private int type;
	private String docId;

	public SetTopRH(BaseActivity act, int type, String docId) {
		super(act);
		this.type = type;
		this.docId = docId;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		// Same path as UnsetTopRH, which sends DELETE to undo this request.
		return String.format("http://api.example/opoAPI/docs/%d/%s/top", type, docId);
	}
}
