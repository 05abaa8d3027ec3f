/*
 * A bottom-anchored share dialog with three platform buttons and a cancel button. Subclasses
 * implement onClickItem, which receives the index of the tapped button.
 */
package com.android.opo.gallery;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;

public abstract class SelSharePlatDialog extends OPODialog {
  /**
   * The array order fixes the pos given to onClickItem: 0 is wechat, 1 is moment and 2 is other.
   */
  private static final int[] BTN_IDS = new int[] {
    R.id.wechat_share_btn,
    R.id.moment_share_btn,
    R.id.other_share_btn
  };


  public SelSharePlatDialog(Context pContext) {
    super(pContext);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    getWindow().setWindowAnimations(R.style.from_bottom_to_top);
    // Tapping outside, like the cancel button, dismisses the dialog.
    setCanceledOnTouchOutside(true);
  }

  @Override protected void findActiveX(View parent) {
    // Each listener captures its own index, so one handler method serves all three buttons.
    for (int i = 0; i < BTN_IDS.length; i++) {
      TextView item = (TextView)parent.findViewById(BTN_IDS[i]);
      item.setOnClickListener(new OnClickItemListener(i));
    }
    Button cancelBtn = (Button)parent.findViewById(R.id.cancel_btn);
    cancelBtn.setOnClickListener(new View.OnClickListener(){
      @Override public void onClick(View view) {
        dismiss();
      }
    });
  }

  @Override protected View createContentView(Context pContext) {
    return LayoutInflater.from(pContext).inflate(R.layout.sel_share_plat, null);
  }

  @Override protected void setWindowParams(WindowManager.LayoutParams params) {
    final int padding = context.getResources().getDimensionPixelSize(R.dimen.gallery_photo_menu_padding);
    // The dialog is as wide as the screen minus padding on each side. For example, a 1080px screen
    // with 24px padding gives 1080 − 48 = 1032px.
    params.width = gAppInfoMgr.screenWidth - padding * 2;
    params.gravity = Gravity.BOTTOM;
    params.dimAmount = 0.5F;
  }

  /**
   * 选择分享平台
   */
  public abstract void onClickItem(int pos);
  
  private class OnClickItemListener implements View.OnClickListener {
    private int pos;
    public OnClickItemListener(int pos){ this.pos = pos; }
    @Override public void onClick(View v) {
      onClickItem(pos);
    }
  }

}
