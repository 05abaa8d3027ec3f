// Stand-in for the app's photo server: registering uploads, photo lists by day and month, likes,
// comments, pinning, covers, edits and removal (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.Comment;
import com.android.opo.stubserver.Store.Doc;
import com.android.opo.stubserver.Store.Slot;
import com.android.opo.stubserver.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** /opoAPI/docs/{type}/{docId}/..., uploads into albums, and the day/month pages of an album. */
final class DocApi {
	private static final String DOC = "/opoAPI/docs/(\\d+)/([^/]+)";

	private final Store store;

	DocApi(Store store) {
		this.store = store;
	}

	void register(StandInServer s) {
		s.route("POST", "/opoAPI/albums/([^/]+)/docs/new", req -> newDocs(req, req.group(1)));
		s.route("POST", "/opoAPI/v2/albums/life", req -> newDocs(req, null));
		s.route("POST", "/opoAPI/albums/([^/]+)/docs/share", req -> share(req, req.group(1)));
		s.route("POST", "/opoAPI/v2/albums/life/share", req -> share(req, null));
		s.route("GET", "/opoAPI/v2/albums/life/day", req -> dayPage(req, null));
		s.route("GET", "/opoAPI/v2/albums/group/day", req -> dayPage(req, req.q("albumId")));
		s.route("GET", "/opoAPI/v2/albums/life/month", req -> monthPage(req, null));
		s.route("GET", "/opoAPI/v2/albums/group/month", req -> monthPage(req, req.q("albumId")));
		s.route("GET", DOC, this::details);
		s.route("DELETE", DOC, this::remove);
		s.route("POST", DOC + "/like", this::like);
		s.route("POST", DOC + "/report", this::report);
		s.route("POST", DOC + "/top", req -> top(req, 1));
		s.route("DELETE", DOC + "/top", req -> top(req, 0));
		s.route("POST", DOC + "/cover", this::setCover);
		s.route("POST", DOC + "/info", this::modify);
		s.route("POST", DOC + "/pic", this::editPic);
		s.route("GET", DOC + "/slide", this::slide);
		s.route("GET", DOC + "/comments", this::comments);
		s.route("POST", DOC + "/comments", this::comment);
		s.route("DELETE", DOC + "/comments/([^/]+)", this::deleteComment);
	}

	// ---- JSON of a doc ----

	JSONObject docJson(Doc d) throws JSONException {
		User owner = store.users.get(d.ownerId);
		JSONObject o = new JSONObject();
		o.put("docId", d.id);
		// 1 = a plain photo, 2 = a slide made of it on the web site (StandInServer.makeSlide)
		o.put("type", Integer.getInteger(StandInServer.SLIDE_KEY + d.id, 1));
		o.put("time", d.time);
		o.put("picTime", d.picTime);
		o.put("width", d.width);
		o.put("height", d.height);
		o.put("like", d.likes.size());
		o.put("comment", store.commentCount(d));
		o.put("desc", d.desc);
		o.put("title", d.title);
		JSONObject pic = store.picture(d.key, d.ownerId);
		if (pic != null) {
			o.put("downloadUrl", pic.getString("url"));
			o.put("detailPic", new JSONObject(pic.toString()));
			pic.put("topUrl", pic.getString("url"));
			o.put("pic", pic);
		}
		o.put("loc", new JSONObject().put("name", d.locName).put("lat", d.lat).put("lng", d.lng));
		o.put("userId", d.ownerId);
		o.put("username", owner == null ? "" : owner.name);
		JSONObject head = owner == null ? null : store.picture(owner.headKey, owner.userId);
		o.put("head", head == null ? JSONObject.NULL : head);
		o.put("top", d.top);
		return o;
	}

	/** The photos of an album (or a life album) in list order: pinned first, then newest first. */
	List<Doc> ordered(String albumId, String lifeOwnerId) {
		List<Doc> list = store.docsOf(albumId, lifeOwnerId);
		list.sort(Comparator.comparingInt((Doc d) -> -d.top).thenComparingInt(d -> d.top == 1 ? -d.topTime : 0)
				.thenComparingInt(d -> -d.time));
		return list;
	}

