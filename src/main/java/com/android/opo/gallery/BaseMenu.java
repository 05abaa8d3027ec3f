/*
 * Builds the photo action bar from the hor_gallay_menu layout and routes its clicks to the gallery
 * activity. The comment area opens the comment list and the like area calls doLike. Share, edit
 * and etc are also wired to onClick but do nothing in this implementation. BottomBarControler
 * takes the inflated view from getView and places it on screen.
 */
package com.android.opo.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.R;

public abstract class BaseMenu implements View.OnClickListener{
	
	protected GalleryActivity act;
	protected View parent;
	protected ImageView likeIcon;
	protected RelativeLayout likeParent;
	protected TextView likeCountTxt;
	protected RelativeLayout commentParent;
	protected TextView commentCountTxt;
	protected RelativeLayout shareParent;
	protected RelativeLayout editParent;
	protected ImageView editIcon;
	protected RelativeLayout ectParent;

	/**
	 * All five click areas share this object as listener, so onClick tells them apart by view id.
	 */
	public BaseMenu(GalleryActivity act) {
		this.act = act;
		parent = View.inflate(act, R.layout.hor_gallay_menu, null);
		likeIcon = (ImageView) parent.findViewById(R.id.photo_like_icon);
		likeParent = (RelativeLayout) parent.findViewById(R.id.photo_like_parent);
		likeCountTxt = (TextView) parent.findViewById(R.id.photo_like_count);
		likeParent.setOnClickListener(this);
		commentParent = (RelativeLayout) parent.findViewById(R.id.photo_comment_parent);
		commentParent.setOnClickListener(this);
		commentCountTxt = (TextView) parent.findViewById(R.id.photo_comment_count);
		shareParent = (RelativeLayout) parent.findViewById(R.id.photo_share_parent);
		shareParent.setOnClickListener(this);
		editParent = (RelativeLayout) parent.findViewById(R.id.photo_edit_parent);
		editIcon = (ImageView) parent.findViewById(R.id.photo_edit_icon);
		editParent.setOnClickListener(this);
		ectParent = (RelativeLayout) parent.findViewById(R.id.photo_etc_parent);
		ectParent.setOnClickListener(this);
	}

	/**
	 * Returns the root inflated in the constructor, the same view on each call.
	 */
	protected View getView() {
		return parent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_comment_parent:
			act.toAlreadyCommentActivity();
			break;
		case R.id.photo_like_parent:
			act.doLike();
			break;

		default:
			break;
		}
	}
}
