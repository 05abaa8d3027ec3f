/*
 * Abstract screen listing albums in a pull-to-refresh list, fetched page by page with a time
 * cursor. Subclasses decide what tapping an album does by implementing onClickItem. Pulling down
 * resets the cursor to 0 and reloads. Reaching the last row fetches the next page, unless the
 * server has signalled the end or a load is already in flight. getData sends SimpleAlbumListRH
 * with the cursor and albumId, then merges the albums it returns into uploadAlba. Requests still
 * pending are cancelled by TAG in onDestroy.
 */
package com.android.opo.upload;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar3Controler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public abstract class SimpleAlbumListActivity extends BaseActivity implements
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private DisplayImageOptions options;
	/**
	 * Paging cursor: 0 asks for the first page, and -1 (set from a response) means there are no
	 * more pages. Any other value is sent back to fetch the next page.
	 */
	private int time = 0;
	private ArrayList<SimpleAlbum> uploadAlba = new ArrayList<SimpleAlbum>();
	/**
	 * Keeps onLastItemVisible from firing a second load-more while one is still pending.
	 */
	private boolean isPullupRefresh = false;
	private TitleBar3Controler titleBar3Controler;
	/**
	 * Taken from the intent and sent with every page request.
	 */
	private String albumId;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single placeholder covers loading, failure and empty URLs. RGB_565 uses 2 bytes per
		// pixel instead of ARGB_8888's 4, which halves memory per cover.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.bg_home_album_default_2)
				.showImageOnFail(R.drawable.bg_home_album_default_2)
				.showImageForEmptyUri(R.drawable.bg_home_album_default_2)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
		albumId = getIntent().getStringExtra("albumId");
		title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title))
			setTitle(title);
		setContentView(R.layout.upload_album);
		initView();
	}

	private void initView() {
		titleBar3Controler = new TitleBar3Controler(this, true);
		titleBar3Controler.arrowImg.setVisibility(View.GONE);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(
				R.color.comment_loading_text_color);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		// The header view is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(View.inflate(this, R.layout.upload_album_header,
				null));
		listView.setSelector(getResources().getDrawable(R.drawable.bg_blank));
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		// getData is only called from onRefresh and onLastItemVisible, so the first page arrives
		// through the refresh this triggers.
		pullToRefreshListView.setRefreshing();
	}

	private void getData() {
		final SimpleAlbumListRH rh = new SimpleAlbumListRH(this, time, albumId,
				0);
		OPORequest request = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					public void onResponse(RequestHandler response) {
						pullToRefreshListView.onRefreshComplete();
						// Every answer releases the load-more guard.
						isPullupRefresh = false;
						if (!TextUtils.isEmpty(rh.failReason))
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						else {
							// A non-zero cursor means this was a load-more, so it appends. A zero
							// cursor means a refresh, so it replaces the list.
							if (time == 0)
								uploadAlba.clear();
							uploadAlba.addAll(rh.uploadAlbums);
							time = rh.time;
							adapter.notifyDataSetChanged();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						pullToRefreshListView.onRefreshComplete();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
						// A failed load releases the guard and keeps the cursor, so reaching the
						// end again retries the same page.
						isPullupRefresh = false;
					}
				});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void onLastItemVisible() {
		// The server reported the end of the list, so no further request is sent.
		if (time == -1) {
			return;
		}
		if (!isPullupRefresh) {
			isPullupRefresh = true;
			getData();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A zero cursor makes the response clear the list before adding the fetched albums.
		time = 0;
		getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return uploadAlba.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read directly from uploadAlba in getView, so these adapter lookups are not
			// relied on.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(SimpleAlbumListActivity.this)
						.inflate(R.layout.upload_album_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SimpleAlbum uploadAlbum = uploadAlba.get(position);
			// For fileId "abc" this builds "abc_smallCover", which displayImage receives alongside
			// the cover URL.
			String fileId = String.format("%s_%s",
					uploadAlbum.picture.fileId, "smallCover");
			holder.nameTv.setText(uploadAlbum.albumName);
			ImageLoader.getInstance().displayImage(
					uploadAlbum.picture.url, holder.imageView,
					options, fileId);
			
			// The listener is set on every bind, so a recycled row opens the album it currently
			// shows rather than the one it was created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickItem(uploadAlbum);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView nameTv;

			public ViewHolder(View convertView) {
				this.imageView = (ImageView) convertView
						.findViewById(R.id.upload_album_iv);
				this.nameTv = (TextView) convertView
						.findViewById(R.id.upload_album_name);
			}
		}
	};
	
	/**
	 * Called with the tapped album. Subclasses supply the action.
	 */
	protected abstract void onClickItem(SimpleAlbum album);
}
