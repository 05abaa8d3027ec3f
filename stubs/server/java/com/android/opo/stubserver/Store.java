// Stand-in for the app's back-end servers: their data, kept in memory (part of the test-only stand-in server).
package com.android.opo.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Everything the stand-in server knows, built only from the requests it has had. Handlers run one
 * at a time (the server locks the store around each request).
 */
final class Store {
	static final int LIFE = 1;
	static final int GROUP = 2;
	/** Host that serves uploaded files (the "download URL" of each upload slot). */
	static final String FILE_BASE = "http://api.example/files/";
	static final String QINIU_AK = "standin-ak";
	static final String QINIU_BUCKET = "opo";
	private static final byte[] QINIU_SK = "standin-sk".getBytes(StandardCharsets.UTF_8);

	final SecureRandom random = new SecureRandom();
	private int lastTime;
	private int seq;

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	final Map<String, Doc> docs = new LinkedHashMap<String, Doc>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	final Map<String, Msg> msgs = new LinkedHashMap<String, Msg>();
	final Map<String, Slot> slots = new HashMap<String, Slot>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The app release the version check offers (the latest published), or null before any. */
	JSONObject release;
	final Map<String, String[]> smsCodes = new HashMap<String, String[]>();
	final List<JSONObject> stats = new ArrayList<JSONObject>();
	final List<JSONObject> advices = new ArrayList<JSONObject>();

	static final class User {
		String userId;
		int incrId;
		String mobile = "";
		/** md5(password) in lower-case hex; null while no password is set. */
		String pwMd5;
		/** Salt handed out by /self/secret; login sends md5(pwMd5 + secret). */
		String secret;
		String name = "";
		int bDay;
		int sex;
		boolean lifePublic = true;
		/** 1 mobile, 2 WeChat. */
		int loginType = 1;
		String trdNickName = "";
		String openId;
		String pushToken = "";
		String headKey;
		String bgKey;
		String lifeName = "";
		String lifeDesc = "";
		String lifeTheme = "20000";
		String lifeCoverKey;
		/** Themes this user holds (versionName). */
		final List<String> themes = new ArrayList<String>();
	}

	static final class Session {
		String token;
		String refleshToken;
		String userId;
	}

	static final class Album {
		String id;
		String name = "";
		String desc = "";
		boolean isPublic;
		String ownerId;
		/** userId -> time joined, in joining order. */
		final Map<String, Integer> members = new LinkedHashMap<String, Integer>();
		String coverKey;
		String theme = "20000";
		String notice = "";
		String code;
		int codeExpire;
		/** The member who last fetched the code: the inviter its link names. */
		String codeBy;
		int created;
		/** 1 every member may upload. */
		int upload = 1;
	}

	static final class Doc {
		String id;
		int type;
		/** null for a life-album photo. */
		String albumId;
		String ownerId;
		int time;
		int picTime;
		String desc = "";
		String title = "";
		String locName = "";
		double lat;
		double lng;
		/** Key of the photo's file in the upload store. */
		String key;
		boolean uploaded;
		int width;
		int height;
		final Set<String> likes = new HashSet<String>();
		final Set<String> favs = new HashSet<String>();
		final Set<String> reports = new HashSet<String>();
		int top;
		int topTime;
	}

	static final class Comment {
		String id;
		String docId;
		String userId;
		String toUserId;
		String content;
		int time;
		/** 0 comment, 1 reply. */
		int type;
	}

	static final class Msg {
		String id;
		String toUserId;
		/** 1 system, 2 album invitation, 3 album activity (comment/like on my photo). */
		int type;
		int time;
		String content = "";
		String url = "";
		String fromUserId;
		String albumId;
		/** The photo an activity message (type 3) is about. */
		String docId;
		/** 0 open, 1 accepted, 2 refused. */
		int invitation;
		boolean read;
	}

