// Stand-in for the app's account server (sign-in, register, SMS codes, profile, tokens, WeChat login)
// (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.Session;
import com.android.opo.stubserver.Store.Slot;
import com.android.opo.stubserver.Store.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/** /opoAPI/self/...: the signed-in user's account. */
final class SelfApi {
	private final Store store;

	SelfApi(Store store) {
		this.store = store;
	}

	void register(StandInServer s) {
		s.route("GET", "/opoAPI/self/secret", this::secret);
		s.route("POST", "/opoAPI/self/login", this::login);
		s.route("POST", "/opoAPI/self/code", this::code);
		s.route("POST", "/opoAPI/self/register", this::register);
		s.route("POST", "/opoAPI/self/password", this::findPassword);
		s.route("POST", "/opoAPI/self/password/modify", this::modifyPassword);
		s.route("POST", "/opoAPI/self/mobile", this::bindMobile);
		s.route("GET", "/opoAPI/self", this::info);
		s.route("POST", "/opoAPI/self/info", this::editInfo);
		s.route("POST", "/opoAPI/self/push", this::push);
		s.route("POST", "/opoAPI/self/token", this::refreshToken);
		s.route("POST", "/opoAPI/self/logout", this::logout);
		s.route("POST", "/opoAPI/self/wechat/login", this::wechatLogin);
		s.route("GET", "/standin/wechat/(.+)", this::wechatAvatar);
		s.route("POST", "/opoAPI/self/head", req -> slot(req, "head"));
		s.route("POST", "/opoAPI/self/bg", req -> slot(req, "bg"));
	}

	private static String need(JSONObject body, String key) {
		String v = body.optString(key, "").trim();
		if (v.isEmpty()) {
			throw new Refusal(400, "缺少参数: " + key);
		}
		return v;
	}

	private static void checkMobile(String mobile) {
		if (!mobile.matches("1\\d{10}")) {
			throw new Refusal(400, "手机号格式不正确");
		}
	}

	private static void checkPassword(String pw) {
		if (pw.length() < 6) {
			throw new Refusal(400, "密码至少6位");
		}
	}

	private JSONObject sessionJson(User u, Session s) throws JSONException {
		JSONObject out = new JSONObject();
		out.put("userId", u.userId);
		out.put("token", s.token);
		out.put("refleshToken", s.refleshToken);
		return out;
	}

	private Object secret(Req req) throws JSONException {
		User u = store.userByMobile(req.q("mobile"));
		if (u == null || u.pwMd5 == null) {
			throw new Refusal(404, "用户不存在");
		}
		return new JSONObject().put("secret", u.secret);
	}

	private Object login(Req req) throws JSONException {
		JSONObject body = req.json();
		String mobile = need(body, "mobile");
		User u = store.userByMobile(mobile);
		if (u == null || u.pwMd5 == null) {
			throw new Refusal(404, "用户不存在");
		}
		if (!Store.md5(u.pwMd5 + u.secret).equals(body.optString("pw"))) {
			throw new Refusal(401, "密码错误");
		}
		u.pushToken = body.optString("pushToken", u.pushToken);
		return sessionJson(u, store.newSession(u));
	}

	/** Sends an SMS code: type 0 register and 2 bind (mobile must be new), 1 password reset (must exist). */
	private Object code(Req req) throws JSONException {
		JSONObject body = req.json();
		String mobile = need(body, "mobile");
		checkMobile(mobile);
		int type = body.optInt("type", 0);
		User u = store.userByMobile(mobile);
		if (type == 1 && u == null) {
			throw new Refusal(404, "该手机号未注册");
		}
		if (type != 1 && u != null) {
			throw new Refusal(409, "该手机号已注册");
		}
		store.sendSms(mobile, type);
		return new JSONObject();
	}

	private Object register(Req req) throws JSONException {
		JSONObject body = req.json();
		String mobile = need(body, "mobile");
		String pw = need(body, "pw");
		checkMobile(mobile);
		checkPassword(pw);
		if (store.userByMobile(mobile) != null) {
			throw new Refusal(409, "该手机号已注册");
		}
		store.useSms(mobile, body.optString("code"), 0);
		User u = store.newUser();
		u.mobile = mobile;
		u.pwMd5 = Store.md5(pw);
		u.loginType = 1;
		u.pushToken = body.optString("pushToken", "");
		welcome(u);
		JSONObject out = sessionJson(u, store.newSession(u));
		out.put("name", u.name);
		out.put("bDay", u.bDay);
		out.put("sex", u.sex);
		return out;
	}

	/** The system message a new account gets, linking the user agreement. */
	private void welcome(User u) {
		store.message(u.userId, 1, null, "欢迎加入！请阅读用户协议。").url = "http://web-server.example/opoweb/xieyi/index.html";
	}

	private Object findPassword(Req req) throws JSONException {
		JSONObject body = req.json();
		String mobile = need(body, "mobile");
		String pw = need(body, "pw");
		checkPassword(pw);
		User u = store.userByMobile(mobile);
		if (u == null) {
			throw new Refusal(404, "该手机号未注册");
		}
		store.useSms(mobile, body.optString("code"), 1);
		u.pwMd5 = Store.md5(pw);
		return sessionJson(u, store.newSession(u));
	}

