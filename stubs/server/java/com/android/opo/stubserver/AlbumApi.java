// Stand-in for the app's album server: group albums (create, list, join by code, members, admin,
// notice, settings, cover) and the user's life album settings (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.Doc;
import com.android.opo.stubserver.Store.Msg;
import com.android.opo.stubserver.Store.Slot;
import com.android.opo.stubserver.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** /opoAPI/albums..., /opoAPI/v2/albums/group/..., /opoAPI/v2/albums/life/... */
final class AlbumApi {
	/** How long an invitation code is valid, in seconds. */
	static final int CODE_LIFETIME = 7 * 24 * 3600;
	private static final String GROUP = "/opoAPI/v2/albums/group/";
	private static final String LIFE = "/opoAPI/v2/albums/life/";

	private final Store store;
	private final DocApi docs;

	AlbumApi(Store store) {
		this.store = store;
		this.docs = new DocApi(store);
	}

	void register(StandInServer s) {
		s.route("POST", "/opoAPI/albums", this::create);
		s.route("GET", "/opoAPI/v2/albums/home", this::home);
		s.route("GET", "/opoAPI/albums/simple", this::simple);
		s.route("GET", "/opoAPI/v2/albums/find", this::find);
		s.route("GET", "/opoAPI/albums/([^/]+)/cover", this::coverDetail);
		s.route("POST", "/opoAPI/albums/([^/]+)/cover", this::coverSlot);
		s.route("POST", GROUP + "join", this::join);
		s.route("GET", GROUP + "code", req -> code(req, false));
		s.route("POST", GROUP + "code", req -> code(req, true));
		s.route("GET", GROUP + "notice", this::notice);
		s.route("POST", GROUP + "notice", this::setNotice);
		s.route("GET", GROUP + "setting", this::setting);
		s.route("POST", GROUP + "info", this::setInfo);
		s.route("POST", GROUP + "upload", this::allowUpload);
		s.route("POST", GROUP + "admin", this::changeAdmin);
		s.route("POST", GROUP + "exit", this::exit);
		s.route("POST", GROUP + "expel", this::expel);
		s.route("GET", GROUP + "member", this::members);
		s.route("GET", LIFE + "setting", this::lifeSetting);
		s.route("POST", LIFE + "state", this::lifeState);
		s.route("POST", LIFE + "name", this::lifeName);
		s.route("POST", LIFE + "desc", this::lifeDesc);
		s.route("POST", LIFE + "cover", this::lifeCoverSlot);
		s.route("GET", LIFE + "cover", this::lifeCoverDetail);
	}

	// ---- JSON ----

	/** When the album last changed: its newest photo, or its creation. */
	private int activity(Album a) {
		int t = a.created;
		for (Doc d : store.docsOf(a.id, null)) {
			t = Math.max(t, d.time);
		}
		return t;
	}

	/** A group album as Album.setHomeJSON / GroupAlbum read it, for user u. */
	JSONObject albumJson(Album a, User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("albumId", a.id);
		o.put("albumName", a.name);
		o.put("name", a.name);
		o.put("desc", a.desc);
		o.put("docNum", store.docsOf(a.id, null).size());
		o.put("versionName", a.theme);
		JSONObject cover = docs.albumCover(a);
		o.put("cover", cover == null ? JSONObject.NULL : cover);
		o.put("albumType", Store.GROUP);
		o.put("isPublic", a.isPublic ? 1 : 0);
		o.put("annoucement", a.notice);
		o.put("userNum", a.members.size());
		o.put("userType", u == null || !a.members.containsKey(u.userId) ? -1 : a.ownerId.equals(u.userId) ? 1 : 0);
		o.put("upload", a.upload);
		o.put("time", activity(a));
		return o;
	}

	private JSONObject memberJson(Album a, String userId) throws JSONException {
		User m = store.user(userId);
		JSONObject o = new JSONObject();
		o.put("incrId", m.incrId);
		o.put("userId", m.userId);
		JSONObject head = store.picture(m.headKey, m.userId);
		o.put("head", head == null ? JSONObject.NULL : head);
		o.put("name", m.name);
		o.put("sex", m.sex);
		o.put("userType", a != null && a.ownerId.equals(userId) ? 1 : 0);
		return o;
	}

	private static String need(JSONObject body, String key) {
		String v = body.optString(key, "").trim();
		if (v.isEmpty()) {
			throw new Refusal(400, "缺少参数: " + key);
		}
		return v;
	}

