/*
 * Holds the views of one grid row in three parallel arrays, where index i is column i, and makes
 * each cell square when the row is created.
 */
package com.android.opo.selector;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.opo.R;

/**
 * The three cells of one row of the picture selector grid, each a square of pictureWidth.
 */
public class PictureSelectorItemViewHolder
{
	private static final int[] PARENT_IDS = { R.id.item_pic_parent_1, R.id.item_pic_parent_2, R.id.item_pic_parent_3 };
	private static final int[] PHOTO_IDS = { R.id.item_pic_1, R.id.item_pic_2, R.id.item_pic_3 };
	private static final int[] STATE_IDS = { R.id.item_pic_state_1, R.id.item_pic_state_2, R.id.item_pic_state_3 };

	/**
	 * The array lengths follow the id tables, so all three arrays stay the same length.
	 */
	public View[] parentArray = new View[PARENT_IDS.length];
	public ImageView[] photoArray = new ImageView[PHOTO_IDS.length];
	public ImageView[] photoState = new ImageView[STATE_IDS.length];

	public PictureSelectorItemViewHolder(View row, int pictureWidth)
	{
		for (int i = 0; i < PARENT_IDS.length; i++)
		{
			parentArray[i] = row.findViewById(PARENT_IDS[i]);
			photoArray[i] = (ImageView) row.findViewById(PHOTO_IDS[i]);
			photoState[i] = (ImageView) row.findViewById(STATE_IDS[i]);
			// Width and height both take pictureWidth, so 360 gives a 360 by 360 cell;
			// setLayoutParams makes the view lay out again with the new size.
			ViewGroup.LayoutParams lp = parentArray[i].getLayoutParams();
			lp.width = pictureWidth;
			lp.height = pictureWidth;
			parentArray[i].setLayoutParams(lp);
		}
	}
}
