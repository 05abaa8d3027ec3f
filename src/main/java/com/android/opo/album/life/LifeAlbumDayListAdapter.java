/*
 * Day-list adapter for life albums: each group header shows its date and, when present, its
 * description, and the top marker is never shown.
 */
package com.android.opo.album.life;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.album.AlbumActivity;
import com.android.opo.album.AlbumDayListAdapter;
import com.android.opo.album.AlbumDoc;

public class LifeAlbumDayListAdapter extends AlbumDayListAdapter {

	public LifeAlbumDayListAdapter(AlbumActivity act) {
		super(act);
	}

	@Override
	protected View getGroup(View convertView, int position) {
		GroupViewHolder holder=null;
		// Reuses a recycled header view and its holder when one is given, and inflates a new one
		// otherwise.
		if(convertView==null){
			convertView = LayoutInflater.from(act).inflate(R.layout.album_life_day_list_item_head, null);
			holder = new GroupViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		holder.desc.setVisibility(View.VISIBLE);
		holder.date.setVisibility(View.VISIBLE);

		LifeAlbumGroup data = (LifeAlbumGroup)getItem(position);
		// Formatting is given currYear, presumably so it can shorten dates in the current year.
		holder.date.setText(data.getFinalTime(act,currYear));//日期

		// Desc visibility is set on every bind, because a recycled view may still carry the
		// previous group's state.
		if(TextUtils.isEmpty(data.desc)) {
			holder.desc.setVisibility(View.GONE);
		}else{
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(data.desc);
		}

		return convertView;
	}

	private class GroupViewHolder{
		TextView date;
		TextView desc;

		GroupViewHolder(View view){
			date = (TextView) view.findViewById(R.id.item_date);
			desc = (TextView) view.findViewById(R.id.item_desc);
		}
	}

	@Override
	protected void handleTop(AlbumDoc doc,ImageView top){
		// Life-album documents never show the top marker.
		top.setVisibility(View.GONE);
	}
}
