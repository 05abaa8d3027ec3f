// Stand-in for the app's back-end servers: one received request (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/** One request as the handlers see it: method, path, query, headers and body. */
final class Req {
	final String method;
	final String host;
	final String path;
	final Map<String, String> query = new HashMap<String, String>();
	final byte[] body;
	private final HttpExchange ex;
	/** The route's match of the path (groups are the path's ids). */
	Matcher match;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		method = ex.getRequestMethod();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "");
		path = ex.getRequestURI().getRawPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(decode(k), decode(v));
			}
		}
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			body = out.toByteArray();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	String contentType() {
		String ct = header("Content-Type");
		return ct == null ? "" : ct;
	}

	/** Path group i of the route's pattern, URL-decoded. */
	String group(int i) {
		return decode(match.group(i));
	}

	/** The body as a JSON object; an empty body is an empty object. */
	JSONObject json() throws Refusal {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.isEmpty()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new Refusal(400, "请求数据格式错误");
		}
	}

	/** Query parameter as text; "" when absent; the text "null" (a formatted null) counts as absent. */
	String q(String name) {
		String v = query.get(name);
		return v == null || "null".equals(v) ? "" : v;
	}

	int qInt(String name, int def) {
		String v = q(name);
		if (v.isEmpty()) {
			return def;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Refusal(400, "参数错误: " + name);
		}
	}
}
