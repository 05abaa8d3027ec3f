/*
 * Screen for a life album, built on AlbumActivity's day and month lists. It supplies life-specific
 * request handlers, an adapter and a theme. It also groups documents by day and description.
 * Whether a member is set on the LifeAlbum decides the behaviour: with no member it is the user's
 * own album and settings, the bottom menu and description editing are enabled; with a member those
 * are hidden and requests carry the member's userId.
 */
package com.android.opo.album.life;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.opo.R;
import com.android.opo.album.AlbumActivity;
import com.android.opo.album.AlbumDayListAdapter;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.AlbumGroup;
import com.android.opo.album.AlbumMonthRH;
import com.android.opo.album.AlbumTheme;
import com.android.opo.setting.Theme;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LifeAlbumActivity extends AlbumActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Viewing another member's album hides the settings button and the upload menu.
		if(((LifeAlbum)album).member != null){
			settingBtn.setVisibility(View.GONE);
			bottomMenuParent.setVisibility(View.GONE);
		}else{
			settingBtn.setVisibility(View.VISIBLE);
			bottomMenuParent.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected boolean isMember() {
		// Returns true when no member is attached, meaning the album is the user's own.
		return ((LifeAlbum)album).member == null;
	}

	@Override
	protected AlbumDayListAdapter getDayListAdapter() {
		return new LifeAlbumDayListAdapter(this);
	}

	@Override
	protected void albumSetting() {
		Intent intent = new Intent(this,LifeAlbumSettingActivity.class);
		intent.putExtra("album", album);
		intent.putExtra("theme", objTheme);
		// Request code 130 identifies the settings result when it comes back.
		startActivityForResult(intent, 130);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected AlbumTheme generateObjTheme() {
		String themeFile = FileMgr.getThemeConfFile(this, album.themeId);
		LifeAlbumTheme objTheme = OPOTools.readOPONodeFromDiskCache(themeFile, LifeAlbumTheme.class);
		// Falls back to the default theme file when the album's theme config is not present.
		if(!objTheme.exist(this)){
			themeFile = FileMgr.getThemeConfFile(this, Theme.DEFAULT_VERSION_NAME);
			objTheme = OPOTools.readOPONodeFromDiskCache(themeFile, LifeAlbumTheme.class);
		}

		return objTheme;
	}

	@Override
	protected void onClickMenu(int pos) {
		// Positions match getBottomMenuCount() returning 2: 0 uploads a picture, 1 takes a photo.
		switch (pos) {
		case 0:
			toUploadPicture();
			break;
		case 1:
			toTakePhoto();
			break;

		default:
			break;
		}
	}

	@Override
	protected AlbumDayRH getAlbumDayRH(String order, String nextId, int firstTime, int firstPage) {
		// Thumbnails are requested at half the screen size, e.g. a 1080x1920 screen asks for
		// 540x960, 20 items per page.
		Point size = new Point(AppInfoMgr.get().screenWidth/2,AppInfoMgr.get().screenHeight/2);
		LifeAlbumDayRH rh = new LifeAlbumDayRH(this,size,nextId,20,order,firstPage,album,firstTime);

		return rh;
	}

	@Override
	protected void albumDayListDivide(List<AlbumGroup> outListKey, Map<AlbumGroup, List<AlbumDoc>> outMapDoc, List<AlbumDoc> lstDoc,String order) {
		// Both outputs are cleared first, so the grouping is rebuilt from the whole list each
		// time.
		outListKey.clear();
		outMapDoc.clear();
		for(int i=0;i<lstDoc.size();i++){
			LifeAlbumDoc doc = (LifeAlbumDoc)lstDoc.get(i);
			LifeAlbumGroup group = new LifeAlbumGroup();
			group.time = OPOTools.convertTimeStamp2TimeStr(doc.time,"yyyy-MM-dd");
			group.desc = doc.desc;

			// A doc joins any existing key the map treats as equal (same day string and desc), not
			// only the previous one. outListKey keeps the order in which each group is first seen.
			if(!outMapDoc.containsKey(group)){
				outListKey.add(group);
				outMapDoc.put(group, new ArrayList<AlbumDoc>());
			}
			outMapDoc.get(group).add(doc);
		}
	}

	@Override
	protected AlbumMonthRH getAlbumMonthRH(String order,int dayFormat,String itemId) {
		// An empty userId means the user's own album, matching LifeAlbumDayRH.
		String memberId = "";
		if(((LifeAlbum)album).member != null) {
			memberId = ((LifeAlbum) album).member.userId;
		}
		Point size = monthListAdapter.getPictureSize();
		LifeAlbumMonthRH rh = new LifeAlbumMonthRH(this,size,dayFormat,30,order,memberId);

		return rh;
	}

	@Override
	protected void refreshPageInfo() {
		LifeAlbum lifeAlbum = ((LifeAlbum) album);
		titleTex.setText(lifeAlbum.name);
		memberParent.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoParent.getLayoutParams();
		// The member area is hidden, so the photo count is pinned to the right edge instead.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		photoCountText.setText(String.valueOf(lifeAlbum.docNum));
	}

	@Override
	protected int getBottomMenuCount() {
		return 2;
	}

	@Override
	protected void descSetting() {
		LifeAlbum lifeAlbum = (LifeAlbum) album;
		// Only the owner can edit the description; for a member's album the tap does nothing.
		if(lifeAlbum.member == null){
			Intent intent = new Intent(this,LifeAlbumDescActivity.class);
			intent.putExtra("album",album);
			startActivityForResult(intent,156);
			enterAnim();
		}
	}

}