	/** The album (or life album) whose list a page request asks for; checks the user may see it. */
	private String[] listOwner(Req req, User u, String albumId) {
		if (albumId != null) {
			store.readableAlbum(albumId, u);
			return new String[] {albumId, null};
		}
		String other = req.header("userId");
		if (other == null || other.isEmpty() || other.equals(u.userId)) {
			return new String[] {null, u.userId};
		}
		User o = store.user(other);
		if (!o.lifePublic) {
			throw new Refusal(403, "该生活圈未公开");
		}
		return new String[] {null, o.userId};
	}

	// ---- day pages ----

	/**
	 * One page of photos. order "" = first load (from the top, or from doc nextId inclusive),
	 * "desc" = the photos below nextId, "asc" = the photos above nextId, nearest first.
	 * idS/idE are the cursors upward/downward ("" = nothing more that way; a firstPage 1 load
	 * from a doc always gives idS).
	 */
	private Object dayPage(Req req, String albumId) throws JSONException {
		User u = store.auth(req);
		String[] owner = listOwner(req, u, albumId);
		List<Doc> list = ordered(owner[0], owner[1]);
		int limit = Math.max(1, req.qInt("limit", 20));
		String order = req.q("order");
		String nextId = req.q("nextId");
		int time = req.qInt("time", 0);
		List<Doc> page = new ArrayList<Doc>();
		String idS = "";
		String idE = "";
		int timeS = -1;
		int timeE = -1;
		if ("asc".equals(order)) {
			int above = cursor(list, nextId, time, true);
			for (int j = above; j >= 0 && page.size() < limit; j--) {
				page.add(list.get(j));
			}
			if (above + 1 - page.size() > 0 && !page.isEmpty()) {
				Doc last = page.get(page.size() - 1);
				idE = last.id;
				timeE = last.time;
			}
			if (!page.isEmpty()) {
				idS = page.get(0).id;
				timeS = page.get(0).time;
			}
		} else {
			int start = 0;
			if ("desc".equals(order)) {
				start = cursor(list, nextId, time, false);
			} else if (!nextId.isEmpty()) {
				start = cursor(list, nextId, time, false);
				if (start > 0 && list.get(start - 1).id.equals(nextId)) {
					start--;
				}
			}
			for (int j = start; j < list.size() && page.size() < limit; j++) {
				page.add(list.get(j));
			}
			if ((start > 0 || req.qInt("firstPage", 0) == 1 && !nextId.isEmpty()) && start < list.size()) {
				idS = list.get(start).id;
				timeS = list.get(start).time;
			}
			int end = start + page.size();
			if (end < list.size() && !page.isEmpty()) {
				Doc last = page.get(page.size() - 1);
				idE = last.id;
				timeE = last.time;
			}
		}
		JSONObject out = albumHeader(owner[0], owner[1]);
		out.put("idS", idS);
		out.put("idE", idE);
		out.put("timeS", timeS);
		out.put("timeE", timeE);
		JSONArray arr = new JSONArray();
		for (Doc d : page) {
			arr.put(docJson(d));
		}
		out.put(albumId == null ? "lifeDocList" : "groupDocList", arr);
		return out;
	}

