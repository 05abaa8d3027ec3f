/*
 * Builds the group-album day list: each group header shows the uploader's avatar, name and date,
 * and each picture's top marker reflects its pinned flag. Item layout, positions and the date
 * logic (getFinalTime) come from the base adapter; this subclass only fills the group-specific
 * views.
 */
package com.android.opo.album.group;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.album.AlbumActivity;
import com.android.opo.album.AlbumDayListAdapter;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.widget.img.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupAlbumDayListAdapter extends AlbumDayListAdapter {
    /**
     * Caches the header's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class GroupViewHolder {
        RoundedImageView header;
        TextView date;
        TextView name;

        GroupViewHolder(View v) {
            header = (RoundedImageView) v
                    .findViewById(R.id.item_header);
            date = (TextView) v
                    .findViewById(R.id.item_date);
            name = (TextView) v
                    .findViewById(R.id.item_name);
        }

    }

    /**
     * RGB_565 halves avatar memory against ARGB_8888; the same loading image covers the loading,
     * empty-URL and failed states.
     */
    private DisplayImageOptions headerOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnLoading(R.drawable.ic_header_loading)
            .showImageForEmptyUri(R.drawable.ic_header_loading)
            .showImageOnFail(R.drawable.ic_header_loading).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
            .build();
    public GroupAlbumDayListAdapter(AlbumActivity act) {
        super(act);
    }

    @Override
    protected View getGroup(View convertView, int position) {
        GroupViewHolder holder;

        // A new row is inflated only when there is none to recycle; the tag then always holds a
        // GroupViewHolder.
        if(convertView == null) {
            convertView = LayoutInflater.from(act).inflate(R.layout.album_group_day_list_item_head, null);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Assumes the item at a header position is a GroupAlbumGroup, as produced when the
        // activity splits the day list.
        GroupAlbumGroup group = (GroupAlbumGroup)getItem(position);
        holder.date.setText(group.getFinalTime(act, currYear));
        holder.name.setText(group.username);
        // Caches the avatar under the header's fileId rather than its URL.
        ImageLoader.getInstance().displayImage(group.header.url, holder.header, headerOptions, group.header.fileId);

        return convertView;
    }

    @Override
    protected void handleTop(AlbumDoc doc, ImageView top) {
        GroupAlbumDoc groupAlbumDoc = (GroupAlbumDoc)doc;
        // INVISIBLE, not GONE, keeps the marker's space, so the layout does not shift between
        // pinned and unpinned items.
        if (groupAlbumDoc.top == 0) {
            top.setVisibility(View.INVISIBLE );
        } else {
            top.setVisibility(View.VISIBLE);
        }
    }


}