	/** One upload slot handed out with a key, a Qiniu token and a download URL. */
	static final class Slot {
		String key;
		int deadline;
		/** What the upload completes: "doc", "head", "bg", "cover", "lifeCover", "edit". */
		String purpose;
		String userId;
		String refId;
		boolean used;
	}

	/** Server time in seconds, never behind the last given out. */
	int now() {
		// The clock is real seconds plus the offset that passDays accumulates, so passDays(2)
		// moves it forward by 172800 seconds; now() never goes below the last stamp that tick()
		// gave out.
		int real = (int) (System.currentTimeMillis() / 1000) + Integer.getInteger(StandInServer.CLOCK_KEY, 0);
		return Math.max(real, lastTime);
	}

	/** A new, strictly increasing time stamp (events of the same second stay ordered). */
	int tick() {
		lastTime = Math.max(now(), lastTime + 1);
		return lastTime;
	}

	String newId(String prefix) {
		seq++;
		return prefix + Integer.toString(seq, 36) + randomHex(3);
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- users and sessions ----

	User userByMobile(String mobile) {
		for (User u : users.values()) {
			if (mobile != null && !mobile.isEmpty() && mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	User userByOpenId(String openId) {
		for (User u : users.values()) {
			if (openId != null && openId.equals(u.openId)) {
				return u;
			}
		}
		return null;
	}

	User newUser() {
		User u = new User();
		u.incrId = users.size() + 1;
		u.userId = newId("u");
		u.secret = randomHex(8);
		users.put(u.userId, u);
		return u;
	}

	Session newSession(User u) {
		Session s = new Session();
		s.token = randomHex(16);
		s.refleshToken = randomHex(16);
		s.userId = u.userId;
		sessions.put(s.token, s);
		return s;
	}

	/** The user of the request's token header; refuses with 401 when there is none. */
	User auth(Req req) {
		return authToken(req.header("token"));
	}

	User authToken(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || !users.containsKey(s.userId)) {
			throw new Refusal(401, "登录已失效，请重新登录");
		}
		return users.get(s.userId);
	}

	User user(String userId) {
		User u = userId == null ? null : users.get(userId);
		if (u == null) {
			throw new Refusal(404, "用户不存在");
		}
		return u;
	}

	// ---- SMS codes ----

	String sendSms(String mobile, int type) {
		// No SMS leaves the JVM: the six-digit code (nextInt 4217 gives "004217") is kept in
		// smsCodes, copied to a system property for lastSmsCode, and printed to stdout.
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, new String[] {code, String.valueOf(type)});
		System.setProperty(StandInServer.SMS_KEY + mobile, code);
		System.out.println("[stand-in server] SMS to " + mobile + ": 验证码 " + code);
		return code;
	}

	/** Checks and uses up the SMS code sent to mobile for the given purpose. */
	void useSms(String mobile, String code, int type) {
		String[] c = smsCodes.get(mobile);
		// A code is accepted only for the mobile and purpose type it was sent for, after trimming;
		// a match removes it, so each code works once, and a new send replaces the previous code.
		if (c == null || code == null || !c[0].equals(code.trim()) || Integer.parseInt(c[1]) != type) {
			throw new Refusal(400, "验证码错误");
		}
		smsCodes.remove(mobile);
	}

	// ---- pictures and upload slots ----

	/** A picture object as the app's Picture reads it; null when there is no file. */
	JSONObject picture(String key, String userId) throws JSONException {
		if (key == null || !files.containsKey(key)) {
			return null;
		}
		JSONObject p = new JSONObject();
		p.put("userId", userId == null ? "" : userId);
		p.put("fileId", key);
		p.put("url", FILE_BASE + key);
		int dot = key.lastIndexOf('.');
		p.put("fileExt", dot < 0 ? "" : key.substring(dot));
		return p;
	}

	/** Hands out a new upload slot; the upload of its key then completes the purpose. */
	Slot newSlot(String purpose, User owner, String refId, String ext) {
		Slot s = new Slot();
		// Keys take the form purpose/userId/f plus seq in base 36 plus six hex chars, then the
		// extension, such as "head/u1a1b2c3/f2d4e5f6.jpg"; the slot lasts 3600 seconds on the
		// server clock.
		s.key = purpose + "/" + owner.userId + "/" + newId("f") + ext;
		s.deadline = now() + 3600;
		s.purpose = purpose;
		s.userId = owner.userId;
		s.refId = refId;
		slots.put(s.key, s);
		return s;
	}

	/** The Qiniu upload token of a slot: AK:sign:base64(putPolicy), as the Qiniu SDK parses it. */
	String uploadToken(Slot s) {
		try {
			JSONObject policy = new JSONObject();
			policy.put("scope", QINIU_BUCKET + ":" + s.key);
			policy.put("deadline", s.deadline);
			String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
			return QINIU_AK + ":" + sign(encoded) + ":" + encoded;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The slot a token grants, or null when the token is not one of ours or has expired. */
	Slot slotOfToken(String token) {
		if (token == null) {
			return null;
		}
		String[] parts = token.split(":");
		if (parts.length != 3 || !QINIU_AK.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
			return null;
		}
		try {
			JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
			String scope = policy.getString("scope");
			if (policy.getInt("deadline") < now() || !scope.startsWith(QINIU_BUCKET + ":")) {
				return null;
			}
			return slots.get(scope.substring(QINIU_BUCKET.length() + 1));
		} catch (Exception e) {
			return null;
		}
	}

	static String b64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(QINIU_SK, "HmacSHA1"));
			return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- albums and docs ----

	Album album(String id) {
		Album a = id == null ? null : albums.get(id);
		if (a == null) {
			throw new Refusal(404, "相册不存在");
		}
		return a;
	}

	Album memberAlbum(String id, User u) {
		Album a = album(id);
		if (!a.members.containsKey(u.userId)) {
			throw new Refusal(403, "你不是该相册的成员");
		}
		return a;
	}

	/** An album the user may look at: a member, or anyone when it is public. */
	Album readableAlbum(String id, User u) {
		Album a = album(id);
		if (!a.isPublic && !a.members.containsKey(u.userId)) {
			throw new Refusal(403, "你不是该相册的成员");
		}
		return a;
	}

	Doc doc(String id) {
		Doc d = id == null ? null : docs.get(id);
		if (d == null) {
			throw new Refusal(404, "照片不存在");
		}
		return d;
	}

	/** A doc the user may see: own life photo, a public life photo, or a photo of one of their albums. */
	Doc visibleDoc(String id, User u) {
		Doc d = doc(id);
		if (d.albumId != null) {
			readableAlbum(d.albumId, u);
		} else if (!d.ownerId.equals(u.userId) && !user(d.ownerId).lifePublic) {
			throw new Refusal(403, "该生活圈未公开");
		}
		return d;
	}

	/** Photos whose file has arrived, of one album (albumId) or one user's life album (albumId null). */
	List<Doc> docsOf(String albumId, String lifeOwnerId) {
		List<Doc> out = new ArrayList<Doc>();
		for (Doc d : docs.values()) {
			if (!d.uploaded) {
				continue;
			}
			if (albumId != null ? albumId.equals(d.albumId) : d.albumId == null && d.ownerId.equals(lifeOwnerId)) {
				out.add(d);
			}
		}
		return out;
	}

	int commentCount(Doc d) {
		int n = 0;
		for (Comment c : comments.values()) {
			if (c.docId.equals(d.id)) {
				n++;
			}
		}
		return n;
	}

	/** A message to a user. */
	Msg message(String toUserId, int type, String fromUserId, String content) {
		Msg m = new Msg();
		m.id = newId("m");
		m.toUserId = toUserId;
		m.type = type;
		m.fromUserId = fromUserId;
		m.content = content;
		m.time = tick();
		msgs.put(m.id, m);
		return m;
	}
}
