/*
 * Base for bottom menus. A subclass supplies the row texts through getStrIds, and
 * createContentView builds one clickable row per text with a thin divider between rows. Each row
 * dismisses the dialog before it reports its index. The window dims what is behind it, slides up
 * from the bottom, spans the screen width less a margin on each side, and closes on an outside tap
 * or the cancel button.
 */
package com.android.opo.gallery;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;

/**
 * Bottom-anchored menu: one row per string id of getStrIds, in order, then a cancel row. Tapping
 * row i dismisses the menu and calls the listener with i.
 */
public abstract class MoreMenuDialog extends OPODialog {
  /**
   * May be null; the rows then only dismiss the menu.
   */
  private OnClickMenuListener listener;

  public interface OnClickMenuListener {
    void onClick(int pos);
  }

  public MoreMenuDialog(Context ctx, OnClickMenuListener l) {
    super(ctx);
    // Set after super(), so the rows read it only when clicked.
    listener = l;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    getWindow().setWindowAnimations(R.style.from_bottom_to_top);
    setCanceledOnTouchOutside(true);
  }

  /**
   * 菜单项的文字
   */
  protected abstract int[] getStrIds();

  @Override protected View createContentView(Context pContext) {
    View view = LayoutInflater.from(pContext).inflate(R.layout.more_menu_dialog, null);
    LinearLayout rows = (LinearLayout)view.findViewById(R.id.more_menu_dialog_ll);
    // getStrIds is called once here; an empty array adds no rows at all.
    int[] strIds = getStrIds();
    float textSize = pContext.getResources().getDimension(R.dimen.more_menu_dialog_text);
    // The vertical padding equals the text size in pixels, so a 14px text gets 14px of padding
    // above and below.
    int padding = (int)textSize;
    for (int i = 0; i < strIds.length; i++) {
      // A divider goes before every row except the first, so n rows get n-1 one-pixel lines.
      if (i > 0) {
        View line = new View(pContext);
        line.setBackgroundResource(R.color.line_color);
        rows.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      }
      TextView item = new TextView(pContext);
      item.setText(strIds[i]);
      // The unit is COMPLEX_UNIT_PX because getDimension already returned pixels; setTextSize's
      // default unit, sp, would scale them a second time.
      item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      item.setTextColor(pContext.getResources().getColor(R.color.text_one));
      item.setGravity(Gravity.CENTER);
      item.setPadding(0, padding, 0, padding);
      // Each row gets its own listener holding i, so the reported index matches the text's
      // position in getStrIds.
      item.setOnClickListener(new OnClickItemListener(i));
      rows.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    return view;
  }

  @Override protected void findActiveX(View parent) {
    super.findActiveX(parent);
    Button cancelBtn = (Button)parent.findViewById(R.id.cancel_btn);
    cancelBtn.setOnClickListener(new View.OnClickListener(){
      @Override public void onClick(View view) {
        dismiss();
      }
    });
  }

  @Override protected void setWindowParams(WindowManager.LayoutParams params) {
    final int padding = context.getResources().getDimensionPixelSize(R.dimen.gallery_photo_menu_padding);
    // For a 1080px screen and a 24px padding the width is 1080 - 2*24 = 1032px, and gravity BOTTOM
    // anchors it to the bottom edge.
    params.width = gAppInfoMgr.screenWidth - padding * 2;
    params.gravity = Gravity.BOTTOM;
    params.dimAmount = 0.5F;
  }

  private class OnClickItemListener implements View.OnClickListener {
    private int pos;
    public OnClickItemListener(int pos){ this.pos = pos; }
    @Override public void onClick(View v) {
      // dismiss is called before the listener, so the menu is already closing when the listener
      // acts on the choice.
      dismiss();
      if (listener != null) {
        listener.onClick(pos);
      }
    }
  }
}