	private Album adminAlbum(String albumId, User u) {
		Album a = store.memberAlbum(albumId, u);
		if (!a.ownerId.equals(u.userId)) {
			throw new Refusal(403, "只有管理员可以这样做");
		}
		return a;
	}

	// ---- group albums ----

	private Object create(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		String name = need(body, "name");
		Album a = new Album();
		a.id = store.newId("a");
		a.name = name;
		a.desc = body.optString("desc", "");
		a.isPublic = body.optBoolean("isPublic", false);
		a.ownerId = u.userId;
		a.created = store.tick();
		a.members.put(u.userId, a.created);
		store.albums.put(a.id, a);
		return new JSONObject().put("id", a.id).put("albumId", a.id);
	}

	/** My group albums, most recently active first, older than time (0 = from the newest). */
	private Object home(Req req) throws JSONException {
		User u = store.auth(req);
		int time = req.qInt("time", 0);
		int limit = Math.max(1, req.qInt("limit", 20));
		List<Album> mine = new ArrayList<Album>();
		for (Album a : store.albums.values()) {
			if (a.members.containsKey(u.userId) && (time <= 0 || activity(a) < time)) {
				mine.add(a);
			}
		}
		mine.sort(Comparator.comparingInt(a -> -activity(a)));
		JSONArray arr = new JSONArray();
		if (time <= 0) {
			arr.put(lifeJson(u));
		}
		for (int i = 0; i < mine.size() && i < limit; i++) {
			// No notice here: the album screen fetches it and pops it up when it is new.
			JSONObject a = albumJson(mine.get(i), u);
			a.remove("annoucement");
			arr.put(a);
		}
		JSONObject out = new JSONObject();
		out.put("timeE", mine.size() > limit ? activity(mine.get(limit - 1)) : -1);
		out.put("albums", arr);
		return out;
	}

