/*
 * Builds the photo menu for someone else's life album. Share forwards the photo to an album, the
 * edit slot downloads, and "more" offers only report.
 */
package com.android.opo.gallery;

import android.view.View;

import com.android.opo.R;

public class OtherLifeAlbumMenu extends BaseMenu {
  protected MoreMenuDialog menuDialog;

  public OtherLifeAlbumMenu(GalleryActivity pAct) {
    super(pAct);
    // Only the icon changes; the id stays photo_edit_parent, which is why that id leads to
    // doDownLoad.
    editIcon.setImageResource(R.drawable.ic_download_2);
    menuDialog = new MoreMenuDialog(act, new MoreMenuDialog.OnClickMenuListener(){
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

  @Override public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.photo_share_parent:
        act.shareToAlbum();
        break;
      case R.id.photo_edit_parent:
        act.doDownLoad();
        break;
      case R.id.photo_etc_parent:
        menuDialog.show();
        break;
    }
  }
}
