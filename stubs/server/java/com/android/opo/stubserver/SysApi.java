// Stand-in for the app's system server: configuration, version check, contact, advice, statistics
// and the web pages (user agreement, album invitation) (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** /api/sys/p, /opoAPI/sys/..., /opoweb/... */
final class SysApi {
	/** How many photos one upload may hold (the server's setting, sent to the app at start). */
	static final int UPLOAD_LIMIT = 9;

	private final Store store;

	SysApi(Store store) {
		this.store = store;
	}

	void register(StandInServer s) {
		s.route("GET", "/api/sys/p", req -> new JSONObject().put("uploadLimit", UPLOAD_LIMIT));
		s.route("GET", "/opoAPI/sys/v", req -> {
			if (store.release == null) {
				throw new Refusal(404, "暂无可用版本");
			}
			return store.release;
		});
		s.route("GET", "/opoAPI/sys/contact", req -> new JSONObject().put("wechat", "opo_album_official")
				.put("weibo", "http://web-server.example/opoweb/weibo/index.html"));
		s.route("POST", "/opoAPI/sys/advice", this::advice);
		s.route("POST", "/opoAPI/sys/stat(/tpl|/user)?", this::stat);
		s.route("GET", "/opoweb/xieyi/index.html", req -> page("用户协议",
				"<p>使用本应用即表示你同意：上传的照片归你所有；请勿上传违法内容；你可以随时删除你的照片和账号。</p>"));
		s.route("GET", "/opoweb/weibo/index.html", req -> page("官方微博", "<p>opo_album</p>"));
		s.route("GET", "/opoweb/company/index.html", req -> page("关于公司", "<p>opo_album</p>"));
		s.route("GET", "/opoweb/invitation/index.html", this::invitationPage);
	}

	/** The latest published release becomes the offered one; its package is kept as a file. */
	static void publish(Store store, int code, String name, byte[] apk) {
		String key = "app/opo_" + name + ".apk";
		store.files.put(key, apk);
		try {
			store.release = new JSONObject().put("code", code).put("name", name).put("url", Store.FILE_BASE + key);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Object advice(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		if (body.optString("content", "").trim().isEmpty()) {
			throw new Refusal(400, "内容不能为空");
		}
		body.put("userId", u.userId).put("time", store.tick());
		store.advices.add(body);
		System.setProperty(StandInServer.ADVICE_KEY + u.userId, body.getString("content"));
		return new JSONObject();
	}

	/** Counts an action (ActionStatRH /stat, TplUseStatRH /stat/tpl, UserActionStat /stat/user). */
	private Object stat(Req req) throws JSONException {
		JSONObject body = req.json();
		String kind = req.match.group(1) == null ? "action" : req.match.group(1).substring(1);
		body.put("kind", kind).put("time", store.tick());
		store.stats.add(body);
		int count = 0;
		for (JSONObject o : store.stats) {
			if (kind.equals(o.optString("kind")) && body.optInt("type") == o.optInt("type")) {
				count++;
			}
		}
		return new JSONObject().put("count", count);
	}

	private Object invitationPage(Req req) {
		String key = req.q("key");
		for (Album a : store.albums.values()) {
			if (key.equals(a.code) && a.codeExpire > store.now()) {
				return page("加入相册", "<p>邀请你加入相册「" + esc(a.name) + "」</p><p>邀请码：" + esc(key) + "</p>"
						+ "<form method=\"post\"><input type=\"hidden\" name=\"key\" value=\"" + esc(key)
						+ "\"><input name=\"mobile\" placeholder=\"你的手机号\"><button>发到我的消息</button></form>");
			}
		}
		return page("加入相册", "<p>邀请已失效</p>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static StandInServer.Reply page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
		return new StandInServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
