/*
 * Request handler that unpins a doc by sending a DELETE with the token header to the doc's top
 * path; it packs no body and parses no reply.
 */
package com.android.opo.gallery;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

/**
 * Unpins a photo of a group album (DELETE). Only failReason is read.
 */
public class UnsetTopRH extends RequestHandler {
	private int type;
	private String docId;

	public UnsetTopRH(BaseActivity act, int type, String docId) {
		super(act);
		this.type = type;
		this.docId = docId;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		// Same path as SetTopRH; the DELETE method is what makes this an unpin.
		return String.format("http://api.example/opoAPI/docs/%d/%s/top", type, docId);
	}

	@Override
	protected int getHttpMothod() {
		return Method.DELETE;
	}
}
