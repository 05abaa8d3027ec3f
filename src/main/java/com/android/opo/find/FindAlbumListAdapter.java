/*
 * Binds each album of a list it shares with its owner, who adds to it and then calls
 * notifyDataSetChanged. Rows are inflated once and reused through a ViewHolder kept as the view
 * tag. A click on a row passes that row's album to onClickAlbum, which the subclass supplies.
 */
package com.android.opo.find;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.util.AppInfoMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 发现页的公开相册列表：封面、名称、简介、照片数，群相册还显示成员数。
 * 列表与调用者共用。
 */
public abstract class FindAlbumListAdapter extends BaseAdapter {
	private BaseActivity act;
	private List<Album> lstAlbum;
	private DisplayImageOptions options;
	private Point pictureSize;

	public FindAlbumListAdapter(BaseActivity act, List<Album> lst) {
		this.act = act;
		this.lstAlbum = lst;
		int width = AppInfoMgr.get().screenWidth;
		// The cover size is the screen width by half of it; for example, a width of 1080 gives
		// 1080x540.
		pictureSize = new Point(width, width / 2);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.bg_home_album_default_2)
				.showImageForEmptyUri(R.drawable.bg_home_album_default_2)
				.showImageOnFail(R.drawable.bg_home_album_default_2)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 向服务器请求的封面尺寸
	 */
	public Point getPictureSize() {
		return pictureSize;
	}

	protected abstract void onClickAlbum(Album album);

	@Override
	public int getCount() {
		return lstAlbum.size();
	}

	@Override
	public Album getItem(int position) {
		return lstAlbum.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			// Recycled rows reuse the stored ViewHolder, so findViewById runs only once per row
			// view.
			convertView = View.inflate(act, R.layout.find_view_list_item, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final Album album = getItem(position);
		vh.name.setText(album.name);
		vh.desc.setText(album.desc);
		// Visibility is set on every bind because a recycled row keeps the state of the album it
		// showed before.
		vh.desc.setVisibility(TextUtils.isEmpty(album.desc) ? View.GONE : View.VISIBLE);
		vh.photoCount.setText(String.valueOf(album.docNum));
		if (album instanceof GroupAlbum) {
			vh.memberCount.setVisibility(View.VISIBLE);
			vh.memberCount.setText(String.valueOf(((GroupAlbum) album).userNum));
		} else {
			vh.memberCount.setVisibility(View.GONE);
		}
		// album.cover must not be null here. Its fileId plus "_cover" is passed as the last
		// argument.
		ImageLoader.getInstance().displayImage(album.cover.url, vh.cover, options,
				album.cover.fileId + "_cover");

		// The listener is replaced on every bind, so a recycled row opens the album it now shows,
		// not an earlier one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAlbum(album);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name;
		TextView desc;
		TextView photoCount;
		TextView memberCount;

		ViewHolder(View v) {
			cover = (ImageView) v.findViewById(R.id.image_photo);
			name = (TextView) v.findViewById(R.id.text_name);
			desc = (TextView) v.findViewById(R.id.item_desc);
			photoCount = (TextView) v.findViewById(R.id.text_photo_count);
			memberCount = (TextView) v.findViewById(R.id.text_member_count);
		}
	}
}
