/*
 * Cover-pick strategy for PictureSelectorActivity: a tap on either a picture or its check box
 * returns that AlbumDoc at once and finishes with the exit animation. The bottom bar and every
 * cell's state icon are hidden, since nothing is selected in bulk.
 */
package com.android.opo.selector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.opo.R;
import com.android.opo.album.AlbumDoc;

import java.util.List;

/**
 * Single pick of a local picture for an album cover (requests 145 and 146): a tap returns the
 * picture as "pic" with RESULT_OK, and the caller crops it.
 */
public class CHCover2SelectPicture implements ISelectPicture
{
	private PictureSelectorActivity act;

	public CHCover2SelectPicture(PictureSelectorActivity act)
	{
		this.act = act;
		act.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
	}

	@Override
	public void onClickCheckBox(AlbumDoc child)
	{
		pick(child);
	}

	@Override
	public void onClickPicture(View v, List<AlbumDoc> lstImage, int currIdx)
	{
		pick(lstImage.get(currIdx));
	}

	@Override
	public void handleAdapterView(PictureSelectorItemViewHolder h, AlbumDoc child, int idx)
	{
		// The icon is hidden on every bind, so a recycled cell never shows a selection mark.
		h.photoState[idx].setVisibility(View.GONE);
	}

	private void pick(AlbumDoc child)
	{
		Intent i = new Intent();
		i.putExtra("pic", child);
		act.setResult(Activity.RESULT_OK, i);
		act.finish();
		act.exitAnim();
	}

	/**
	 * This is empty because the strategy starts no activity of its own.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
