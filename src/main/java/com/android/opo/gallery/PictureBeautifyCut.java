/*
 * Crop page built around a CropImageView. refresh takes act.bitmap as the working picture, the
 * rotate button swaps the working picture for a turned copy, and the ratio buttons set the frame's
 * shape. getResult writes the framed part back into act.bitmap, which is the picture this page
 * shares with the filter page.
 */
package com.android.opo.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.opo.R;
import com.android.opo.ui.widget.CropImageView;

/**
 * Crop page of the beautify screen: a crop frame with a fixed or free ratio, and a rotate button
 * that turns the picture by 90 degrees.
 */
public class PictureBeautifyCut implements View.OnClickListener {
  /** Ratio buttons in menu order; {0, 0} is the free frame. The last button rotates. */
  private static final int[][] RATIOS = {{0, 0}, {1, 1}, {3, 4}, {4, 3}, {9, 16}, {16, 9}};
  /**
   * BTN_RES has one entry more than RATIOS. Index i below RATIOS.length selects RATIOS[i], and the
   * extra last index is the rotate button.
   */
  private static final int[] BTN_RES = {
    R.drawable.cut_ratio_free_btn_selector,
    R.drawable.cut_ratio_1_1_btn_selector,
    R.drawable.cut_ratio_3_4_btn_selector,
    R.drawable.cut_ratio_4_3_btn_selector,
    R.drawable.cut_ratio_9_16_btn_selector,
    R.drawable.cut_ratio_16_9_btn_selector,
    R.drawable.pic_rotate_btn_selector
  };

  private PictureBeautifyActivity act;
  private View view;
  private CropImageView cropImageView;
  private ImageView[] btns = new ImageView[BTN_RES.length];
  /**
   * Index into RATIOS of the frame currently selected.
   */
  private int ratioPos = 0;
  /** act.bitmap turned by the rotate button; the crop is taken from it. */
  private Bitmap workBitmap;

  public PictureBeautifyCut(PictureBeautifyActivity act) {
    this.act = act;
    view = LayoutInflater.from(act).inflate(R.layout.picture_beautify_cut, null);
    cropImageView = (CropImageView)view.findViewById(R.id.crop_image_view);
    cropImageView.setInitialFrameScale(1.0f);
    LinearLayout menu = (LinearLayout)view.findViewById(R.id.bottom_menu_parent);
    int size = act.getResources().getDimensionPixelSize(R.dimen.pic_beautify_cut_menu_size);
    for (int i = 0; i < BTN_RES.length; i++) {
      View item = LayoutInflater.from(act).inflate(R.layout.picture_beautify_cut_item, menu, false);
      btns[i] = (ImageView)item.findViewById(R.id.item_ic);
      btns[i].setImageResource(BTN_RES[i]);
      // The tag holds the button's index, which onClick reads back to tell the rotate button from
      // a ratio button.
      btns[i].setTag(i);
      btns[i].setOnClickListener(this);
      // Zero width with weight 1 shares the row equally among all seven buttons.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
      menu.addView(item, lp);
    }
    // Marks the free button as selected and sets a free frame before any picture is shown.
    selectRatio(0);
  }

  public View getView() {
    return view;
  }

  /**
   * Shows act.bitmap in the crop view.
   */
  public void refresh() {
    // Starting again from act.bitmap drops any rotation made since the last refresh.
    workBitmap = act.bitmap;
    setRedraw(true);
  }

  /**
   * true gives the crop view the working picture again, which lays the frame out anew; false
   * keeps the frame the user has set, as when only the page changes.
   */
  public void setRedraw(boolean redraw) {
    if (redraw && workBitmap != null) {
      cropImageView.setImageBitmap(workBitmap);
    }
  }

  /**
   * Replaces act.bitmap with the framed part of the (rotated) picture. Runs off the main thread.
   */
  public void getResult() {
    Bitmap cropped = cropImageView.getCroppedBitmap();
    // When the crop view returns no bitmap, the possibly rotated working picture is used whole;
    // when both are null, act.bitmap is left as it was.
    if (cropped != null) {
      act.bitmap = cropped;
    } else if (workBitmap != null) {
      act.bitmap = workBitmap;
    }
  }

  @Override public void onClick(View v) {
    int pos = (Integer)v.getTag();
    // pos 6, the last index, rotates; pos 0 to 5 select RATIOS[pos].
    if (pos == BTN_RES.length - 1) {
      if (workBitmap != null) {
        // A copy: act.bitmap is still shown on the filter page, so it must not be recycled.
        Matrix matrix = new Matrix();
        // postRotate(90) turns a 400x300 picture into a 300x400 copy; four presses restore the
        // first orientation, each press making a new bitmap.
        matrix.postRotate(90);
        workBitmap = Bitmap.createBitmap(workBitmap, 0, 0, workBitmap.getWidth(), workBitmap.getHeight(), matrix, true);
        // Redraws so the crop view shows the turned picture and lays its frame out again for the
        // new size.
        setRedraw(true);
      }
    } else {
      selectRatio(pos);
    }
  }

  private void selectRatio(int pos) {
    ratioPos = pos;
    // The loop runs over RATIOS, not btns, so the rotate button is never marked as selected.
    for (int i = 0; i < RATIOS.length; i++) {
      btns[i].setSelected(i == ratioPos);
    }
    // A 0 side leaves the frame free.
    cropImageView.setCustomRatio(RATIOS[pos][0], RATIOS[pos][1]);
  }
}
