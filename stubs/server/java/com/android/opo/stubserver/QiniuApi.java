// Stand-in for the Qiniu cloud storage service: its zone query (uc.qbox.me), its upload host
// (upload.qiniup.com and the other up hosts), its upload log (uplog.qbox.me) and the download
// domain of the stored files (served here under /files/) (part of the test-only stand-in server).
package com.android.opo.stubserver;

import com.android.opo.stubserver.Store.Album;
import com.android.opo.stubserver.Store.Doc;
import com.android.opo.stubserver.Store.Slot;
import com.android.opo.stubserver.Store.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Qiniu's form upload: POST / multipart {token, key, file}; the file is then served at /files/KEY. */
final class QiniuApi {
	/** The upload host the zone query names (the SDK then posts to http://UP_HOST/). */
	static final String UP_HOST = "upload.qiniup.com";

	private final Store store;
	/** Blocks of resumable uploads (mkblk/bput), by ctx. */
	private final Map<String, ByteArrayOutputStream> blocks = new HashMap<String, ByteArrayOutputStream>();

	QiniuApi(Store store) {
		this.store = store;
	}

	void register(StandInServer s) {
		s.route("GET", "/v2/query", this::zone);
		s.route("POST", "/", this::formUpload);
		s.route("POST", "/mkblk/(\\d+)", this::mkblk);
		s.route("POST", "/bput/([^/]+)/(\\d+)", this::bput);
		s.route("POST", "/mkfile/(\\d+)(/.*)?", this::mkfile);
		s.route("POST", "/log/\\d+", req -> new JSONObject());
		s.route("GET", "/files/(.+)", this::download);
	}

	/** The zone of the bucket named in the query: its up hosts are this server. */
	private Object zone(Req req) throws JSONException {
		if (!Store.QINIU_AK.equals(req.q("ak")) || !Store.QINIU_BUCKET.equals(req.q("bucket"))) {
			return qiniuError(612, "no such bucket");
		}
		JSONObject up = new JSONObject();
		for (String kind : new String[] {"acc", "src", "old_acc", "old_src"}) {
			up.put(kind, new JSONObject().put("main", new JSONArray().put(UP_HOST)));
		}
		return new JSONObject().put("ttl", 86400).put("up", up);
	}

	private StandInServer.Reply qiniuReply(JSONObject body) {
		return StandInServer.Reply.json(body.toString()).header("X-Reqid", store.randomHex(8));
	}