	private Object modifyPassword(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		String pw = need(body, "pw");
		checkPassword(pw);
		if (u.pwMd5 != null && !u.pwMd5.equals(Store.md5(body.optString("oldPw", "")))) {
			throw new Refusal(400, "原密码错误");
		}
		u.pwMd5 = Store.md5(pw);
		return new JSONObject();
	}

	private Object bindMobile(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		String mobile = need(body, "mobile");
		checkMobile(mobile);
		if (store.userByMobile(mobile) != null) {
			throw new Refusal(409, "该手机号已注册");
		}
		store.useSms(mobile, body.optString("code"), 2);
		u.mobile = mobile;
		return new JSONObject();
	}

	/** The profile as UInfo.set reads it. */
	private Object info(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject out = new JSONObject();
		out.put("userId", u.userId);
		out.put("incrId", String.valueOf(u.incrId));
		out.put("name", u.name);
		out.put("bDay", u.bDay);
		out.put("sex", u.sex);
		out.put("mobile", u.mobile);
		out.put("loginType", u.loginType);
		out.put("trdNickName", u.trdNickName);
		out.put("pwdInit", u.pwMd5 != null);
		JSONObject head = store.picture(u.headKey, u.userId);
		out.put("head", head == null ? JSONObject.NULL : head);
		JSONObject bg = store.picture(u.bgKey, u.userId);
		out.put("bg", bg == null ? JSONObject.NULL : bg);
		out.put("docNum", store.docsOf(null, u.userId).size());
		out.put("friends", friends(u));
		out.put("lifePublic", u.lifePublic);
		return out;
	}

	/** Users who share a group album with u. */
	private int friends(User u) {
		Set<String> ids = new HashSet<String>();
		for (Album a : store.albums.values()) {
			if (a.members.containsKey(u.userId)) {
				ids.addAll(a.members.keySet());
			}
		}
		ids.remove(u.userId);
		return ids.size();
	}

	private Object editInfo(Req req) throws JSONException {
		User u = store.auth(req);
		JSONObject body = req.json();
		if (body.has("name")) {
			String name = body.optString("name", "").trim();
			if (name.isEmpty()) {
				throw new Refusal(400, "昵称不能为空");
			}
			u.name = name;
		}
		if (body.has("bDay")) {
			u.bDay = body.optInt("bDay", u.bDay);
		}
		if (body.has("sex")) {
			u.sex = body.optInt("sex", u.sex);
		}
		if (body.has("lifePublic")) {
			u.lifePublic = body.optBoolean("lifePublic", u.lifePublic);
		}
		return new JSONObject();
	}

	private Object push(Req req) throws JSONException {
		User u = store.auth(req);
		u.pushToken = req.json().optString("pushToken", "");
		return new JSONObject();
	}

	/** Checks the token pair and keeps it valid (the app keeps using its tokens). */
	private Object refreshToken(Req req) throws JSONException {
		JSONObject body = req.json();
		Session s = store.sessions.get(body.optString("token"));
		if (s == null || !s.refleshToken.equals(body.optString("refleshToken"))) {
			throw new Refusal(401, "登录已失效，请重新登录");
		}
		return new JSONObject().put("token", s.token).put("refleshToken", s.refleshToken);
	}

	private Object logout(Req req) throws JSONException {
		store.auth(req);
		store.sessions.remove(req.header("token"));
		return new JSONObject();
	}

	/** WeChat sign-in: finds or makes the user of this openid; a new user also gets an avatar slot. */
	private Object wechatLogin(Req req) throws JSONException {
		JSONObject body = req.json();
		String openId = need(body, "openid");
		// The access token only has to be non-empty. Nothing checks it against WeChat, so any
		// openid with any token signs in as, or creates, that openid's user.
		need(body, "accessToken");
		User u = store.userByOpenId(openId);
		boolean newUser = u == null;
		if (newUser) {
			u = store.newUser();
			u.openId = openId;
			u.loginType = 2;
			u.mobile = "";
			// the WeChat nickname, which the service gives the server for the access token
			u.trdNickName = "微信用户" + u.incrId;
			u.name = u.trdNickName;
			welcome(u);
		}
		u.pushToken = body.optString("pushToken", u.pushToken);
		Session s = store.newSession(u);
		Slot slot = store.newSlot("head", u, null, ".jpg");
		JSONObject out = sessionJson(u, s);
		out.put("newUser", newUser);
		out.put("url", slot.key);
		out.put("uploadToken", store.uploadToken(slot));
		out.put("downloadUrl", Store.FILE_BASE + slot.key);
		return out;
	}

	/** A WeChat account's avatar (the ShareSDK stand-in's icon URL): a JPEG in a colour of its path. */
	private Object wechatAvatar(Req req) throws java.io.IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			img.setRGB(i % 64, i / 64, req.path.hashCode() & 0xffffff);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return new StandInServer.Reply(200, "image/jpeg", out.toByteArray());
	}

	/** An upload slot for the avatar ("head") or the profile background ("bg"). */
	private Object slot(Req req, String purpose) throws JSONException {
		User u = store.auth(req);
		Slot slot = store.newSlot(purpose, u, null, ".jpg");
		JSONObject out = new JSONObject();
		out.put("url", slot.key);
		out.put("uploadToken", store.uploadToken(slot));
		out.put("downloadUrl", Store.FILE_BASE + slot.key);
		return out;
	}
}
