// Stand-in for the app's theme store: the theme catalogue, the user's themes, theme packages
// (zip) and previews, and applying a theme to an album (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * /opoAPI/themes..., /opoAPI/self/themes..., album themes. The catalogue is the server's own
 * offer; each theme's package (VERSION/config.json + its pictures, as AlbumTheme reads it) and
 * previews are drawn from its colours when the server starts.
 */
final class ThemeApi {
	static final String DEFAULT = "20000";
	private static final int PAGE = 3;
	/** versionName -> {name, title bar colour, bottom bar colour, text colour, description}. */
	private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();

	static {
		CATALOGUE.put(DEFAULT, new String[] {"默认", "#3A8EE6", "#F4F4F4", "#333333", "简洁的默认主题"});
		CATALOGUE.put("20001", new String[] {"森林", "#2E7D32", "#E8F5E9", "#1B5E20", "清新的绿色主题"});
		CATALOGUE.put("20002", new String[] {"晚霞", "#E65100", "#FFF3E0", "#BF360C", "温暖的橙色主题"});
		CATALOGUE.put("20003", new String[] {"夜空", "#283593", "#E8EAF6", "#1A237E", "深蓝的夜色主题"});
	}

	private final Store store;

	ThemeApi(Store store) {
		this.store = store;
		for (String v : CATALOGUE.keySet()) {
			store.files.put(zipKey(v), themeZip(v));
			for (int i = 0; i < 3; i++) {
				store.files.put(thumbKey(v, i), png(color(CATALOGUE.get(v)[i == 2 ? 2 : 1]), 270, 480, i));
			}
		}
	}

	void register(StandInServer s) {
		s.route("GET", "/opoAPI/themes", this::list);
		s.route("GET", "/opoAPI/themes/([^/]+)", this::details);
		s.route("GET", "/opoAPI/self/themes", this::mine);
		s.route("POST", "/opoAPI/self/themes/([^/]+)", req -> hold(req, true));
		s.route("DELETE", "/opoAPI/self/themes/([^/]+)", req -> hold(req, false));
		s.route("POST", "/opoAPI/v2/albums/life/theme", this::useForLife);
		s.route("POST", "/opoAPI/albums/([^/]+)/theme", this::useForAlbum);
	}

	private static String zipKey(String v) {
		return "theme/" + v + ".zip";
	}

	private static String thumbKey(String v, int i) {
		return "theme/" + v + "/thumb" + i + ".png";
	}

	/** A theme as setting.Theme reads it. */
	static JSONObject themeJson(String v) throws JSONException {
		String[] t = CATALOGUE.get(v);
		if (t == null) {
			v = DEFAULT;
			t = CATALOGUE.get(DEFAULT);
		}
		JSONObject o = new JSONObject();
		o.put("versionName", v);
		o.put("name", t[0]);
		o.put("desc", t[4]);
		o.put("url", Store.FILE_BASE + zipKey(v));
		o.put("thumbs", new JSONObject().put("url", Store.FILE_BASE + thumbKey(v, 0)).put("fileId", thumbKey(v, 0)));
		o.put("useless", 0);
		return o;
	}

	private Object page(List<String> versions, String nextId, User used) throws JSONException {
		int start = nextId.isEmpty() ? 0 : versions.indexOf(nextId) + 1;
		JSONArray arr = new JSONArray();
		int i = Math.max(start, 0);
		for (; i < versions.size() && arr.length() < PAGE; i++) {
			JSONObject t = themeJson(versions.get(i));
			byte[] zip = store.files.get(zipKey(versions.get(i)));
			t.put("size", String.format("%.2f", zip.length / 1048576.0));
			if (used != null) {
				t.put("isUsed", usedBy(used).contains(versions.get(i)) ? 1 : 0);
			}
			arr.put(t);
		}
		String next = i < versions.size() ? versions.get(i - 1) : "";
		return new JSONObject().put("themes", arr).put("nextId", next);
	}

	private Object list(Req req) throws JSONException {
		store.auth(req);
		return page(new ArrayList<String>(CATALOGUE.keySet()), req.q("nextId"), null);
	}

	/** My themes: the default one, then those I took, newest first. */
	private Object mine(Req req) throws JSONException {
		User u = store.auth(req);
		List<String> v = new ArrayList<String>();
		v.add(DEFAULT);
		for (int i = u.themes.size() - 1; i >= 0; i--) {
			if (!DEFAULT.equals(u.themes.get(i))) {
				v.add(u.themes.get(i));
			}
		}
		return page(v, req.q("nextId"), u);
	}

