/*
 * Feeds a ListView with an album's day view: a header, group rows built by the abstract getGroup,
 * and rows of one or two pictures. The data is the activity's lstAlbumDayDisplayData list itself,
 * so changes made there show once the adapter is refreshed. getItemViewType picks the row kind
 * from each element's class: Album, AlbumGroup, or an AlbumDoc[] pair. Each picture row sizes its
 * views from the screen width, sets a placeholder colour, starts an ImageLoader load and routes
 * taps to act.onClickAlbumDayDoc, while subclasses supply the top flag through handleTop.
 */
package com.android.opo.album;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.opo.R;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public abstract class AlbumDayListAdapter extends BaseAdapter {

	private final String TAG = AlbumDayListAdapter.class.getSimpleName();
	
	protected AlbumActivity act;

	private List<Object> allData;

	private int column;

	protected int leftPadding;

	protected int pictureSpan;

	private final int HEADER = 0;
	private final int GROUP = 1;
	private final int DOUBLE_PIC = 2;
	private final int SINGLE_PIC = 3;
	
	/**
	 * Each inner array holds the picture, top-flag and type-icon view ids for one column, and its
	 * length fixes the column count at 2.
	 */
	protected final int[][] IDS = new int[][]{{R.id.item_pic_1,R.id.item_top_flag_1, R.id.item_type_1},{R.id.item_pic_2,R.id.item_top_flag_2 ,R.id.item_type_2}};

	protected int currYear;
	
	public AlbumDayListAdapter(AlbumActivity act) {
		this.act = act;
		this.allData = act.lstAlbumDayDisplayData;
		leftPadding = act.getResources().getDimensionPixelSize(R.dimen.al_head_lr_margin);
		pictureSpan = act.getResources().getDimensionPixelSize(R.dimen.al_item_lr_padding);
		currYear = OPOTools.getCurrYear();
		column = IDS.length;   
	}

	public int getColumn() {
		return column;
	}

	/**
	 * Uses the full row width minus both side paddings; a landscape picture keeps its aspect and
	 * anything else is shown square. For example, screen 1080 and leftPadding 30 give 1020 x 680
	 * for ratio 1.5, and 1020 x 1020 for ratio 0.75.
	 */
	private Point getSinglePictureSize(float ratio) {
		int width = AppInfoMgr.get().screenWidth - leftPadding * 2;

		if (ratio > 1) {
			int height = (int) (width / ratio);
			return new Point(width, height);
		}else {
			return new Point(width, width);
		}
	}
	
	// Sizes both pictures of a row to the same height so that together they fill the row width
	private Point[] getDoublePictureSize(AlbumDoc[] rowDoc) {
		Point[] points = null;
		// total is the screen width minus leftPadding and pictureSpan on each side.
		float total = (float) AppInfoMgr.get().screenWidth - (pictureSpan + leftPadding) * 2;

		for (int i = 0; i < rowDoc.length; i++) {
			// If either picture lacks a width or height, both cells fall back to squares of half
			// the available width.
			if (rowDoc[i].width == 0 | rowDoc[i].height == 0) {
				int width = (int) (total / 2f);
				points = new Point[2];
				points[0] = new Point(width, width);
				points[1] = new Point(width, width);
				return points;
			}
		}
		float leftWidth = (float) rowDoc[0].width;
		float leftHeight = (float) rowDoc[0].height;
		float rightWidth = (float) rowDoc[1].width;
		float rightHeight = (float) rowDoc[1].height;
		// Both branches below yield the left width over the right width once the right picture is
		// scaled to the left's height, that is leftWidth / (rightWidth * leftHeight /
		// rightHeight).
		float oldRatio = leftWidth / leftHeight;
		float heightRatio = leftHeight / rightHeight;

		float ratio;
		if (heightRatio > 1) {
			rightWidth *= heightRatio;
			ratio = leftWidth / rightWidth;
		} else {
			ratio = leftWidth / heightRatio / rightWidth;
		}

		// Splitting total in that ratio makes the two widths sum to total, and the shared height
		// follows from the left aspect, capped at the screen width. Example: left 400x300, right
		// 300x600 and total 1000 give ratio 2.67, widths 727 and 272, and a height of 545 for
		// both.
		float newRightWidth = total / (1 + ratio);
		float newLeftWidth = newRightWidth * ratio;
		float newLeftHeight = newLeftWidth / oldRatio;
		if (newLeftHeight > AppInfoMgr.get().screenWidth) {
			newLeftHeight = AppInfoMgr.get().screenWidth;
		}

		float newRightHeight = newLeftHeight;

		points = new Point[2];
		points[0] = new Point((int) newLeftWidth, (int) newLeftHeight);
		points[1] = new Point((int) newRightWidth, (int) newRightHeight);
		return points;
	}

	@Override
	public int getCount() {
		return allData.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null, which isLastChild relies on when it probes the row
		// after the last one.
		if (position < getCount()) {
			return allData.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four type constants, all of which lie below this count as Android requires.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {

		int res = 0;
		Object obj = getItem(position);
		if (obj instanceof Album) {
			res = HEADER;
		} else if (obj instanceof AlbumGroup) {
			res = GROUP;
		} else {
			// Any other element must be an AlbumDoc array with at least two slots; the row counts
			// as double only when both slots are filled.
			AlbumDoc[] docRow = (AlbumDoc[]) obj;
			if (docRow[0] != null && docRow[1] != null) {
				res = DOUBLE_PIC;
			} else {
				res = SINGLE_PIC;
			}
		}
		return res;

	};

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		int type = getItemViewType(position);
		switch (type) {
		case HEADER:
			convertView = getHeader(convertView);
			break;
		case GROUP:
			convertView = getGroup(convertView, position);
			break;
		case DOUBLE_PIC:
			convertView = getDoublePicture(convertView, position);
			break;
		case SINGLE_PIC:
			convertView = getSinglePicture(convertView, position);
			break;
		default:
			convertView = getHeader(convertView);
			break;
		}
		return convertView;
	}

	private class HeaderViewHolder {
		View v;

		public HeaderViewHolder(View v) {
			this.v = v;
		}
	}

	private View getHeader(View convertView) {
		HeaderViewHolder holder;
		if (convertView == null) {
			// A header view is created once per recycled slot and refreshed on every bind, so it
			// shows the activity's album and state at bind time.
			convertView = new AlbumListHeaderView(act);
			holder = new HeaderViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		((AlbumListHeaderView) holder.v).refresh();
		return convertView;
	}

	protected abstract View getGroup(View convertView, int position);

	private class ChildViewHolderDouble {
		ImageView[] pictures = new ImageView[IDS.length];
		ImageView[] top = new ImageView[IDS.length];
		ImageView[] type = new ImageView[IDS.length];

		ChildViewHolderDouble(View convertView) {
			for (int i = 0; i < pictures.length; i++) {
				pictures[i] = (ImageView) convertView.findViewById(IDS[i][0]);
				top[i] = (ImageView) convertView.findViewById(IDS[i][1]);
				type[i] = (ImageView) convertView.findViewById(IDS[i][2]);
			}
		}
	}

	private View getDoublePicture(View convertView, int position) {
		ChildViewHolderDouble doubleHolder;

		if (convertView == null) {
			convertView = View.inflate(act, R.layout.album_day_list_item_1, null);
			doubleHolder = new ChildViewHolderDouble(convertView);
			convertView.setTag(doubleHolder);
		} else {
			doubleHolder = (ChildViewHolderDouble) convertView.getTag();
		}
		final AlbumDoc[] docRow = (AlbumDoc[]) getItem(position);
		Point[] picturesSize = getDoublePictureSize(docRow);
		for (int i = 0; i < docRow.length; i++) {
			final AlbumDoc doc = docRow[i];
			String path = doc.topPic.url;
			// The "double" suffix gives this picture an id different from the one getSinglePicture
			// builds for the same file.
			String fileId = String.format("%s_%s", doc.topPic.fileId, "double");

			int type = doc.type;

			FrameLayout picParent = (FrameLayout) doubleHolder.pictures[i].getParent();
			// The size is set on the FrameLayout that holds the picture, whose layout params are
			// LinearLayout ones.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) picParent.getLayoutParams();
			params.width = picturesSize[i].x;
			params.height = picturesSize[i].y;

			// The last row of a group, or of the whole list, gets leftPadding below it; every
			// other row gets twice pictureSpan.
			if (isLastChild(position)) {
				params.bottomMargin = leftPadding;
			} else {
				params.bottomMargin = 2 * pictureSpan;
			}

			// The type icon is hidden for type 1 and shown for any other type.
			if (type == 1) {
				doubleHolder.type[i].setVisibility(View.GONE);
			} else {
				doubleHolder.type[i].setVisibility(View.VISIBLE);
			}
			handleTop(doc, doubleHolder.top[i]);

			// The colour index is 2 * position + column, so row 5 uses indexes 10 and 11.
			int color = AppInfoMgr.get().getPicLoadingColor(docRow.length * position + i);
			doubleHolder.pictures[i].setBackgroundColor(color);
			
			ImageLoader.getInstance().displayImage(path, doubleHolder.pictures[i], act.options,
					new SimpleImageLoadingListener() {
						// When the bitmap arrives, the placeholder colour is replaced by bg_blank.
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView img = (ImageView) view;
							img.setImageBitmap(loadedImage);
							img.setBackgroundResource(R.drawable.bg_blank);
						}
					}, null, fileId);
			// The listener is replaced on every bind, so a recycled view opens the doc of its
			// current row.
			doubleHolder.pictures[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					act.onClickAlbumDayDoc(doc.docId);
				}
			});
		}
		return convertView;
	}

	protected abstract void handleTop(AlbumDoc doc, ImageView top);

	private class ChildViewHolderSingle {
		ImageView picture;
		ImageView top;
		ImageView type;

		ChildViewHolderSingle(View convertView) {
			picture = (ImageView) convertView.findViewById(R.id.item_pic_1);
			top = (ImageView) convertView.findViewById(R.id.item_top_flag_1);
			type = (ImageView) convertView.findViewById(R.id.item_type_1);
		}
	}

	/**
	 * Returns true when the next element is missing or is a group, meaning this row closes its
	 * group.
	 */
	private boolean isLastChild(int position) {
		Object obj = getItem(position + 1);
		if (obj == null || obj instanceof AlbumGroup) {
			return true;
		} else {
			return false;
		}
	}

	private View getSinglePicture(View convertView, int position) {
		AlbumDoc doc;
		ChildViewHolderSingle singleHolder;
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.album_day_list_item_2, null);
			singleHolder = new ChildViewHolderSingle(convertView);
			convertView.setTag(singleHolder);
		} else {
			singleHolder = (ChildViewHolderSingle) convertView.getTag();
		}

		AlbumDoc[] docRow = (AlbumDoc[]) getItem(position);
		doc = null;
		int color = 0;
		// Takes the first filled slot. A doc in the left slot gets colour index 2 * position + 1,
		// and a doc in the right slot gets index 0. If both slots are empty, the view is returned
		// without being bound.
		for (int i = 0; i < docRow.length; i++) {
			doc = docRow[i];
			if (doc != null) {
				if (i == 0) {
					color = AppInfoMgr.get().getPicLoadingColor(position * 2 + 1);
				} else {
					color = AppInfoMgr.get().getPicLoadingColor(0);
				}
				break;
			}
		}

		if (doc != null) {
			float ratio = doc.width / (float) doc.height;
			Point size = getSinglePictureSize(ratio);
			// Unlike the double row, the size here is set on the picture's own RelativeLayout
			// params.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) singleHolder.picture.getLayoutParams();
			params.width = size.x;
			params.height = size.y;

			if (isLastChild(position)) {
				params.bottomMargin = leftPadding;
			} else {
				params.bottomMargin = 2 * pictureSpan;
			}
			handleTop(doc, singleHolder.top);

			if (doc.type == 1) {
				singleHolder.type.setVisibility(View.GONE);
			} else {
				singleHolder.type.setVisibility(View.VISIBLE);
			}

			String path = doc.topPic.url;
			String fileId = String.format("%s_%s", doc.topPic.fileId, "single");
			
			// Copied into a final local so the click listener below can capture it.
			final String docId = doc.docId;
			singleHolder.picture.setBackgroundColor(color);
			ImageLoader.getInstance().displayImage(path, singleHolder.picture, act.options,
					new SimpleImageLoadingListener() {
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView img = (ImageView) view;
							img.setImageBitmap(loadedImage);
							img.setBackgroundResource(R.drawable.bg_blank);
						}
					}, null, fileId);
			singleHolder.picture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					act.onClickAlbumDayDoc(docId);
				}
			});
		}

		return convertView;
	}

}
