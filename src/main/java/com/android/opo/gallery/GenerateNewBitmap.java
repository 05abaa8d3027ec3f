/*
 * Scales every dimen by the photo's width over the screen width. It makes a white ARGB_8888 bitmap
 * one band taller than the photo, draws the photo at the top and writes one or two single-line,
 * end-ellipsized texts centred in the band's rows. src is only drawn from, never changed or
 * recycled.
 */
package com.android.opo.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.android.opo.R;
import com.android.opo.home.Address;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;

/**
 * Draws a photo's shooting time, address and description in a band under the photo. Used as an
 * image loader pre-processor and from a background task, so each call keeps its own paints.
 */
public class GenerateNewBitmap {
	private Context context;

	public GenerateNewBitmap(Context context) {
		// The application context is kept, so an instance does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns a new bitmap: src, then a band with "time  address" and the description. Sizes
	 * follow the dimens for a photo as wide as the screen and scale with the photo's width.
	 */
	public Bitmap generate(Bitmap src, Address addr, int picTime, String desc) {
		Resources res = context.getResources();
		int width = src.getWidth();
		int screenWidth = AppInfoMgr.get().screenWidth;
		// For example, a 540-pixel photo on a 1080-pixel screen gives 0.5, halving padding, band
		// and text sizes. A screen width of 0 keeps the scale at 1.
		float scale = screenWidth > 0 ? width / (float) screenWidth : 1f;

		float padding = res.getDimension(R.dimen.gallery_photo_padding) * scale;
		int bandHeight = (int) (res.getDimension(R.dimen.gallery_photo_bottom_height) * scale);
		TextPaint datePaint = newPaint(res.getDimension(R.dimen.gallery_date_size) * scale,
				res.getColor(R.color.text_one));
		TextPaint descPaint = newPaint(res.getDimension(R.dimen.gallery_desc_size) * scale,
				res.getColor(R.color.text_two));

		boolean hasDesc = !TextUtils.isEmpty(desc);
		if (!hasDesc) {
			// Without a description the band shrinks to 60%, for example from 50 to 30 pixels.
			bandHeight = (int) (bandHeight * 0.6f);
		}

		Bitmap result = Bitmap.createBitmap(width, src.getHeight() + bandHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(src, 0, 0, null);

		String time = OPOTools.convertTimeStamp2TimeStr(picTime, "yyyy.MM.dd HH:mm");
		String addrName = (addr == null || addr.name == null) ? "" : addr.name;
		// Trimmed, so any whitespace the template leaves around an empty addrName is dropped.
		String line1 = context.getString(R.string.time_addr_tpl, time, addrName).trim();
		float avail = width - padding * 2;
		float top = src.getHeight();
		// With a description, each line gets half the band; otherwise the date line is centred in
		// the whole band.
		if (hasDesc) {
			canvas.drawText(ellipsize(line1, datePaint, avail), padding,
					baseline(top, bandHeight / 2f, datePaint), datePaint);
			canvas.drawText(ellipsize(desc, descPaint, avail), padding,
					baseline(top + bandHeight / 2f, bandHeight / 2f, descPaint), descPaint);
		} else {
			canvas.drawText(ellipsize(line1, datePaint, avail), padding,
					baseline(top, bandHeight, datePaint), datePaint);
		}
		return result;
	}

	private TextPaint newPaint(float size, int color) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setColor(color);
		return paint;
	}

	/** Baseline that centres one line of text in the row from top with the given height. */
	private float baseline(float top, float height, Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so subtracting it moves from the top of the text box down to the
		// baseline. For example, top 1000, height 60, ascent -20 and descent 5 give 1000 + 17.5 +
		// 20 = 1037.5.
		return top + (height - (fm.descent - fm.ascent)) / 2f - fm.ascent;
	}

	private String ellipsize(String text, TextPaint paint, float avail) {
		// Newlines become spaces because drawText writes a single line. text must not be null,
		// which hasDesc ensures for desc.
		return TextUtils.ellipsize(text.replace('\n', ' '), paint, avail, TextUtils.TruncateAt.END).toString();
	}
}