	/** The themes the user's life album and own albums use. */
	private List<String> usedBy(User u) {
		List<String> v = new ArrayList<String>();
		v.add(u.lifeTheme);
		for (Album a : store.albums.values()) {
			if (a.ownerId.equals(u.userId)) {
				v.add(a.theme);
			}
		}
		return v;
	}

	private Object details(Req req) throws JSONException {
		store.auth(req);
		String v = known(req.group(1));
		JSONArray thumbs = new JSONArray();
		for (int i = 0; i < 3; i++) {
			thumbs.put(new JSONObject().put("url", Store.FILE_BASE + thumbKey(v, i)).put("fileId", thumbKey(v, i)));
		}
		return themeJson(v).put("thumbs", thumbs);
	}

	private static String known(String v) {
		if (!CATALOGUE.containsKey(v)) {
			throw new Refusal(404, "主题不存在");
		}
		return v;
	}

	/** POST records a theme as mine (after download); DELETE drops it, and albums using it go back to the default. */
	private Object hold(Req req, boolean add) throws JSONException {
		User u = store.auth(req);
		String v = known(req.group(1));
		if (!add && DEFAULT.equals(v)) {
			throw new Refusal(403, "默认主题不能移除");
		}
		u.themes.remove(v);
		if (add) {
			u.themes.add(v);
		} else {
			if (v.equals(u.lifeTheme)) {
				u.lifeTheme = DEFAULT;
			}
			for (Album a : store.albums.values()) {
				if (a.ownerId.equals(u.userId) && v.equals(a.theme)) {
					a.theme = DEFAULT;
				}
			}
		}
		return new JSONObject();
	}

	private String usable(Req req, User u) throws JSONException {
		String v = req.json().optString("versionName", "");
		known(v);
		if (!DEFAULT.equals(v) && !u.themes.contains(v)) {
			u.themes.add(v);
		}
		return v;
	}

	private Object useForLife(Req req) throws JSONException {
		User u = store.auth(req);
		u.lifeTheme = usable(req, u);
		return new JSONObject().put("versionName", u.lifeTheme);
	}

	private Object useForAlbum(Req req) throws JSONException {
		User u = store.auth(req);
		Album a = store.memberAlbum(req.group(1), u);
		if (!a.ownerId.equals(u.userId)) {
			throw new Refusal(403, "只有管理员可以更换相册主题");
		}
		a.theme = usable(req, u);
		return new JSONObject().put("versionName", a.theme);
	}

	// ---- theme packages ----

	private static Color color(String hex) {
		return Color.decode(hex);
	}

	/** A picture of one colour with a lighter band (variant i moves the band). */
	static byte[] png(Color c, int w, int h, int variant) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillRect(0, h * variant / 4, w, h / 4);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** VERSION/config.json (the keys AlbumTheme and GroupAlbumTheme read) and the pictures it names. */
	private static byte[] themeZip(String v) {
		String[] t = CATALOGUE.get(v);
		Color bar = color(t[1]);
		Color bottom = color(t[2]);
		Color text = color(t[3]);
		try {
			JSONObject conf = new JSONObject();
			conf.put("versionName", v);
			conf.put("name", t[0]);
			conf.put("desc", t[4]);
			conf.put("bg", "bg.png");
			conf.put("cover_bg", "cover_bg.png");
			conf.put("top_ic", "top_ic.png");
			conf.put("back_ic", "back_ic.png");
			conf.put("setting_ic", "setting_ic.png");
			conf.put("notice_ic", "notice_ic.png");
			conf.put("title_bar_color", t[1]);
			conf.put("bottom_bar_color", t[2]);
			JSONArray menus = new JSONArray();
			String[][] items = {{"上传照片", "menu_upload.png"}, {"拍照", "menu_camera.png"}, {"邀请成员", "menu_member.png"}};
			for (String[] item : items) {
				menus.put(new JSONObject().put("text", item[0]).put("ic", item[1]).put("text_color", t[3]));
			}
			conf.put("menus", menus);
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			entries.put("config.json", conf.toString().getBytes(StandardCharsets.UTF_8));
			entries.put("bg.png", png(bottom, 540, 960, 0));
			entries.put("cover_bg.png", png(bar, 540, 342, 3));
			for (String ic : new String[] {"top_ic.png", "back_ic.png", "setting_ic.png", "notice_ic.png"}) {
				entries.put(ic, png(Color.WHITE, 48, 48, 2));
			}
			for (String[] item : items) {
				entries.put(item[1], png(text, 48, 48, 1));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry(v + "/"));
				zip.closeEntry();
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					zip.putNextEntry(new ZipEntry(v + "/" + e.getKey()));
					zip.write(e.getValue());
					zip.closeEntry();
				}
			}
			return out.toByteArray();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
