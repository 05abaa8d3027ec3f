/*
 * Base for all server calls: subclasses add headers in their constructor and override getURL,
 * getHttpMothod, pack and unpack. OPORequest reads these when sending and writes code and
 * failReason back. code is 0 and failReason is null until a reply is handled.
 */
package com.android.opo.net;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.volley.Request;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * One call to the server: holds its inputs, builds the request (URL, method, headers, body) and
 * keeps the parsed outputs that the caller reads in onResponse. Sent through OPORequest.
 * An empty failReason after the call means success.
 */
public abstract class RequestHandler {
	protected BaseActivity act;
	// 请求头，子类在构造函数里放 token 等
	protected Map<String, String> mapHeader;
	// 失败原因，为空表示成功
	public String failReason;
	// HTTP 状态码（子类可覆盖为业务状态码）
	public int code;

	public RequestHandler(BaseActivity act) {
		this.act = act;
		this.mapHeader = new HashMap<String, String>();
	}

	protected String getURL() {
		return null;
	}

	/**
	 * Sending uses this method, not getURL, so a subclass can override it to change the final
	 * address while leaving getURL as it is.
	 */
	protected String getFinalURL() {
		return getURL();
	}

	/**
	 * Volley Request.Method, POST unless a handler without a body says otherwise.
	 */
	protected int getHttpMothod() {
		return Request.Method.POST;
	}

	/**
	 * JSON body of the request, null for none.
	 */
	protected String pack() {
		return null;
	}

	/**
	 * Parses the body of a 2xx answer.
	 */
	protected void unpack(String body) throws JSONException {
	}

	/**
	 * Called on HTTP 401; failReason may already hold the server's text.
	 */
	protected void handle401() {
		// A server message that already arrived is kept; the generic text fills in only when there
		// is none.
		if (failReason == null || failReason.length() == 0) {
			failReason = act.getString(R.string.loading_fail);
		}
	}
}
