/*
 * Binds a list of group album members to rows that show an avatar, a name and a sex icon, and
 * passes row taps to the subclass through onItemClick. The adapter keeps the caller's list by
 * reference, so changes the caller makes appear after the adapter is refreshed. Rows are recycled,
 * and a ViewHolder stored in each view's tag caches the child views.
 */
package com.android.opo.album.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.widget.img.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public abstract class GroupAlbumMemberLstAdapter extends BaseAdapter {
	private List<GroupAlbumMember> lstMember;
	private Context context;
	private DisplayImageOptions options;

	GroupAlbumMemberLstAdapter(Context context, List<GroupAlbumMember> lstMember) {
		this.context = context;
		this.lstMember = lstMember;
		
		// Avatars show the same placeholder while loading, for an empty URL and on failure. They
		// are cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.ic_header_loading)
		.showImageForEmptyUri(R.drawable.ic_header_loading)
		.showImageOnFail(R.drawable.ic_header_loading)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}
	
	public DisplayImageOptions getImageLoaderOptions() {
		return options;
	}

	@Override
	public int getCount() {
		return lstMember.size();
	}

	@Override
	public GroupAlbumMember getItem(int position) {
		return lstMember.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.album_group_member_list_item, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		final GroupAlbumMember info = getItem(position);
		ImageLoader.getInstance().displayImage(info.header.url, vh.header, options, info.header.fileId);
		vh.name.setText(info.name);
		
		// Only value 1 shows the male icon, and 0 or any other value shows the other icon.
		if (info.sex == 1) {
			vh.sex.setImageResource(R.drawable.ic_male);
		} else {
			vh.sex.setImageResource(R.drawable.ic_famale);
		}
		
		// A new listener is set on every bind, so a recycled row reports the member it shows now,
		// not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick(info);
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		RoundedImageView header;
		TextView name;
		ImageView sex;

		ViewHolder(View v) {
			header = (RoundedImageView) v.findViewById(R.id.header);
			name = (TextView) v.findViewById(R.id.title);
			sex = (ImageView) v.findViewById(R.id.flag);
		}
	}
	
	public abstract void onItemClick(GroupAlbumMember member);
}
