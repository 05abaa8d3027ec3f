/*
 * Places a BaseMenu's view in the gallery's bottom_content_parent and shows or hides that
 * container with a slide animation on each toggle call.
 */
package com.android.opo.gallery;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.android.opo.R;

public class BottomBarControler {

	protected String tag;
	private GalleryActivity act;
	private LinearLayout parent;
	/**
	 * Starts true because the menu is added visible.
	 */
	private boolean isOpen;
	private View menuView;

	public BottomBarControler(GalleryActivity act, BaseMenu menu) {
		this.act = act;
		isOpen = true;
		menuView = menu.getView();
		parent = (LinearLayout) act.findViewById(R.id.bottom_content_parent);
		parent.addView(menuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public void toggle() {
		Animation ani = null;
		// Clearing the previous animation first keeps a slide still running from overlapping the
		// new one.
		parent.clearAnimation();
		if (isOpen) {
			parent.setVisibility(View.GONE);
			ani = AnimationUtils.loadAnimation(act, R.anim.push_down_out);
		} else {
			parent.setVisibility(View.VISIBLE);
			ani = AnimationUtils.loadAnimation(act, R.anim.push_up_in);
		}
		// The flag flips on every call, so calls alternate hide and show.
		isOpen = !isOpen;
		parent.startAnimation(ani);
	}
}
