/*
 * Avatar-pick strategy for PictureSelectorActivity: a tap on a picture or its check box opens
 * CutPhotoActivity with the picture's path. The selector stays open until that screen answers.
 */
package com.android.opo.selector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.upload.CutPhotoActivity;

import java.util.List;

/**
 * Single pick of a new avatar (request 102): a tapped picture goes to the crop screen, which
 * uploads the avatar; its success closes the selector with RESULT_OK.
 */
public class CHHeader2SelectPicture implements ISelectPicture
{
	/**
	 * Request code for the crop screen, checked in onActivityResult.
	 */
	private static final int CUT_PHOTO = 103;
	private PictureSelectorActivity act;

	public CHHeader2SelectPicture(PictureSelectorActivity act)
	{
		this.act = act;
		// One picture is picked by tapping it, so the selection bar is not shown.
		act.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
	}

	@Override
	public void onClickCheckBox(AlbumDoc child)
	{
		toCutPhoto(child);
	}

	@Override
	public void onClickPicture(View v, List<AlbumDoc> lstImage, int currIdx)
	{
		toCutPhoto(lstImage.get(currIdx));
	}

	@Override
	public void handleAdapterView(PictureSelectorItemViewHolder h, AlbumDoc child, int idx)
	{
		h.photoState[idx].setVisibility(View.GONE);
	}

	private void toCutPhoto(AlbumDoc child)
	{
		// The crop screen uses its default 10:10 ratio and accepts a file:// uri.
		Intent i = new Intent(act, CutPhotoActivity.class);
		// The detailPic url of the local AlbumDoc is the path handed to the crop screen.
		i.putExtra("filePath", child.detailPic.url);
		act.startActivityForResult(i, CUT_PHOTO);
		act.enterAnim();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CUT_PHOTO && resultCode == Activity.RESULT_OK)
		{
			// Only a successful crop closes the selector; a cancelled crop leaves it open so
			// another picture can be tapped. No exit animation runs on this path.
			act.setResult(Activity.RESULT_OK);
			act.finish();
		}
	}
}
