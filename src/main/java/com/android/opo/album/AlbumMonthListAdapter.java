/*
 * Feeds a list of an album's months where each row is a header, a month title or a row of up to
 * four pictures. Rows come straight from the activity's lstAlbumMonthDisplayData reference, so
 * edits to that list show after notifyDataSetChanged. getItemViewType picks the kind from the row
 * object's class, and getView passes each kind to its own builder. Each builder reuses recycled
 * views through a holder kept in the view tag. Picture cells share one square size computed once
 * from the screen width, which callers read through getPictureSize.
 */
package com.android.opo.album;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AlbumMonthListAdapter extends BaseAdapter {

	/**
	 * View type codes; getViewTypeCount returns 3 to match them, and ListView needs each code to
	 * stay below that count.
	 */
	private final int HEADER = 0;
	private final int GROUP = 1;
	private final int PICTURE = 2;

	private AlbumActivity act;

	private List<Object> allDatas;

	private int leftPadding;
	private int pictureSpan;

	private int currYear;

	private Point pictureSize;

	/**
	 * One entry per picture column holding the ids of the cell container, the image and the count
	 * text; its length sets column, so four columns.
	 */
	private final int[][] ITEM_IDS = { { R.id.item_parent_1, R.id.item_pic_1,
			R.id.item_text_1 }, { R.id.item_parent_2, R.id.item_pic_2,
			R.id.item_text_2 }, { R.id.item_parent_3, R.id.item_pic_3,
			R.id.item_text_3 }, { R.id.item_parent_4, R.id.item_pic_4,
			R.id.item_text_4 } };

	private int column;

	public AlbumMonthListAdapter(AlbumActivity act) {
		this.act = act;

		allDatas = act.lstAlbumMonthDisplayData;

		leftPadding = act.getResources().getDimensionPixelSize(
				R.dimen.al_head_lr_margin);
		// Half the item padding, so two neighbouring cells leave a gap of pictureSpan * 2 between
		// them.
		pictureSpan = act.getResources().getDimensionPixelSize(
				R.dimen.al_item_padding) / 2;

		currYear = OPOTools.getCurrYear();

		column = ITEM_IDS.length;
		pictureSize = computePictureSize();
	}

	private Point computePictureSize() {
		// Screen width minus both outer margins and the three inner gaps, split into four; e.g.
		// width 1080, leftPadding 30, pictureSpan 5 gives (1080 - 60 - 30) / 4 = 247 pixels, and
		// height equals width.
		int width = (AppInfoMgr.get().screenWidth - leftPadding * 2 - pictureSpan
				* 2 * (column - 1))
				/ 4;
		int height = width;
		return new Point(width, height);
	}

	public Point getPictureSize() {
		return pictureSize;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public int getCount() {
		return allDatas.size();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		// Positions past the end give null, which isLastChild relies on for the final row.
		if (position < getCount()) {
			obj = allDatas.get(position);
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		// Album means header and AlbumMonthGroup means month title; anything else is handled as an
		// AlbumMonthDoc[] picture row.
		return (obj instanceof Album) ? HEADER
				: (obj instanceof AlbumMonthGroup) ? GROUP : PICTURE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int type = getItemViewType(position);
		switch (type) {
		case GROUP:
			view = getGroup(convertView, position);
			break;
		case PICTURE:
			view = getPicture(convertView, position);
			break;
		case HEADER:
			view = getHeader(convertView);
			break;
		default:
			view = getHeader(convertView);
			break;
		}
		return view;
	}

	private View getHeader(View convertView) {
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = new AlbumListHeaderView(act);
			holder = new HeaderViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		((AlbumListHeaderView) holder.v).refresh();
		return convertView;
	}

	public View getGroup(View convertView, int position) {

		GroupViewHolder holder;
		if (convertView == null) {
			convertView = View
					.inflate(act, R.layout.album_month_list_item_head, null);
			holder = new GroupViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		AlbumMonthGroup group = (AlbumMonthGroup) getItem(position);
		// The current year, read once in the constructor, is passed along with the group's time.
		holder.date.setText(group.getFinalTime(act, currYear));
		return convertView;
	}

	private boolean isLastChild(int position) {
		// A picture row is the last of its month when no row follows or the next row is an
		// AlbumGroup.
		Object nextItem = getItem(position + 1);
		return (nextItem == null || nextItem instanceof AlbumGroup);
	}

	private class ChildViewHolder {

		ImageView[] pictures = new ImageView[ITEM_IDS.length];
		RelativeLayout[] parents = new RelativeLayout[ITEM_IDS.length];
		TextView[] texts = new TextView[ITEM_IDS.length];

		ChildViewHolder(View v) {
			for (int i = 0; i < pictures.length; i++) {

				parents[i] = (RelativeLayout) v.findViewById(ITEM_IDS[i][0]);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parents[i]
						.getLayoutParams();
				// The size is set once per inflated row; recycled rows keep these params.
				params.width = pictureSize.x;
				params.height = pictureSize.y;

				pictures[i] = (ImageView) v.findViewById(ITEM_IDS[i][1]);
				texts[i] = (TextView) v.findViewById(ITEM_IDS[i][2]);
			}
		}
	}

	private class GroupViewHolder {
		TextView date;

		GroupViewHolder(View v) {
			date = (TextView) v.findViewById(R.id.item_date);
		}
	}

	private class HeaderViewHolder {
		View v;

		public HeaderViewHolder(View v) {
			this.v = v;
		}
	}

	public View getPicture(View convertView, int position) {
		ChildViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.album_month_list_item,
					null);
			holder = new ChildViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		AlbumMonthDoc[] docRow = (AlbumMonthDoc[]) getItem(position);
		// Cells are filled by index; a null entry hides its cell with INVISIBLE, so the cell still
		// takes its space in the row.
		for (int i = 0; i < docRow.length; i++) {
			final AlbumMonthDoc doc = docRow[i];
			// Each cell gets its own index, e.g. position 3, cell 2 passes 4 * 3 + 2 = 14.
			int color = AppInfoMgr.get().getPicLoadingColor(
					ITEM_IDS.length * position + i);
			if (doc != null) {
				holder.parents[i].setVisibility(View.VISIBLE);
				holder.texts[i].setText(String.valueOf(doc.count));
				holder.pictures[i].setBackgroundColor(color);
				ImageLoader.getInstance().displayImage(doc.picture.url,
						holder.pictures[i], act.options, doc.picture.fileId);
				//fileId为标示，防止被异步加载乱了

				holder.pictures[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						act.onClickAlbumMonthDoc(doc);
					}
				});
			} else {
				holder.parents[i].setVisibility(View.INVISIBLE);
				convertView.setOnClickListener(null);
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.parents[i]
					.getLayoutParams();
			// The last row of a month gets the wider outer margin, and other rows get the same gap
			// as between cells.
			if (isLastChild(position)) {
				params.bottomMargin = leftPadding;
			} else {
				params.bottomMargin = pictureSpan * 2;
			}
		}

		return convertView;
	}

}
