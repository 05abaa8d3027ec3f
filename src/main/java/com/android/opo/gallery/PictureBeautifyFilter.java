/*
 * Every filter is a ColorMatrix that is applied live, as a view colour filter, to the preview and
 * the thumbnails, and is drawn into pixels only when getResult runs. refresh puts act.bitmap into
 * the preview and a scaled-down copy into each thumbnail. select stores the chosen index in
 * currPos. getResult draws act.bitmap through FILTERS[currPos] into a new bitmap that replaces
 * act.bitmap.
 */
package com.android.opo.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.opo.R;

/**
 * Filter page of the beautify screen: a preview and a row of filter thumbnails. A filter is a
 * colour matrix; position 0 is the original picture.
 */
public class PictureBeautifyFilter implements View.OnClickListener {
  /** 原图, 黑白, 怀旧, 冷色, 暖色, 鲜艳 */
  private static final ColorMatrix[] FILTERS = {
    null,
    saturation(0f),
    new ColorMatrix(new float[] {
      0.393f, 0.769f, 0.189f, 0, 0,
      0.349f, 0.686f, 0.168f, 0, 0,
      0.272f, 0.534f, 0.131f, 0, 0,
      0, 0, 0, 1, 0}),
    scale(0.9f, 1.0f, 1.2f),
    scale(1.2f, 1.05f, 0.85f),
    saturation(1.6f)
  };

  private PictureBeautifyActivity act;
  private View view;
  private ImageView preview;
  private LinearLayout menu;
  /**
   * One thumbnail per filter, aligned by index with FILTERS, so tag i always means FILTERS[i].
   */
  private ImageView[] thumbs = new ImageView[FILTERS.length];
  private int currPos = 0;

  public PictureBeautifyFilter(PictureBeautifyActivity act) {
    this.act = act;
    view = LayoutInflater.from(act).inflate(R.layout.picture_beautify_filter, null);
    preview = (ImageView)view.findViewById(R.id.gpuimage);
    menu = (LinearLayout)view.findViewById(R.id.bottom_menu_parent);
    int size = act.getResources().getDimensionPixelSize(R.dimen.sspb_pic_h);
    for (int i = 0; i < FILTERS.length; i++) {
      View item = LayoutInflater.from(act).inflate(R.layout.picture_beautify_filter_item, menu, false);
      thumbs[i] = (ImageView)item.findViewById(R.id.item_pic);
      thumbs[i].setTag(i);
      thumbs[i].setOnClickListener(this);
      // Each thumbnail keeps its filter as a view colour filter, so refresh only has to swap the
      // bitmap underneath it.
      if (FILTERS[i] != null) thumbs[i].setColorFilter(new ColorMatrixColorFilter(FILTERS[i]));
      menu.addView(item, new LinearLayout.LayoutParams(size, size));
    }
    // Starts on the original, which clears any colour filter on the preview.
    select(0);
  }

  public View getView() {
    return view;
  }

  /**
   * Shows act.bitmap in the preview and, small, in every filter thumbnail.
   */
  public void refresh() {
    Bitmap src = act.bitmap;
    if (src == null) return;
    preview.setImageBitmap(src);
    int size = act.getResources().getDimensionPixelSize(R.dimen.sspb_pic_h);
    // The scale fits the shorter side to the thumbnail size: for a 4000x3000 picture and a 150px
    // size, scale is 150/3000 = 0.05 and the copy is 200x150. The max(1, ...) guards keep a zero
    // side from dividing by zero or from giving a 0-pixel dimension.
    float scale = size / (float)Math.max(1, Math.min(src.getWidth(), src.getHeight()));
    Bitmap small = scale < 1f
        ? Bitmap.createScaledBitmap(src, Math.max(1, (int)(src.getWidth() * scale)), Math.max(1, (int)(src.getHeight() * scale)), true)
        : src;
    for (ImageView thumb : thumbs) {
      // All thumbnails share one bitmap; each looks different only because of its own colour
      // filter.
      thumb.setImageBitmap(small);
    }
  }

  public int getCurrPos() {
    return currPos;
  }

  /**
   * Replaces act.bitmap with the picture in the chosen filter. Runs off the main thread, after the
   * crop result.
   */
  public void getResult() {
    ColorMatrix matrix = FILTERS[currPos];
    Bitmap src = act.bitmap;
    // Position 0 has a null matrix, so choosing the original leaves act.bitmap untouched.
    if (matrix == null || src == null) return;
    // The result is a new ARGB_8888 bitmap of the same size. Drawing through the Paint applies the
    // matrix to every pixel and leaves src as it was.
    Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    new Canvas(result).drawBitmap(src, 0, 0, paint);
    act.bitmap = result;
  }

  @Override public void onClick(View v) {
    select((Integer)v.getTag());
  }

  private void select(int pos) {
    currPos = pos;
    for (int i = 0; i < thumbs.length; i++) {
      thumbs[i].setSelected(i == pos);
    }
    if (FILTERS[pos] == null) {
      preview.clearColorFilter();
    } else {
      preview.setColorFilter(new ColorMatrixColorFilter(FILTERS[pos]));
    }
  }

  private static ColorMatrix saturation(float s) {
    ColorMatrix m = new ColorMatrix();
    // A saturation of 0 gives greyscale, and 1.6 makes the colours stronger.
    m.setSaturation(s);
    return m;
  }

  private static ColorMatrix scale(float r, float g, float b) {
    ColorMatrix m = new ColorMatrix();
    // An alpha scale of 1 keeps transparency. For the cold filter, red drops to 0.9 and blue rises
    // to 1.2, and each channel result is clamped to 255.
    m.setScale(r, g, b, 1f);
    return m;
  }
}