	/**
	 * Where paging from a cursor doc continues: upward, the index of the nearest doc above it
	 * (-1 = none); downward, the index of the first doc below it (size = none). A cursor doc that
	 * is gone is placed by its time (for "" loads the app sends the doc's time + 1).
	 */
	private static int cursor(List<Doc> list, String id, int time, boolean upward) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id.equals(id)) {
				return upward ? i - 1 : i + 1;
			}
		}
		if (time > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).top == 0 && list.get(i).time < time) {
					return upward ? i - 1 : i;
				}
			}
		}
		return upward ? -1 : list.size();
	}

	/** name, docNum, cover and versionName of the album a page belongs to. */
	private JSONObject albumHeader(String albumId, String lifeOwnerId) throws JSONException {
		JSONObject out = new JSONObject();
		if (albumId != null) {
			Album a = store.album(albumId);
			out.put("name", a.name);
			out.put("docNum", store.docsOf(albumId, null).size());
			JSONObject cover = albumCover(a);
			out.put("cover", cover == null ? JSONObject.NULL : cover);
			out.put("versionName", a.theme);
		} else {
			User o = store.user(lifeOwnerId);
			out.put("name", lifeName(o));
			out.put("docNum", store.docsOf(null, o.userId).size());
			JSONObject cover = lifeCover(o);
			out.put("cover", cover == null ? JSONObject.NULL : cover);
			out.put("versionName", o.lifeTheme);
		}
		return out;
	}

	static String lifeName(User u) {
		return !u.lifeName.isEmpty() ? u.lifeName : !u.name.isEmpty() ? u.name : "生活相册";
	}

	/** An album's cover: the picture set as cover, else its newest photo. */
	JSONObject albumCover(Album a) throws JSONException {
		JSONObject cover = store.picture(a.coverKey, a.ownerId);
		if (cover == null) {
			List<Doc> docs = ordered(a.id, null);
			if (!docs.isEmpty()) {
				cover = store.picture(docs.get(0).key, docs.get(0).ownerId);
			}
		}
		return cover;
	}

	JSONObject lifeCover(User u) throws JSONException {
		JSONObject cover = store.picture(u.lifeCoverKey, u.userId);
		if (cover == null) {
			List<Doc> docs = ordered(null, u.userId);
			if (!docs.isEmpty()) {
				cover = store.picture(docs.get(0).key, u.userId);
			}
		}
		return cover;
	}

	// ---- month pages ----

	private static int day(int time) {
		ZonedDateTime t = Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault());
		return t.getYear() * 10000 + t.getMonthValue() * 100 + t.getDayOfMonth();
	}

	/**
	 * The overview: one entry per day that has photos, newest first, each {pic, time, count, id}
	 * of that day's newest photo. dayFormat is a time cursor: "" order = from the newest day
	 * (0) or from the day of dayFormat down, "desc" = days older than the day of dayFormat,
	 * "asc" = days newer than it, oldest first. timeS/idS = the first entry's, timeE/idE = the
	 * last entry's; timeE is -1 when no more days remain that way.
	 */
	private Object monthPage(Req req, String albumId) throws JSONException {
		User u = store.auth(req);
		String[] owner = listOwner(req, u, albumId);
		List<Doc> list = store.docsOf(owner[0], owner[1]);
		list.sort(Comparator.comparingInt((Doc d) -> -d.time));
		Map<Integer, List<Doc>> days = new LinkedHashMap<Integer, List<Doc>>();
		for (Doc d : list) {
			days.computeIfAbsent(day(d.time), k -> new ArrayList<Doc>()).add(d);
		}
		List<Integer> keys = new ArrayList<Integer>(days.keySet());
		int limit = Math.max(1, req.qInt("limit", 30));
		int cursor = req.qInt("dayFormat", 0);
		int cursorDay = cursor > 0 ? day(cursor) : Integer.MAX_VALUE;
		String order = req.q("order");
		List<Integer> page = new ArrayList<Integer>();
		boolean more = false;
		if ("asc".equals(order)) {
			for (int i = keys.size() - 1; i >= 0; i--) {
				if (keys.get(i) > cursorDay) {
					if (page.size() == limit) {
						more = true;
						break;
					}
					page.add(keys.get(i));
				}
			}
		} else {
			for (int k : keys) {
				if ("desc".equals(order) ? k < cursorDay : k <= cursorDay) {
					if (page.size() == limit) {
						more = true;
						break;
					}
					page.add(k);
				}
			}
		}
		JSONArray arr = new JSONArray();
		for (int k : page) {
			List<Doc> docs = days.get(k);
			Doc newest = docs.get(0);
			JSONObject pic = store.picture(newest.key, newest.ownerId);
			arr.put(new JSONObject().put("pic", pic).put("time", newest.time).put("count", docs.size()).put("id", newest.id));
		}
		JSONObject out = new JSONObject();
		Doc first = page.isEmpty() ? null : days.get(page.get(0)).get(0);
		Doc last = page.isEmpty() ? null : days.get(page.get(page.size() - 1)).get(0);
		out.put("idS", first == null ? "" : first.id);
		out.put("timeS", first == null ? -1 : first.time);
		out.put("idE", last == null ? "" : last.id);
		out.put("timeE", more ? last.time : -1);
		out.put("monthDocList", arr);
		return out;
	}

	// ---- uploads ----

	/** The album a photo goes to must let this user upload. */
	private Album uploadTarget(String albumId, User u) {
		Album a = store.memberAlbum(albumId, u);
		if (a.upload == 0 && !a.ownerId.equals(u.userId)) {
			throw new Refusal(403, "管理员未允许成员上传照片");
		}
		return a;
	}

	/**
	 * Registers photos and hands out one upload slot each. The reply lists the slots from the last
	 * photo to the first (the app reads it backwards, pairing slot i with photo i).
	 */
	private Object newDocs(Req req, String albumId) throws JSONException {
		User u = store.auth(req);
		if (albumId != null) {
			uploadTarget(albumId, u);
		}
		JSONObject body = req.json();
		JSONArray pics = body.optJSONArray("pics");
		if (pics == null || pics.length() == 0) {
			throw new Refusal(400, "没有要上传的照片");
		}
		if (pics.length() > SysApi.UPLOAD_LIMIT) {
			throw new Refusal(400, "一次最多上传" + SysApi.UPLOAD_LIMIT + "张照片");
		}
		JSONArray out = new JSONArray();
		for (int i = pics.length() - 1; i >= 0; i--) {
			JSONObject p = pics.getJSONObject(i);
			Doc d = new Doc();
			d.id = store.newId("d");
			d.type = albumId == null ? Store.LIFE : Store.GROUP;
			d.albumId = albumId;
			d.ownerId = u.userId;
			d.picTime = p.optInt("time", 0);
			d.desc = body.optString("desc", "");
			JSONObject loc = p.optJSONObject("loc");
			if (loc != null) {
				d.locName = loc.optString("name", "");
				d.lat = loc.optDouble("lat", 0);
				d.lng = loc.optDouble("lng", 0);
			}
			store.docs.put(d.id, d);
			Slot slot = store.newSlot("doc", u, d.id, ".jpg");
			d.key = slot.key;
			out.put(new JSONObject().put("url", slot.key).put("uploadToken", store.uploadToken(slot)).put("docId", d.id));
		}
		// time is the upload time, given in the order the photos were listed.
		for (int i = out.length() - 1; i >= 0; i--) {
			store.docs.get(out.getJSONObject(i).getString("docId")).time = store.tick();
		}
		return out;
	}

	/** Copies photos the user can see into an album (or their life album); the file is shared. */
	private Object share(Req req, String albumId) throws JSONException {
		User u = store.auth(req);
		if (albumId != null) {
			uploadTarget(albumId, u);
		}
		JSONArray ids = req.json().optJSONArray("docIds");
		if (ids == null || ids.length() == 0) {
			throw new Refusal(400, "没有要分享的照片");
		}
		String desc = req.json().optString("desc", "");
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			Doc src = store.visibleDoc(ids.getString(i), u);
			Doc d = new Doc();
			d.id = store.newId("d");
			d.type = albumId == null ? Store.LIFE : Store.GROUP;
			d.albumId = albumId;
			d.ownerId = u.userId;
			d.time = store.tick();
			d.picTime = src.picTime;
			d.desc = desc.isEmpty() ? src.desc : desc;
			d.locName = src.locName;
			d.lat = src.lat;
			d.lng = src.lng;
			d.key = src.key;
			d.uploaded = src.uploaded;
			d.width = src.width;
			d.height = src.height;
			store.docs.put(d.id, d);
			out.put(d.id);
		}
		return new JSONObject().put("docIds", out);
	}

	// ---- one photo ----

	private Doc pathDoc(Req req, User u) {
		Doc d = store.visibleDoc(req.group(2), u);
		if (d.type != Integer.parseInt(req.group(1))) {
			throw new Refusal(404, "照片不存在");
		}
		return d;
	}

	private boolean isAdmin(Doc d, User u) {
		return d.albumId != null && store.album(d.albumId).ownerId.equals(u.userId);
	}

	private Object details(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		JSONObject out = docJson(d);
		out.put("hasLike", d.likes.contains(u.userId));
		out.put("hasFav", d.favs.contains(u.userId));
		return out;
	}

	private Object like(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (d.likes.add(u.userId) && !d.ownerId.equals(u.userId)) {
			Store.Msg m = store.message(d.ownerId, 3, u.userId, u.name + " 赞了你的照片");
			m.albumId = d.albumId;
			m.docId = d.id;
		}
		return new JSONObject().put("like", d.likes.size()).put("hasLike", true);
	}

	private Object report(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		d.reports.add(u.userId);
		return new JSONObject().put("reports", d.reports.size());
	}

	private Object remove(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (!d.ownerId.equals(u.userId) && !isAdmin(d, u)) {
			throw new Refusal(403, "只能删除自己上传的照片");
		}
		store.docs.remove(d.id);
		for (Iterator<Comment> it = store.comments.values().iterator(); it.hasNext();) {
			if (it.next().docId.equals(d.id)) {
				it.remove();
			}
		}
		return new JSONObject();
	}

	private Object top(Req req, int top) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (d.albumId == null ? !d.ownerId.equals(u.userId) : !isAdmin(d, u)) {
			throw new Refusal(403, "只有管理员可以置顶照片");
		}
		d.top = top;
		d.topTime = top == 1 ? store.tick() : 0;
		return new JSONObject().put("top", d.top);
	}

	/** Makes this photo the cover of its album (or of the owner's life album). */
	private Object setCover(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (d.albumId == null) {
			if (!d.ownerId.equals(u.userId)) {
				throw new Refusal(403, "只能设置自己的生活圈封面");
			}
			u.lifeCoverKey = d.key;
		} else {
			if (!isAdmin(d, u)) {
				throw new Refusal(403, "只有管理员可以设置封面");
			}
			store.album(d.albumId).coverKey = d.key;
		}
		JSONObject cover = store.picture(d.key, d.ownerId);
		return new JSONObject().put("cover", cover == null ? JSONObject.NULL : cover);
	}

	private Object modify(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (!d.ownerId.equals(u.userId)) {
			throw new Refusal(403, "只能修改自己上传的照片");
		}
		JSONObject body = req.json();
		d.title = body.optString("title", d.title);
		d.desc = body.optString("desc", d.desc);
		return docJson(d);
	}

	/** An upload slot for the edited picture of one's own photo (or, for an admin, of one in the album); the upload replaces the photo's file. */
	private Object editPic(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (!d.ownerId.equals(u.userId) && !isAdmin(d, u)) {
			throw new Refusal(403, "只能编辑自己上传的照片");
		}
		Slot slot = store.newSlot("edit", u, d.id, ".jpg");
		String url = Store.FILE_BASE + slot.key;
		JSONObject pic = new JSONObject().put("url", url).put("fileId", slot.key).put("topUrl", url);
		JSONObject out = new JSONObject();
		out.put("url", slot.key);
		out.put("uploadToken", store.uploadToken(slot));
		out.put("downloadUrl", url);
		out.put("pic", pic);
		out.put("detailPic", new JSONObject().put("url", url).put("fileId", slot.key));
		return out;
	}

	private Object slide(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		if (System.getProperty(StandInServer.SLIDE_KEY + d.id) == null) {
			throw new Refusal(400, "该照片不是幻灯片");
		}
		return new JSONObject().put("link", "http://site.example/opoweb/slide/index.html?doc=" + d.id);
	}

	// ---- comments ----

	/** Comments of a photo, newest first, older than time (0 = newest); timeE = -1 on the last page. */
	private Object comments(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		int time = req.qInt("time", 0);
		int limit = Math.max(1, req.qInt("limit", 20));
		List<Comment> all = new ArrayList<Comment>();
		for (Comment c : store.comments.values()) {
			if (c.docId.equals(d.id) && (time <= 0 || c.time < time)) {
				all.add(c);
			}
		}
		all.sort(Comparator.comparingInt((Comment c) -> -c.time));
		// Reading a photo's comments reads the activity messages about it.
		for (Store.Msg m : store.msgs.values()) {
			if (m.type == 3 && m.toUserId.equals(u.userId) && d.id.equals(m.docId)) {
				m.read = true;
			}
		}
		JSONArray arr = new JSONArray();
		for (int i = 0; i < all.size() && i < limit; i++) {
			arr.put(commentJson(all.get(i)));
		}
		JSONObject out = new JSONObject();
		out.put("timeE", all.size() > limit ? all.get(limit - 1).time : -1);
		out.put("comments", arr);
		out.put("curTime", store.now());
		JSONObject pic = docJson(d);
		pic.put("hasLike", d.likes.contains(u.userId));
		pic.put("hasFav", d.favs.contains(u.userId));
		out.put("pic", pic);
		return out;
	}

	private JSONObject commentJson(Comment c) throws JSONException {
		User from = store.users.get(c.userId);
		User to = c.toUserId == null ? null : store.users.get(c.toUserId);
		JSONObject o = new JSONObject();
		o.put("id", c.id);
		o.put("userId", c.userId);
		o.put("name", from == null ? "" : from.name);
		JSONObject head = from == null ? null : store.picture(from.headKey, from.userId);
		o.put("head", head == null ? JSONObject.NULL : head);
		o.put("content", c.content);
		o.put("toUserId", c.toUserId == null ? "" : c.toUserId);
		o.put("toName", to == null ? "" : to.name);
		o.put("type", c.type);
		o.put("time", c.time);
		return o;
	}

	/** A comment, or with toUserId a reply; the photo's owner (and the one replied to) get a message. */
	private Object comment(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		JSONObject body = req.json();
		String content = body.optString("content", "").trim();
		if (content.isEmpty()) {
			throw new Refusal(400, "评论内容不能为空");
		}
		Comment c = new Comment();
		c.id = store.newId("c");
		c.docId = d.id;
		c.userId = u.userId;
		String to = body.optString("toUserId", "");
		if (!to.isEmpty()) {
			store.user(to);
			c.toUserId = to;
			c.type = 1;
		}
		c.content = content;
		c.time = store.tick();
		store.comments.put(c.id, c);
		if (!d.ownerId.equals(u.userId)) {
			Store.Msg m = store.message(d.ownerId, 3, u.userId, u.name + " 评论了你的照片: " + content);
			m.albumId = d.albumId;
			m.docId = d.id;
		}
		if (c.toUserId != null && !c.toUserId.equals(u.userId) && !c.toUserId.equals(d.ownerId)) {
			Store.Msg m = store.message(c.toUserId, 3, u.userId, u.name + " 回复了你: " + content);
			m.albumId = d.albumId;
			m.docId = d.id;
		}
		return commentJson(c);
	}

	private Object deleteComment(Req req) throws JSONException {
		User u = store.auth(req);
		Doc d = pathDoc(req, u);
		Comment c = store.comments.get(req.group(3));
		if (c == null || !c.docId.equals(d.id)) {
			throw new Refusal(404, "评论不存在");
		}
		if (!c.userId.equals(u.userId) && !d.ownerId.equals(u.userId)) {
			throw new Refusal(403, "只能删除自己的评论");
		}
		store.comments.remove(c.id);
		return new JSONObject();
	}
}
