/*
 * Decodes a local image file belonging to an album item, rotates it by the item's stored degree
 * and compresses it to a JPEG-style byte array, all off the UI thread. Decoding uses one of two
 * strategies: a fixed integer sample size (the ratio constructor) or sampling to a target width
 * (the other constructors, defaulting to screen width). Quality defaults to 80.
 */
package com.android.opo.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.android.opo.album.AlbumDoc;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class BitmapCompressTask extends AsyncTask<Void, Integer, byte[]> {
	private AlbumDoc child;
	private int quality;
	private String filePath;
	private int width;
	private int ratio;

	public BitmapCompressTask(AlbumDoc child) {
		// Scheme.FILE.crop removes the file URI prefix so BitmapFactory receives a plain
		// filesystem path.
		filePath = ImageDownloader.Scheme.FILE.crop(child.detailPic.url);
		this.child = child;
		this.width = AppInfoMgr.get().screenWidth;
		this.quality = 80;
	}

	public BitmapCompressTask(AlbumDoc child, int width) {
		this(child);
		this.width = width;
	}

	public BitmapCompressTask(AlbumDoc child, int width, int quality) {
		this(child, width);
		this.quality = quality;
	}

	public BitmapCompressTask(AlbumDoc child, double ratio) {
		this.child = child;
		this.filePath = ImageDownloader.Scheme.FILE.crop(child.detailPic.url);
		this.quality = 80;
		// Rounding up means the image is never sampled less than requested: 2.3 becomes a sample
		// size of 3.
		this.ratio = (int) Math.ceil(ratio);
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		Bitmap bitmap = null;
		// Zero here means a width-based constructor was used, because only the ratio constructor
		// sets this field.
		if (ratio != 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = ratio;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} else
			bitmap = OPOTools.decodeSampledBitmapFromResource(filePath, width, 0);
		if (child.degree != 0)
			bitmap = OPOTools.rotateBitmap(bitmap, child.degree);
		byte[] data = OPOTools.Bitmap2Bytes(bitmap, quality);
		// The compressed bytes stand on their own, so the bitmap's pixel memory can be released
		// before the result is handed back.
		bitmap.recycle();
		return data;
	}
}
