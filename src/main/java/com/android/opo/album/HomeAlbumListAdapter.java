package com.android.opo.album;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.util.AppInfoMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Home album list: one row per album with its cover, name, photo count and, for a group album,
 * member count. The list is shared with the caller, which calls notifyDataSetChanged after
 * changing it.
 */
public abstract class HomeAlbumListAdapter extends BaseAdapter {

	private BaseActivity act;
	private List<Album> lstAlbum;
	private boolean isShowCount;
	private Point pictureSize;
	private DisplayImageOptions lifeOptions;
	private DisplayImageOptions groupOptions;

	/**
	 * @param isShowCount whether rows show the photo and member counts
	 */
	public HomeAlbumListAdapter(BaseActivity act, List<Album> lst, boolean isShowCount) {
		this.act = act;
		this.lstAlbum = lst;
		this.isShowCount = isShowCount;
		int width = AppInfoMgr.get().screenWidth;
		pictureSize = new Point(width, width / 2);
		lifeOptions = buildOptions(R.drawable.bg_home_album_default_1);
		groupOptions = buildOptions(R.drawable.bg_home_album_default_2);
	}

	private DisplayImageOptions buildOptions(int defaultCover) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(defaultCover)
				.showImageForEmptyUri(defaultCover)
				.showImageOnFail(defaultCover)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * Cover size asked from the server.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.home_album_list_item, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final Album album = getItem(position);
		vh.name.setText(album.name);
		vh.photoCount.setText(String.valueOf(album.docNum));
		boolean isGroup = album instanceof GroupAlbum;
		vh.photoCount.setVisibility(isShowCount ? View.VISIBLE : View.GONE);
		vh.photoIc.setVisibility(isShowCount ? View.VISIBLE : View.GONE);
		if (isShowCount && isGroup) {
			vh.memberCount.setVisibility(View.VISIBLE);
			vh.memberIc.setVisibility(View.VISIBLE);
			vh.memberCount.setText(String.valueOf(((GroupAlbum) album).userNum));
		} else {
			vh.memberCount.setVisibility(View.GONE);
			vh.memberIc.setVisibility(View.GONE);
		}
		// "<fileId>_cover" is the key the cover setting screen looks the cover up by.
		String url = album.cover == null ? null : album.cover.url;
		String key = album.cover == null ? null : album.cover.fileId + "_cover";
		ImageLoader.getInstance().displayImage(url, vh.cover, isGroup ? groupOptions : lifeOptions, key);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAlbum(album);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView cover;
		TextView name;
		ImageView photoIc;
		TextView photoCount;
		ImageView memberIc;
		TextView memberCount;

		ViewHolder(View v) {
			cover = (ImageView) v.findViewById(R.id.image_photo);
			name = (TextView) v.findViewById(R.id.text_name);
			photoIc = (ImageView) v.findViewById(R.id.ic_photo);
			photoCount = (TextView) v.findViewById(R.id.text_photo_count);
			memberIc = (ImageView) v.findViewById(R.id.ic_member_1);
			memberCount = (TextView) v.findViewById(R.id.text_member_count);
		}
	}
}
