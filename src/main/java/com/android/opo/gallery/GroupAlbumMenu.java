/*
 * Builds the photo action menu for a group album in the gallery. The edit slot becomes a download
 * button, share opens the share dialog, and the "more" button opens a menu chosen from the
 * viewer's role and the current photo. The role comes from act.getUserType(), and ownership from
 * the photo's userId. Each menu item and the remove confirmation hand off to a GalleryActivity
 * method, which does the actual work.
 */
package com.android.opo.gallery;

import android.view.View;

import com.android.opo.R;
import com.android.opo.album.group.GroupAlbumDoc;
import com.android.opo.login.UserMgr;
import com.android.opo.ui.dialog.OPOConfirmDialog;

public class GroupAlbumMenu extends BaseMenu {
  /**
   * Shared by the admin and owner menus; its right button runs act.doRemove(), and its left button
   * does nothing.
   */
  protected OPOConfirmDialog removeDialog;
  protected MoreMenuDialog menuDialog;
  
  public GroupAlbumMenu(GalleryActivity pAct) {
    super(pAct);
    // The edit slot is reused as a download button, and its parent gets a new id so the tap
    // reaches onClick as photo_download_parent instead of the edit id.
    editIcon.setImageResource(R.drawable.ic_download_2);
    editParent.setId(R.id.photo_download_parent);
    removeDialog = new OPOConfirmDialog(act).setMessage(R.string.is_confirm_do_remove);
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
      case R.id.photo_download_parent:
        act.doDownLoad();
        break;
      case R.id.photo_share_parent:
        act.showShareDialog();
        break;
      case R.id.photo_etc_parent:
        // The cast assumes the gallery's current child is a GroupAlbumDoc.
        GroupAlbumDoc doc = (GroupAlbumDoc)act.getCurrChild();
        // user type 1 is an album admin
        if (act.getUserType() != -1){
          if (act.getUserType() == 1){
            // top == 1 marks a pinned photo, so the admin sees "unset top". Any other value, such
            // as 0, gives the "set top" menu.
            if (doc.top == 1) {
              menuDialog = genUnsetTopDialog();
            } else {
              menuDialog = genSetTopDialog();
            }
          } else {
            // Ownership compares the photo's userId with the logged-in user's id; a null
            // doc.userId would throw here.
            if (doc.userId.equals(UserMgr.get().uInfo.userId) && act.getUserType() != -1) {
              menuDialog = genNotAdminButOwnerDialog();
            } else {
              menuDialog = genNotAdminAndNotOwnerDialog();
            }
          }
        } else {
          menuDialog = genNotAdminAndNotOwnerDialog();
        }
        // The dialog is rebuilt on every tap, so it always matches the current photo and role.
        menuDialog.show();
        break;
    }
  }
  
  /**
   * The pos passed to the listener is the index into getStrIds, so the two lists must stay in the
   * same order: 0 is cover, 1 is set top, 2 is edit, 3 is modify info, 4 is remove and 5 is
   * report.
   */
  private MoreMenuDialog genSetTopDialog(){
    return new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
      @Override public void onClick(int pos) {
        switch (pos) {
          case 0:
            act.setCover();
            break;
          case 1:
            act.setTop();
            break;
          case 2:
            act.editPicture();
            break;
          case 3:
            act.toModifyInfoActivity();
            break;
          case 4:
            removeDialog.show();
            break;
          case 5:
            act.doReport();;
            break;
        }
      }
    }) {
      @Override protected int[] getStrIds() {
        return new int[] {R.string.set_as_cover, R.string.set_top, R.string.edit_picture, 
                          R.string.modify_info, R.string.remove_btn, R.string.report};
      }
    };
  }
  
  /**
   * Same layout as genSetTopDialog, except that position 1 unpins the photo.
   */
  private MoreMenuDialog genUnsetTopDialog(){
    return new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
      @Override public void onClick(int pos) {
        switch (pos) {
          case 0:
            act.setCover();
            break;
          case 1:
            act.unsetTop();
            break;
          case 2:
            act.editPicture();
            break;
          case 3:
            act.toModifyInfoActivity();
            break;
          case 4:
            removeDialog.show();
            break;
          case 5:
            act.doReport();
            break;
        }
      }
    }) {
      @Override protected int[] getStrIds() {
        return new int[] {R.string.set_as_cover, R.string.unset_top, R.string.edit_picture, 
                          R.string.modify_info, R.string.remove_btn, R.string.report};
      }
    };
  }
  
  /**
   * A single entry, so only pos 0 (report) can arrive.
   */
  private MoreMenuDialog genNotAdminAndNotOwnerDialog(){
    return new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
      @Override public void onClick(int pos) {
        switch (pos) {
          case 0:
            act.doReport();
            break;
        }
      }
    }) {
      @Override protected int[] getStrIds() {
        return new int[] {R.string.report};
      }
    };
  }
  
  /**
   * For the photo's owner who is not an admin: no cover or pin items, so the indices shift and 0
   * is edit, 1 is modify info, 2 is remove and 3 is report.
   */
  private MoreMenuDialog genNotAdminButOwnerDialog(){
    return new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
      @Override public void onClick(int pos) {
        switch (pos) {
          case 0:
            act.editPicture();
            break;
          case 1:
            act.toModifyInfoActivity();
            break;
          case 2:
            removeDialog.show();
            break;
          case 3:
            act.doReport();;
            break;
        }
      }
    }) {
      @Override protected int[] getStrIds() {
        return new int[] {R.string.edit_picture, R.string.modify_info, R.string.remove_btn, R.string.report};
      }
    };
  }
  
}
