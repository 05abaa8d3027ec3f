/*
 * Makes the group album screen read-only by answering the base class's hooks: not a member, no
 * notice, no upload and no bottom menu. Menu and setting actions show a toast instead.
 */
package com.android.opo.find;

import android.os.Bundle;
import android.view.View;

import com.android.opo.R;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.ui.dialog.OPOToast;

/**
 * 从发现页打开的公开群相册，非成员只能浏览：没有设置按钮和底部菜单，不能上传，
 * 不弹公告，也不接收相册更新广播。
 */
public class PublicGroupAlbumActivity extends GroupAlbumActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so these hides override whatever the base set up.
		settingBtn.setVisibility(View.GONE);
		bottomMenuParent.setVisibility(View.GONE);
	}

	@Override
	protected boolean isMember() {
		return false;
	}

	@Override
	protected boolean isAlwayHideNotice() {
		return true;
	}

	@Override
	protected boolean isCanUpload() {
		return false;
	}

	@Override
	protected int getBottomMenuCount() {
		return 0;
	}

	@Override
	protected void onClickMenu(int pos) {
		OPOToast.show(R.drawable.ic_warning, R.string.only_for_member);
	}

	@Override
	protected void albumSetting() {
		OPOToast.show(R.drawable.ic_warning, R.string.only_for_member);
	}
}
