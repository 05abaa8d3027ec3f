// Stand-in for the app's message server: the message list, unread counts, deleting messages and
// answering album invitations (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.Msg;
import com.android.opo.stubserver.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * /opoAPI/v2/msgs...: type 1 system, 2 album invitation, 3 activity on my photos (likes,
 * comments), 4 album notices (joins, notices, admin changes).
 */
final class MessageApi {
	private final Store store;

	MessageApi(Store store) {
		this.store = store;
	}

	void register(StandInServer s) {
		s.route("GET", "/opoAPI/+v2/msgs", this::list);
		s.route("GET", "/opoAPI/+v2/msgs/main", this::unread);
		s.route("DELETE", "/opoAPI/+v2/msgs/([^/]+)", this::remove);
		s.route("POST", "/opoAPI/+v2/msgs/([^/]+)/invitation", this::answer);
		s.route("POST", "/opoweb/invitation/index.html", this::inviteByLink);
	}

	private JSONObject msgJson(Msg m) throws JSONException {
		User from = m.fromUserId == null ? null : store.users.get(m.fromUserId);
		Album a = m.albumId == null ? null : store.albums.get(m.albumId);
		JSONObject o = new JSONObject();
		o.put("id", m.id);
		o.put("type", m.type);
		o.put("isRead", m.read);
		o.put("content", m.content);
		o.put("time", m.time);
		o.put("url", m.url);
		o.put("userId", from == null ? "" : from.userId);
		o.put("userName", from == null ? "" : from.name);
		JSONObject head = from == null ? null : store.picture(from.headKey, from.userId);
		o.put("head", head == null ? JSONObject.NULL : head);
		o.put("invitation", m.invitation);
		o.put("albumId", m.albumId == null ? "" : m.albumId);
		o.put("albumName", a == null ? "" : a.name);
		return o;
	}

	/** The message list holds system messages and invitations (types 1 and 2). */
	private static boolean listed(Msg m) {
		return m.type == 1 || m.type == 2;
	}

	/**
	 * My listed messages, newest first, older than time (0 = newest). The first page marks all
	 * of them read after the reply is built.
	 */
	private Object list(Req req) throws JSONException {
		User u = store.auth(req);
		int time = req.qInt("time", 0);
		int limit = Math.max(1, req.qInt("limit", 20));
		List<Msg> mine = new ArrayList<Msg>();
		List<Msg> all = new ArrayList<Msg>();
		for (Msg m : store.msgs.values()) {
			if (m.toUserId.equals(u.userId) && listed(m)) {
				all.add(m);
				if (time <= 0 || m.time < time) {
					mine.add(m);
				}
			}
		}
		mine.sort(Comparator.comparingInt((Msg m) -> -m.time));
		JSONArray arr = new JSONArray();
		for (int i = 0; i < mine.size() && i < limit; i++) {
			arr.put(msgJson(mine.get(i)));
		}
		if (time <= 0) {
			for (Msg m : all) {
				m.read = true;
			}
		}
		return new JSONObject().put("timeE", mine.size() > limit ? mine.get(limit - 1).time : -1).put("msgs", arr);
	}

	private Object unread(Req req) throws JSONException {
		User u = store.auth(req);
		int sys = 0;
		int album = 0;
		int notice = 0;
		for (Msg m : store.msgs.values()) {
			if (!m.toUserId.equals(u.userId) || m.read) {
				continue;
			}
			if (listed(m)) {
				sys++;
			} else if (m.type == 4) {
				notice++;
			} else {
				album++;
			}
		}
		return new JSONObject().put("sysMsgs", sys).put("albumMsgs", album).put("albumNoticeMsgs", notice);
	}

	private Msg mine(Req req, User u) {
		Msg m = store.msgs.get(req.group(1));
		if (m == null || !m.toUserId.equals(u.userId)) {
			throw new Refusal(404, "消息不存在");
		}
		return m;
	}

	private Object remove(Req req) throws JSONException {
		User u = store.auth(req);
		store.msgs.remove(mine(req, u).id);
		return new JSONObject();
	}

	/**
	 * The form of the invitation link's page: who got the link names their account (mobile) and the
	 * member who handed out the code invites it (one open invitation per album and account).
	 */
	private Object inviteByLink(Req req) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(req.body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		Album a = null;
		for (Album x : store.albums.values()) {
			if (x.code != null && x.code.equals(form.get("key")) && x.codeExpire > store.now()) {
				a = x;
			}
		}
		User to = store.userByMobile(form.get("mobile"));
		if (a == null || to == null) {
			return SysApi.page("加入相册", a == null ? "<p>邀请已失效</p>" : "<p>该手机号尚未注册</p>");
		}
		if (a.members.containsKey(to.userId)) {
			return SysApi.page("加入相册", "<p>你已是相册成员</p>");
		}
		boolean open = false;
		for (Msg m : store.msgs.values()) {
			open |= m.type == 2 && m.invitation == 0 && m.toUserId.equals(to.userId) && a.id.equals(m.albumId);
		}
		if (!open) {
			String from = a.codeBy != null && a.members.containsKey(a.codeBy) ? a.codeBy : a.ownerId;
			store.message(to.userId, 2, from, "邀请你加入相册「" + a.name + "」").albumId = a.id;
		}
		return SysApi.page("加入相册", "<p>邀请已发到你的消息中，请在应用里同意</p>");
	}

	/** Accepts (joins the album) or refuses an invitation; each can be answered once. */
	private Object answer(Req req) throws JSONException {
		User u = store.auth(req);
		Msg m = mine(req, u);
		if (m.type != 2) {
			throw new Refusal(400, "这不是邀请消息");
		}
		if (m.invitation != 0) {
			throw new Refusal(409, "该邀请已处理");
		}
		boolean accept = req.json().optBoolean("accept", false);
		if (accept) {
			Album a = store.albums.get(m.albumId);
			if (a == null) {
				throw new Refusal(404, "相册不存在");
			}
			new AlbumApi(store).join(a, u);
		}
		m.invitation = accept ? 1 : 2;
		m.read = true;
		return msgJson(m);
	}
}
