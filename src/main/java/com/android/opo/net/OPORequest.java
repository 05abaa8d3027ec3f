/*
 * Adapts a RequestHandler to Volley. While sending, Volley reads the method, URL, headers and JSON
 * body from the handler; for a 2xx answer it then calls parseNetworkResponse on its worker thread,
 * and for other outcomes it calls deliverError. Both paths write into the same handler object,
 * which reaches the listener as the result, so callers read code and failReason from it.
 */
package com.android.opo.net;

import android.util.Log;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request driven by a RequestHandler.
 * 2xx: rh.code = status, rh.unpack(body), listener gets rh (a parse error sets failReason).
 * Non-2xx with a reply: rh.code = status; 401 -> rh.handle401(), others -> failReason = the body's
 * "msg" (or a generic text); the listener gets rh.
 * No reply (timeout, no connection): the error listener gets the VolleyError.
 */
public class OPORequest extends Request<RequestHandler> {
	private static final String TAG = OPORequest.class.getSimpleName();
	private static final String PROTOCOL_CHARSET = "utf-8";
	// 服务器拒绝时错误文字所在的键
	private static final String KEY_ERROR_MSG = "msg";

	private final RequestHandler rh;
	private final Response.Listener<RequestHandler> listener;

	public OPORequest(RequestHandler rh, Response.Listener<RequestHandler> listener, Response.ErrorListener errorListener) {
		super(rh.getHttpMothod(), rh.getFinalURL(), errorListener);
		this.rh = rh;
		this.listener = listener;
		// 每次请求都要新结果
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// The headers are a copy, so the added Accept-Language never lands in the handler's own
		// map; the header is added only once the global utility exists.
		Map<String, String> headers = new HashMap<String, String>(rh.mapHeader);
		if (GlobalXUtil.get() != null) {
			headers.put("Accept-Language", GlobalXUtil.get().httpLanguage);
		}
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=" + PROTOCOL_CHARSET;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		String body = rh.pack();
		// null means no body, which is the case for handlers that keep the default pack(), such as
		// GET and DELETE ones.
		if (body == null) {
			return null;
		}
		try {
			return body.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<RequestHandler> parseNetworkResponse(NetworkResponse response) {
		rh.code = response.statusCode;
		try {
			// unpack runs on the Volley worker thread, before the handler is delivered to the
			// listener on the main thread.
			rh.unpack(readBody(response));
		} catch (JSONException e) {
			Log.e(TAG, "数据解析失败: " + getUrl(), e);
			if (rh.failReason == null || rh.failReason.length() == 0) {
				rh.failReason = rh.act.getString(R.string.loading_fail);
			}
		}
		// A parse error still counts as a success for Volley, so the listener gets the handler
		// carrying the failReason; the null cache entry means nothing is cached.
		return Response.success(rh, null);
	}

	@Override
	protected void deliverResponse(RequestHandler response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		NetworkResponse response = error.networkResponse;
		if (response == null) {
			super.deliverError(error);
			return;
		}
		rh.code = response.statusCode;
		// For a 401 the server's text is kept, and handle401 only fills in a default. For example,
		// a 500 with body {"msg":"busy"} leaves failReason as "busy", while a non-JSON body falls
		// back to loading_fail.
		rh.failReason = readErrorMsg(response);
		if (response.statusCode == 401) {
			rh.handle401();
		} else if (rh.failReason == null || rh.failReason.length() == 0) {
			rh.failReason = rh.act.getString(R.string.loading_fail);
		}
		deliverResponse(rh);
	}

	private static String readBody(NetworkResponse response) {
		if (response.data == null) {
			return "";
		}
		try {
			return new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
		} catch (UnsupportedEncodingException e) {
			return new String(response.data);
		}
	}

	private static String readErrorMsg(NetworkResponse response) {
		try {
			// optString with a null default returns null when "msg" is missing, so the caller's
			// empty check catches it.
			return new JSONObject(readBody(response)).optString(KEY_ERROR_MSG, null);
		} catch (JSONException e) {
			return null;
		}
	}
}