	/** The user's life album as a list entry: albumType 1, albumId "" (the app's id for it). */
	private JSONObject lifeJson(User u) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("albumId", "");
		o.put("albumName", DocApi.lifeName(u));
		o.put("name", DocApi.lifeName(u));
		o.put("desc", u.lifeDesc);
		o.put("docNum", store.docsOf(null, u.userId).size());
		o.put("versionName", u.lifeTheme);
		JSONObject cover = docs.lifeCover(u);
		o.put("cover", cover == null ? JSONObject.NULL : cover);
		o.put("albumType", Store.LIFE);
		o.put("state", u.lifePublic ? 1 : 0);
		return o;
	}

	private static JSONObject orEmpty(JSONObject picture) throws JSONException {
		return picture != null ? picture : new JSONObject().put("url", "").put("fileId", "");
	}

	/**
	 * Albums the user may upload into, newest activity first, older than time: the life album
	 * (albumId "") on the first page, then group albums; albumId names one to leave out.
	 */
	private Object simple(Req req) throws JSONException {
		User u = store.auth(req);
		int time = req.qInt("time", 0);
		String except = req.q("albumId");
		List<Album> list = new ArrayList<Album>();
		for (Album a : store.albums.values()) {
			if (a.members.containsKey(u.userId) && !a.id.equals(except) && (a.upload == 1 || a.ownerId.equals(u.userId))
					&& (time <= 0 || activity(a) < time)) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparingInt(a -> -activity(a)));
		int limit = 20;
		JSONArray arr = new JSONArray();
		if (time <= 0) {
			arr.put(new JSONObject().put("albumId", "").put("albumName", DocApi.lifeName(u)).put("desc", u.lifeDesc)
					.put("cover", orEmpty(docs.lifeCover(u))));
		}
		for (int i = 0; i < list.size() && i < limit; i++) {
			Album a = list.get(i);
			arr.put(new JSONObject().put("albumId", a.id).put("albumName", a.name).put("desc", a.desc)
					.put("cover", orEmpty(docs.albumCover(a))));
		}
		return new JSONObject().put("time", list.size() > limit ? activity(list.get(limit - 1)) : -1).put("albums", arr);
	}

	/** Public albums to discover: public group albums and other users' public life albums with photos. */
	private Object find(Req req) throws JSONException {
		User u = store.auth(req);
		int time = req.qInt("time", 0);
		int limit = Math.max(1, req.qInt("limit", 20));
		List<Object[]> found = new ArrayList<Object[]>();
		for (Album a : store.albums.values()) {
			int t = activity(a);
			if (a.isPublic && !a.members.containsKey(u.userId) && (time <= 0 || t < time)) {
				found.add(new Object[] {t, albumJson(a, u)});
			}
		}
		for (User o : store.users.values()) {
			List<Doc> life = store.docsOf(null, o.userId);
			if (o == u || !o.lifePublic || life.isEmpty()) {
				continue;
			}
			int t = 0;
			for (Doc d : life) {
				t = Math.max(t, d.time);
			}
			if (time <= 0 || t < time) {
				JSONObject j = new JSONObject();
				j.put("albumType", Store.LIFE);
				j.put("albumId", o.userId);
				j.put("name", DocApi.lifeName(o));
				j.put("albumName", DocApi.lifeName(o));
				j.put("versionName", o.lifeTheme);
				j.put("desc", o.lifeDesc);
				j.put("docNum", life.size());
				JSONObject cover = docs.lifeCover(o);
				j.put("cover", cover == null ? JSONObject.NULL : cover);
				j.put("owner", memberJson(null, o.userId));
				j.put("time", t);
				found.add(new Object[] {t, j});
			}
		}
		found.sort(Comparator.comparingInt(x -> -(Integer) x[0]));
		JSONArray arr = new JSONArray();
		for (int i = 0; i < found.size() && i < limit; i++) {
			arr.put(found.get(i)[1]);
		}
		return new JSONObject().put("timeE", found.size() > limit ? (Integer) found.get(limit - 1)[0] : -1).put("albums", arr);
	}

	private Object coverDetail(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = store.memberAlbum(req.group(1), u);
		JSONObject cover = docs.albumCover(a);
		return new JSONObject().put("cover", cover == null ? JSONObject.NULL : cover);
	}

	/** An upload slot for a local picture as the album cover (admin only). */
	private Object coverSlot(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = adminAlbum(req.group(1), u);
		return slotJson(store.newSlot("cover", u, a.id, ".jpg"));
	}

	private JSONObject slotJson(Slot slot) throws JSONException {
		return new JSONObject().put("url", slot.key).put("uploadToken", store.uploadToken(slot))
				.put("downloadUrl", Store.FILE_BASE + slot.key);
	}

	/** The album's invitation code; reset (or an expired code) makes a new one. */
	private Object code(Req req, boolean reset) throws JSONException {
		User u = store.auth(req);
		String albumId = req.q("albumId");
		if (albumId.isEmpty()) {
			albumId = req.json().optString("albumId", "");
		}
		Album a = store.memberAlbum(albumId, u);
		if (reset && !a.ownerId.equals(u.userId)) {
			throw new Refusal(403, "只有管理员可以重置邀请码");
		}
		if (reset || a.code == null || a.codeExpire <= store.now()) {
			String code;
			do {
				code = String.format("%06d", store.random.nextInt(1000000));
			} while (codeOwner(code) != null);
			a.code = code;
			a.codeExpire = store.now() + CODE_LIFETIME;
		}
		a.codeBy = u.userId;
		JSONObject out = new JSONObject();
		out.put("code", a.code);
		out.put("link", "http://site.example/opoweb/invitation/index.html?key=" + a.code);
		out.put("expire", a.codeExpire - store.now());
		return out;
	}

	private Album codeOwner(String code) {
		for (Album a : store.albums.values()) {
			if (code.equals(a.code) && a.codeExpire > store.now()) {
				return a;
			}
		}
		return null;
	}

	/** Joins the album whose valid invitation code this is. */
	private Object join(Req req) throws JSONException {
		User u = store.auth(req);
		String code = need(req.json(), "code");
		Album a = codeOwner(code);
		if (a == null) {
			throw new Refusal(404, "邀请码无效或已过期");
		}
		join(a, u);
		return new JSONObject().put("albumId", a.id).put("albumName", a.name);
	}

	/** Adds u to a; the other members hear of it. */
	void join(Album a, User u) {
		if (a.members.containsKey(u.userId)) {
			return;
		}
		a.members.put(u.userId, store.tick());
		for (String m : a.members.keySet()) {
			if (!m.equals(u.userId)) {
				Msg msg = store.message(m, 4, u.userId, u.name + " 加入了相册「" + a.name + "」");
				msg.albumId = a.id;
			}
		}
	}

	private Object notice(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = store.readableAlbum(req.q("albumId"), u);
		// Reading the notice reads the album's notice messages.
		for (Msg m : store.msgs.values()) {
			if (m.type == 4 && m.toUserId.equals(u.userId) && a.id.equals(m.albumId)) {
				m.read = true;
			}
		}
		return new JSONObject().put("notice", a.notice);
	}

	private Object setNotice(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		Album a = adminAlbum(need(body, "albumId"), u);
		a.notice = body.optString("notice", "").trim();
		if (!a.notice.isEmpty()) {
			for (String m : a.members.keySet()) {
				if (!m.equals(u.userId)) {
					store.message(m, 4, u.userId, "相册「" + a.name + "」的公告: " + a.notice).albumId = a.id;
				}
			}
		}
		return new JSONObject().put("notice", a.notice);
	}

	private Object setting(Req req) throws JSONException {
		User u = store.auth(req);
		return albumJson(store.memberAlbum(req.q("albumId"), u), u);
	}

	private Object setInfo(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		Album a = adminAlbum(need(body, "albumId"), u);
		a.name = need(body, "name");
		a.desc = body.optString("desc", a.desc);
		return albumJson(a, u);
	}

	private Object allowUpload(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		Album a = adminAlbum(need(body, "albumId"), u);
		a.upload = body.optInt("upload", a.upload) == 0 ? 0 : 1;
		return new JSONObject().put("upload", a.upload);
	}

	private Object changeAdmin(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		Album a = adminAlbum(need(body, "albumId"), u);
		String to = need(body, "userId");
		if (!a.members.containsKey(to)) {
			throw new Refusal(404, "该用户不是相册成员");
		}
		a.ownerId = to;
		store.message(to, 4, u.userId, "你成为了相册「" + a.name + "」的管理员").albumId = a.id;
		return new JSONObject();
	}

	/** Leaves the album; the admin may leave only as the last member, which deletes the album. */
	private Object exit(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = store.memberAlbum(need(req.json(), "albumId"), u);
		if (a.ownerId.equals(u.userId) && a.members.size() > 1) {
			throw new Refusal(403, "请先把管理员转让给其他成员");
		}
		a.members.remove(u.userId);
		if (a.members.isEmpty()) {
			store.albums.remove(a.id);
			store.docs.values().removeIf(d -> a.id.equals(d.albumId));
		}
		return new JSONObject();
	}

	private Object expel(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		Album a = adminAlbum(need(body, "albumId"), u);
		String who = need(body, "userId");
		if (who.equals(u.userId) || a.members.remove(who) == null) {
			throw new Refusal(400, "不能移除该成员");
		}
		store.message(who, 4, u.userId, "你已被移出相册「" + a.name + "」").albumId = a.id;
		return new JSONObject();
	}

	private Object members(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = store.memberAlbum(req.q("albumId"), u);
		JSONArray arr = new JSONArray();
		arr.put(memberJson(a, a.ownerId));
		for (String m : a.members.keySet()) {
			if (!m.equals(a.ownerId)) {
				arr.put(memberJson(a, m));
			}
		}
		return arr;
	}

	// ---- the life album ----

	private Object lifeSetting(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject out = new JSONObject();
		JSONObject cover = docs.lifeCover(u);
		out.put("cover", cover == null ? JSONObject.NULL : cover);
		out.put("docNum", store.docsOf(null, u.userId).size());
		out.put("name", DocApi.lifeName(u));
		out.put("desc", u.lifeDesc);
		out.put("state", u.lifePublic ? 1 : 0);
		out.put("theme", ThemeApi.themeJson(u.lifeTheme));
		return out;
	}

	private Object lifeState(Req req) throws JSONException {
		User u = store.auth(req);
		u.lifePublic = req.json().optInt("state", u.lifePublic ? 1 : 0) == 1;
		return new JSONObject().put("state", u.lifePublic ? 1 : 0);
	}

	private Object lifeName(Req req) throws JSONException {
		User u = store.auth(req);
		u.lifeName = need(req.json(), "name");
		return new JSONObject().put("name", u.lifeName);
	}

	private Object lifeDesc(Req req) throws JSONException {
		User u = store.auth(req);
		u.lifeDesc = req.json().optString("desc", "").trim();
		return new JSONObject().put("desc", u.lifeDesc);
	}

	private Object lifeCoverDetail(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject cover = docs.lifeCover(u);
		return new JSONObject().put("cover", cover == null ? JSONObject.NULL : cover);
	}

	private Object lifeCoverSlot(Req req) throws JSONException {
		User u = store.auth(req);
		return slotJson(store.newSlot("lifeCover", u, null, ".jpg"));
	}
}
