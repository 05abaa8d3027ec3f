/*
 * Header shown above an album's list. It inflates album_list_header once and wires its click
 * targets to AlbumActivity. On refresh it pulls the cover size, theme cover, photo and member
 * counts, list state and description from that activity. Its context must be an AlbumActivity,
 * which the constructor's parameter type ensures and getActivity casts back to.
 */
package com.android.opo.album;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.util.AppInfoMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumListHeaderView extends LinearLayout implements View.OnClickListener {
	private ImageView changeStateBtn;

	private ImageView planFlagImg;
	protected TextView planText;
	protected RelativeLayout coverParent;
	private ImageView coverImg;
	protected TextView descTex;
	protected TextView photoCountText;
	protected TextView memberCountText;
	
	protected LinearLayout photoParent;
	protected LinearLayout memberParent;

	protected RelativeLayout albumStateBar;
	private View headerView;

	public AlbumListHeaderView(AlbumActivity pAct) {

		super(pAct);
		init();

	}

	private AlbumActivity getActivity() {
		return (AlbumActivity) getContext();
	};

	private void init() {

		headerView = LayoutInflater.from(getContext()).inflate(R.layout.album_list_header, null);

		RelativeLayout descParent;

		coverParent = (RelativeLayout) headerView.findViewById(R.id.cover_parent);
		// A placeholder colour is shown behind the cover until the image loads.
		coverParent.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(0));
		coverParent.setOnClickListener(this);

		coverImg = (ImageView) headerView.findViewById(R.id.image_cover);

		descTex = (TextView) headerView.findViewById(R.id.text_desc);
		photoCountText = (TextView) headerView.findViewById(R.id.text_photo_count);
		memberCountText = (TextView) headerView.findViewById(R.id.text_member_count);
		
		memberParent = (LinearLayout) headerView.findViewById(R.id.album_member_parent);
		photoParent = (LinearLayout) headerView.findViewById(R.id.album_photo_parent);
		
		changeStateBtn = (ImageView) headerView.findViewById(R.id.change_state_btn);
		changeStateBtn.setOnClickListener(this);
		albumStateBar = (RelativeLayout) headerView.findViewById(R.id.album_display_state_parent);
		albumStateBar.setOnClickListener(this);

		descParent = (RelativeLayout) headerView.findViewById(R.id.desc_parent);
		descParent.setOnClickListener(this);

		final LinearLayout planParent = (LinearLayout) headerView.findViewById(R.id.plan_parent);
		planFlagImg = (ImageView) headerView.findViewById(R.id.plan_flag);
		planText = (TextView) headerView.findViewById(R.id.plan_text);
		ImageView planCloseBtn = (ImageView) headerView.findViewById(R.id.plan_close);
		// Closing hides the plan area for this view instance, and refresh never shows it again.
		planCloseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				planParent.setVisibility(View.GONE);
			}
		});

		this.setTag("head");
		addView(headerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void refresh() {
		LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) coverParent.getLayoutParams();
		imageParams.width = getActivity().coverSize.x;
		imageParams.height = getActivity().coverSize.y;
		String path = (getActivity()).getThemeResFile(getActivity().objTheme.coverBg);
		ImageLoader.getInstance().displayImage(path, coverImg, getActivity().options, path);
		photoCountText.setText(String.valueOf(getActivity().album.docNum));
		
	
		// Type 1 hides the member count and pins the photo count to the right. Every other type is
		// cast to GroupAlbum to read userNum, so such albums must be GroupAlbum instances.
		if(getActivity().album.type == 1){
			memberParent.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) photoParent.getLayoutParams();
			rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else{
			GroupAlbum ga = (GroupAlbum)getActivity().album;
			memberCountText.setText(String.valueOf(ga.userNum));
		}
		
		// The button shows the day icon in DAY_STATE and the month icon in any other state.
		if (getActivity().currState == AlbumActivity.ListState.DAY_STATE) {
			changeStateBtn.setImageResource(R.drawable.ic_album_day_state);
		} else {
			changeStateBtn.setImageResource(R.drawable.ic_album_month_state);
		}
		
		descTex.setText(getActivity().album.desc);
	}

	@Override
	public void onClick(View v) {
		// Only the description area and the state button act; taps on the cover and on the state
		// bar reach the default branch and do nothing.
		switch (v.getId()) {
		case R.id.desc_parent:
			getActivity().descSetting();
			break;
		case R.id.change_state_btn:
			getActivity().onClickChangeStateBtn();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the top edge of the state bar in window coordinates, read through
	 * getLocationInWindow.
	 */
	public int getAlbumStateBarY() {
		int[] xy = new int[2];

		albumStateBar.getLocationInWindow(xy);
		return xy[1];
	}

	/**
	 * Returns 0 until the header has been laid out.
	 */
	public int getCoverParentHeight() {

		return coverParent.getHeight();
	}

	/**
	 * Returns the top edge of the cover area in window coordinates.
	 */
	public int getCoverParentY() {
		int[] xy = new int[2];

		coverParent.getLocationInWindow(xy);
		return xy[1];
	}

}
