/*
 * Request handler that sends a DELETE with the token header to the doc's own path; it packs no
 * body and parses no reply.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

/**
 * Removes a photo from its album on the server (DELETE). Only failReason is read.
 */
public class RemoveRH extends RequestHandler {
	private int type;
	private String docId;

	public RemoveRH(BaseActivity act, int type, String docId) {
		super(act);
		this.type = type;
		this.docId = docId;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		// Same path as PhotoDetailsRH's GET, so the method alone makes this request a removal.
		return String.format("http://api.example/opoAPI/docs/%d/%s", type, docId);
	}

	@Override
	protected int getHttpMothod() {
		return Method.DELETE;
	}
}