	private StandInServer.Reply qiniuError(int status, String error) throws JSONException {
		byte[] b = new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8);
		return new StandInServer.Reply(status, "application/json", b).header("X-Reqid", store.randomHex(8));
	}

	private Object formUpload(Req req) throws Exception {
		Map<String, byte[]> parts = Multipart.parse(req);
		if (parts == null) {
			return qiniuError(400, "multipart body expected");
		}
		String token = text(parts.get("token"));
		String key = text(parts.get("key"));
		byte[] file = parts.get("file");
		return store(token, key, file);
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private Object store(String token, String key, byte[] file) throws Exception {
		Slot slot = store.slotOfToken(token);
		if (slot == null) {
			return qiniuError(401, "bad token");
		}
		if (key == null || !key.equals(slot.key)) {
			return qiniuError(403, "key doesn't match with scope");
		}
		if (file == null || file.length == 0) {
			return qiniuError(400, "file is empty");
		}
		if (store.files.containsKey(key)) {
			return qiniuError(614, "file exists");
		}
		store.files.put(key, file);
		complete(slot, file);
		return qiniuReply(new JSONObject().put("key", key).put("hash", hash(file)));
	}

	/** What an arrived file completes. */
	private void complete(Slot slot, byte[] file) {
		slot.used = true;
		User u = store.users.get(slot.userId);
		switch (slot.purpose) {
		case "doc":
		case "edit": {
			Doc d = store.docs.get(slot.refId);
			if (d != null) {
				d.key = slot.key;
				d.uploaded = true;
				int[] size = imageSize(file);
				d.width = size[0];
				d.height = size[1];
			}
			break;
		}
		case "head":
			if (u != null) {
				u.headKey = slot.key;
			}
			break;
		case "bg":
			if (u != null) {
				u.bgKey = slot.key;
			}
			break;
		case "lifeCover":
			if (u != null) {
				u.lifeCoverKey = slot.key;
			}
			break;
		case "cover": {
			Album a = store.albums.get(slot.refId);
			if (a != null) {
				a.coverKey = slot.key;
			}
			break;
		}
		default:
			break;
		}
	}

	static int[] imageSize(byte[] file) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
			if (img != null) {
				return new int[] {img.getWidth(), img.getHeight()};
			}
		} catch (Exception e) {
			// not an image the JDK reads: size unknown
		}
		return new int[] {0, 0};
	}

	private static String hash(byte[] file) throws Exception {
		// The hash here is the base64 of a plain SHA-1 of the bytes, unlike Qiniu, whose hash is
		// its etag: a leading marker byte before the SHA-1, which for files over 4 MB is taken
		// over the SHA-1s of the 4 MB blocks.
		return Store.b64(MessageDigest.getInstance("SHA-1").digest(file));
	}

	// Resumable upload (files above the SDK's put threshold): mkblk, bput, mkfile.

	private Object mkblk(Req req) throws Exception {
		// The block size in the path is never read here and the block is not checked against it,
		// unlike Qiniu, which takes that number as the size of the block being made.
		Slot slot = store.slotOfToken(upToken(req));
		if (slot == null) {
			return qiniuError(401, "bad token");
		}
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(req.body);
		String ctx = store.randomHex(12);
		blocks.put(ctx, block);
		return qiniuReply(blockReply(ctx, block.size(), req.body));
	}

	private Object bput(Req req) throws Exception {
		Slot slot = store.slotOfToken(upToken(req));
		ByteArrayOutputStream block = blocks.remove(req.group(1));
		if (slot == null || block == null) {
			return qiniuError(slot == null ? 401 : 701, slot == null ? "bad token" : "no such block");
		}
		if (Integer.parseInt(req.group(2)) != block.size()) {
			return qiniuError(701, "offset mismatch");
		}
		block.write(req.body);
		String ctx = store.randomHex(12);
		blocks.put(ctx, block);
		return qiniuReply(blockReply(ctx, block.size(), req.body));
	}

	private JSONObject blockReply(String ctx, int offset, byte[] chunk) throws Exception {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(chunk);
		return new JSONObject().put("ctx", ctx).put("checksum", hash(chunk)).put("crc32", crc.getValue())
				.put("offset", offset).put("host", "http://" + UP_HOST);
	}

	private Object mkfile(Req req) throws Exception {
		String token = upToken(req);
		String key = null;
		String rest = req.match.group(2);
		if (rest != null) {
			String[] seg = rest.split("/");
			for (int i = 1; i + 1 < seg.length; i += 2) {
				if ("key".equals(seg[i])) {
					key = new String(java.util.Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
				}
			}
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (String ctx : new String(req.body, StandardCharsets.UTF_8).split(",")) {
			ByteArrayOutputStream block = blocks.remove(ctx.trim());
			if (block == null) {
				return qiniuError(701, "no such block");
			}
			file.write(block.toByteArray());
		}
		if (file.size() != Long.parseLong(req.group(1))) {
			return qiniuError(400, "size mismatch");
		}
		return store(token, key, file.toByteArray());
	}

	private static String upToken(Req req) {
		String auth = req.header("Authorization");
		return auth != null && auth.startsWith("UpToken ") ? auth.substring(8).trim() : null;
	}

	private Object download(Req req) {
		String key = req.group(1);
		byte[] file = store.files.get(key);
		if (file == null) {
			throw new Refusal(404, "文件不存在");
		}
		String lower = key.toLowerCase();
		// The type is guessed from the key's ending, with image/jpeg for anything unknown, unlike
		// Qiniu, which keeps a MIME type for each stored file and serves that.
		String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".zip") ? "application/zip"
				: lower.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
		return new StandInServer.Reply(200, type, file);
	}
}
