/*
 * Builds, but does not send, a GET request for the slide link of one doc; the caller sends the
 * returned OPORequest. SlideLinkRH sets the token header and the URL and parses the link from the
 * reply. The listeners read failReason and link from that same handler instance once the reply
 * arrives.
 */
package com.android.opo.gallery;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the web link of a slide doc. The request it builds dismisses the given progress dialog
 * whatever the outcome, and calls back only with a link.
 */
public class GetSlideLink {
	/**
	 * act, docId and albumType are only handed to each new SlideLinkRH, so one GetSlideLink can
	 * build several requests for the same doc.
	 */
	private BaseActivity act;
	private String docId;
	private int albumType;

	public interface CallBack {
		void onSuccess(String link);
	}

	public GetSlideLink(BaseActivity act, String docId, int albumType) {
		this.act = act;
		this.docId = docId;
		this.albumType = albumType;
	}

	public OPORequest getRequest(final OPOProgressDialog pb, final CallBack cb) {
		// The listeners read rh, not their response argument, so the handler is created here and
		// captured by both of them.
		final SlideLinkRH rh = new SlideLinkRH(act, albumType, docId);
		return new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				pb.dismiss();
				// A non-empty failReason is shown as a warning and cb is never called; otherwise
				// cb gets whatever unpack stored in link.
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					cb.onSuccess(rh.link);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pb.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
	}

	private static class SlideLinkRH extends RequestHandler {
		private int type;
		private String docId;
		private String link;

		SlideLinkRH(BaseActivity act, int type, String docId) {
			super(act);
			this.type = type;
			this.docId = docId;
			mapHeader.put("token", UserMgr.get().uInfo.token);
		}

		@Override
		protected String getURL() {
			// For type 2 and docId "abc" the path ends in docs/2/abc/slide.
			return String.format("http://api.example/opoAPI/docs/%d/%s/slide", type, docId);
		}

		@Override
		protected int getHttpMothod() {
			return Method.GET;
		}

		@Override
		protected void unpack(String rspContent) throws JSONException {
			// getString throws JSONException when the reply has no "link" key, so this assignment
			// only runs when the key is present.
			link = new JSONObject(rspContent).getString("link");
		}
	}
}
