/*
 * Tracks which album documents the user has picked for upload on a picture selector screen. It
 * keeps an ordered list of picks and a map from docId to list index, and the two must stay in
 * step. Checkbox taps add or remove picks, with adds capped at the configured upload limit. Grid
 * cells read the map to draw their tick, and a bottom bar shows the count. Tapping the count, or
 * confirming in the full-size viewer (request 133), saves the selection and scroll state into the
 * activity's bundle, then either opens the upload screen or returns the result, and finishes.
 */
package com.android.opo.selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upload.UploadActivity;
import com.android.opo.util.OPOTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Upload2SelectPicture implements ISelectPicture {
	private List<AlbumDoc> lstSelectImage;
	private PictureSelectorActivity act;
	private TextView selectNumTxt;
	private TextView canSelPicNum;
	private RelativeLayout bottomBar;

	/**
	 * Maps docId to its position in lstSelectImage; removals use this index, so it must be rebuilt
	 * whenever list positions shift.
	 */
	private Map<String, Integer> mapSelectImage = new HashMap<String, Integer>();

	public Upload2SelectPicture(PictureSelectorActivity act) {
		this.act = act;
		// Starts from a list passed in under "pic_list", so a reopened selector shows earlier
		// picks; null means nothing was picked yet.
		this.lstSelectImage = (List<AlbumDoc>) act.data
				.getSerializable("pic_list");
		if (lstSelectImage == null) {
			lstSelectImage = new ArrayList<AlbumDoc>();
		}

		// If two entries share a docId, only the later index is kept.
		for (int i = 0; i < lstSelectImage.size(); i++) {
			String id = lstSelectImage.get(i).docId;
			mapSelectImage.put(id, i);
		}

		bottomBar = (RelativeLayout) act.findViewById(R.id.bottom_bar);
		selectNumTxt = (TextView) act.findViewById(R.id.sel_picture_count);
		canSelPicNum = (TextView) act.findViewById(R.id.can_sel_pic_count);
		selectNumTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toUploadActivity();
			}
		});

		bottomBarToggle();
	}

	@Override
	public void onClickCheckBox(AlbumDoc childImage) {
		String id = childImage.docId;
		if (mapSelectImage.containsKey(id)) {
			int selectPos = mapSelectImage.get(id);
			mapSelectImage.remove(id);
			// selectPos is an int, so this removes by position rather than by object.
			lstSelectImage.remove(selectPos);

			// Removal shifts later items down, so every index is rewritten; e.g. removing b from
			// [a,b,c] moves c from 2 to 1.
			for (int i = 0; i < lstSelectImage.size(); i++) {
				mapSelectImage.put(lstSelectImage.get(i).docId, i);
			}
		} else {
			// Only adds are checked, so a new pick is refused once the count reaches uploadLimit,
			// while removals always go through.
			if (lstSelectImage.size() >= GlobalXUtil.get().config.uploadLimit) {
				OPOToast.show(
						R.drawable.ic_warning,
						act.getString(R.string.upload_pic_more_than,
								GlobalXUtil.get().config.uploadLimit));
				return;
			}

			lstSelectImage.add(childImage);
			// The new item was appended, so its index is size - 1.
			mapSelectImage.put(id, lstSelectImage.size() - 1);
		}

		act.refreshGridView();
		bottomBarToggle();
	}

	@Override
	public void onClickPicture(View v, List<AlbumDoc> lstImage, int currIdx) {
		// The whole grid list goes through a static field, while only the selection travels in the
		// intent.
		OPOTools.tempImageList = lstImage;
		Intent inten = new Intent(act, PictureHDActivity.class);
		inten.putExtra("pic_list", (Serializable) lstSelectImage);
		inten.putExtra("position", currIdx);
		// The viewer's answer for 133 is handled in onActivityResult.
		act.startActivityForResult(inten, 133);
		act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void handleAdapterView(PictureSelectorItemViewHolder holder,
			AlbumDoc child, int idx) {
		String id = child.docId;

		// Tick state comes only from the map, so the map must match the list before
		// refreshGridView redraws.
		if (!mapSelectImage.containsKey(id)) {
			holder.photoState[idx]
					.setImageResource(R.drawable.ic_unselect_circle);

		} else {
			holder.photoState[idx].setImageResource(R.drawable.ic_select_circle);
		}
	}

	private void bottomBarToggle() {
		int size = lstSelectImage.size();

		int visibility = bottomBar.getVisibility();
		// Visibility is set only when it differs from the current state: shown for one or more
		// picks, gone for none.
		if (size > 0 && visibility == View.GONE) {
			bottomBar.setVisibility(View.VISIBLE);
		} else if (size <= 0 && visibility == View.VISIBLE) {
			bottomBar.setVisibility(View.GONE);
		}

		selectNumTxt
				.setText(String.format("%s(%d)", act.getString(R.string.ensure), size));
		// E.g. 3 picks with a limit of 9 shows "3/9".
		canSelPicNum.setText(String.format("%d/%d", size,
				GlobalXUtil.get().config.uploadLimit));

	}

	private void toUploadActivity() {
		// Writes into the activity's own bundle, so the forwarded or returned extras carry both
		// the picks and the scroll position.
		Bundle data = act.data;
		data.putSerializable("pic_list", (Serializable) lstSelectImage);
		data.putInt("pic_selor_lst_pos", act.getCurrScrollPosition());
		data.putInt("pic_selor_top_idx", act.getFoldListIdx());
		data.putInt("pic_selor_list_y", act.getCurrScrollY());

		// Request code 101 opens the upload screen; any other code hands the bundle back to the
		// caller with RESULT_OK.
		if (act.requestCode == 101) {
			Intent i = new Intent(act, UploadActivity.class);
			i.putExtras(data);
			act.startActivity(i);
		} else {
			Intent i = new Intent();
			i.putExtras(data);
			act.setResult(Activity.RESULT_OK, i);
		}
		act.finish();
		act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 133) {
			// The viewer's list replaces the local one for every result code, so data must not be
			// null here.
			lstSelectImage = (List<AlbumDoc>) data
					.getSerializableExtra("pic_list");

			if (resultCode == Activity.RESULT_OK) {
				toUploadActivity();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// After a cancel, the map is rebuilt from the viewer's list so the grid ticks
				// match it.
				mapSelectImage.clear();
				for (int i = 0; i < lstSelectImage.size(); i++) {
					String id = lstSelectImage.get(i).docId;
					mapSelectImage.put(id, i);
				}
				act.refreshGridView();
			}

			bottomBarToggle();
		}
	}

}
