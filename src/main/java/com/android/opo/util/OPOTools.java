/*
 * Static helpers with no instances. They cover preference access, UTF-8 JSON caches of OPONode on
 * disk through FileMgr, helpers for timestamps in seconds, the camera intent, bitmap decode,
 * rotate, scale and compress, phone-number checks, and hex digests. tempImageList is the one piece
 * of shared mutable state.
 */
package com.android.opo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.android.opo.OPONode;
import com.android.opo.album.AlbumDoc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 工具类：偏好设置、磁盘缓存、时间、图片、摘要。
 */
public final class OPOTools {
	private static final String TAG = OPOTools.class.getSimpleName();
	// 拍照的请求码
	public static final int REQUEST_CODE_CAPTURE = 120;
	/**
	 * Matches "1" followed by exactly ten digits. "12345678901" passes, but a leading "+" or any
	 * spaces fail.
	 */
	private static final Pattern PHONE_NUM = Pattern.compile("^1\\d{10}$");

	// 选图界面之间传递的图片列表
	public static List<AlbumDoc> tempImageList;

	private OPOTools() {
	}

	public static SharedPreferences getSharePreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context, String name) {
		// Changes take effect only after the caller commits or applies the editor.
		return getSharePreferences(context, name).edit();
	}

	/**
	 * Never null: on a missing or bad file the fresh (or partly set) node is returned.
	 */
	public static <T extends OPONode> T readOPONodeFromDiskCache(String path, Class<T> clazz) {
		T node;
		try {
			// Needs an accessible no-arg constructor. Failing that throws an unchecked exception
			// rather than returning null.
			node = clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getName() + " needs a public no-arg constructor", e);
		}
		// A missing path or a directory gives null data, and the fresh node is returned.
		byte[] data = new File(path).isFile() ? FileMgr.readFile(path) : null;
		if (data != null && data.length > 0) {
			try {
				// set may fill some fields before it throws, which is how a partly set node is
				// returned.
				node.set(new JSONObject(new String(data, "UTF-8")));
			} catch (JSONException e) {
				Log.e(TAG, "读取缓存失败: " + path, e);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "读取缓存失败: " + path, e);
			}
		}
		return node;
	}

	public static void writeOPONodeToDiskCache(String path, OPONode node) {
		try {
			// A toJSON failure is logged and nothing is written.
			writeCache(path, node.toJSON().toString());
		} catch (JSONException e) {
			Log.e(TAG, "写缓存失败: " + path, e);
		}
	}

	/**
	 * The argument order is list then path, the reverse of writeOPONodeToDiskCache. One failing
	 * node aborts the whole write.
	 */
	public static void writeOPONodeList2DiskCache(List<? extends OPONode> list, String path) {
		try {
			JSONArray array = new JSONArray();
			for (OPONode node : list) {
				array.put(node.toJSON());
			}
			writeCache(path, array.toString());
		} catch (JSONException e) {
			Log.e(TAG, "写缓存失败: " + path, e);
		}
	}

	private static void writeCache(String path, String text) {
		try {
			// Missing parent directories are created before the write.
			File parent = new File(path).getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileMgr.writeFile(path, text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "写缓存失败: " + path, e);
		}
	}

	public static int getCurrYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * @return {year, month (0-based), day} of a time stamp in seconds
	 */
	public static int[] getDate(int seconds) {
		Calendar cal = Calendar.getInstance();
		// The 1000L keeps the multiply in long. For example, 1,700,000,000 × 1000 would overflow
		// int.
		cal.setTimeInMillis(seconds * 1000L);
		// Uses the default time zone, and the month is 0-based, so January is 0.
		return new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)};
	}

	public static String convertTimeStamp2TimeStr(int seconds, String pattern) {
		// A new formatter is built per call with the default locale and time zone. For example,
		// pattern "yyyy-MM-dd".
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	/**
	 * 拍照，照片存到 path，结果回到 onActivityResult 的请求码 120。
	 */
	public static void pickFromCapture(Activity act, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		// The camera app can write to path only if its directory exists.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		act.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
	}

	/**
	 * @return the Exif rotation of a picture: 0, 90, 180 or 270 (0 on error)
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as ORIENTATION_NORMAL, and mirrored orientations also fall to 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Rotates clockwise; the bitmap comes back unchanged for degree <= 0.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree <= 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// createBitmap may return the source itself, which is why the recycle is guarded.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			// The input is recycled, so callers must use only the returned bitmap.
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * Decodes a file sampled down to about reqWidth x reqHeight; reqHeight 0 = by width only.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (reqWidth > 0) {
			// Doubles while both halved sides still reach the request. For example, 4000×3000 at
			// width 1000 goes to 2 (2000) and then to 4 (1000), and stops before 8 (500), decoding
			// about 1000×750. A width of 0 or less decodes at full size.
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		// Stretches to exactly width×height without keeping the aspect ratio. The source is not
		// recycled.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Always JPEG, so transparency is lost. Quality runs from 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static boolean isPhoneNum(String mobile) {
		return mobile != null && PHONE_NUM.matcher(mobile).matches();
	}

	/**
	 * @return lowercase hex MD5 of the UTF-8 bytes
	 */
	public static String digestMD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking gives two hex digits per byte, so the result is always 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reversible obfuscation: each char XOR key (low 16 bits), written as 4 lowercase hex digits.
	 */
	public static String digestXOR(String text, int key) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// Only the low 16 bits of the key matter. For example, 'a' (0x61) with key 1 gives
			// "0060". Applying the same key again to the decoded chars restores the text.
			sb.append(String.format("%04x", (text.charAt(i) ^ key) & 0xffff));
		}
		return sb.toString();
	}
}
