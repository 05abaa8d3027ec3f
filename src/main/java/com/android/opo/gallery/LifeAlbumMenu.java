/*
 * Builds the photo menu for the viewer's own life album. Share opens the share dialog, edit opens
 * a menu with edit picture and modify info, and "more" opens a menu with download, set cover and
 * remove. Remove first asks for confirmation and then calls act.doRemove().
 */
package com.android.opo.gallery;

import android.view.View;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPOConfirmDialog;

public class LifeAlbumMenu extends BaseMenu {
  /**
   * Field initializers run after BaseMenu's constructor returns, so act here is whatever that
   * constructor set. The listener reads removeDialog only when an item is clicked, and by then the
   * field below has been assigned.
   */
  private MoreMenuDialog menuDialog = new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
    @Override public void onClick(int pos) {
      switch (pos) {
        case 0:
          act.doDownLoad();
          break;
        case 1:
          act.setCover();
          break;
        case 2:
          removeDialog.show();
          break;
      }
    }
  }) {
    @Override protected int[] getStrIds() {
      return new int[] {R.string.download, R.string.set_as_cover, R.string.remove_btn};
    }
  };
  private MoreMenuDialog editDialog = new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
    @Override public void onClick(int pos) {
      switch (pos) {
        case 0:
          act.editPicture();
          break;
        case 1:
          act.toModifyInfoActivity();
          break;
      }
    }
  }) {
    @Override protected int[] getStrIds() {
      return new int[] {R.string.edit_picture, R.string.modify_info};
    }
  };
  /**
   * Its buttons are attached in the constructor, which runs after all field initializers.
   */
  private OPOConfirmDialog removeDialog = new OPOConfirmDialog(act).setMessage(R.string.is_confirm_remove_photo);
  
  public LifeAlbumMenu(GalleryActivity pAct) {
    super(pAct);
    removeDialog.setButton(R.string.cancel, R.string.remove_btn, new OPOConfirmDialog.OnBtnClickListener(){
      @Override public void onRightBtnClick() {
        act.doRemove();
      }
      @Override public void onLeftBtnClick() {}
    });
  }

  @Override public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.photo_share_parent:
        act.showShareDialog();
        break;
      case R.id.photo_edit_parent:
        editDialog.show();
        break;
      case R.id.photo_etc_parent:
        menuDialog.show();
        break;
    }
  }
}
