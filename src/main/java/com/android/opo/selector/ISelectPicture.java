/*
 * Strategy interface: the picker forwards taps, cell binding and activity results here, so one
 * selector screen serves several pick flows.
 */
package com.android.opo.selector;

import android.content.Intent;
import android.view.View;

import com.android.opo.album.AlbumDoc;

import java.util.List;

/**
 * What the picture selector does with a pick. PictureSelectorActivity chooses the
 * implementation from its request code.
 */
public interface ISelectPicture
{
	/**
	 * Called for a tap on a cell's check box, as opposed to the picture itself.
	 */
	void onClickCheckBox(AlbumDoc child);

	void onClickPicture(View v, List<AlbumDoc> lstImage, int currIdx);

	/** Binds the state of one grid cell; idx is the column (0..2) in the row. */
	void handleAdapterView(PictureSelectorItemViewHolder h, AlbumDoc child, int idx);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
