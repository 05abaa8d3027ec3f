/*
 * Theme store screen: pages a recommended theme list from the server into a ListView and lets each
 * row be downloaded, applied to an album, or opened for details. loadData fetches one page at a
 * time, guarded by isLoading and driven by nextId, and the scroll listener asks for the next page
 * at the list end. Downloads run through DownLoadTheme, and a row shows its downloading state
 * until the ACTION_THEME broadcast, caught by the receiver, marks the matching theme as
 * downloaded. Locally unzipped themes are found by the static getLocalThemes, which needs only a
 * Context.
 */
package com.android.opo.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主题商店: 推荐主题列表, 下载, 查看详情; 顶部入口到我的主题
 */
public class ChoiceThemeActivity extends BaseActivity {

	private ListView listView;
	private ThemeAdapter adapter;
	private List<Theme> themes = new ArrayList<Theme>();
	/**
	 * Empty means the next load is the first page; after each load it holds the server's cursor,
	 * and empty again means there are no further pages.
	 */
	private String nextId = "";
	/**
	 * Stops overlapping requests while scroll events keep firing at the list end.
	 */
	private boolean isLoading;
	private DisplayImageOptions options;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every theme with the broadcast versionName is flipped to downloaded, so duplicates
			// in the list all update.
			String versionName = intent.getStringExtra("versionName");
			for (Theme theme : themes) {
				if (theme.versionName.equals(versionName)) {
					theme.isDownLoad = true;
					theme.isDownLoading = false;
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.theme);
		setContentView(R.layout.setting_theme);
		new TitleBar1Controler(this);

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		findViewById(R.id.theme_parent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMyTheme();
			}
		});

		listView = (ListView) findViewById(R.id.list_view);
		adapter = new ThemeAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滑到底部时加载下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !TextUtils.isEmpty(nextId)) {
					// With 20 items, first visible 15 and 5 visible, 15 + 5 >= 20 triggers a load;
					// an empty nextId blocks it, so the first page comes only from onCreate.
					loadData();
				}
			}
		});

		// Registered before the first load and removed in onDestroy, so finished downloads update
		// the rows while this screen exists.
		registerReceiver(receiver, new IntentFilter(DownLoadTheme.ACTION_THEME));
		loadData();
	}

	private void loadData() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Decided before sending: the first page replaces the list, later pages append to it.
		final boolean firstPage = TextUtils.isEmpty(nextId);
		final ThemeListRH rh = new ThemeListRH(this, UserMgr.get().uInfo.token, nextId, getLocalThemes(this));
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				isLoading = false;
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					if (firstPage) {
						themes.clear();
					}
					themes.addAll(rh.themes);
					nextId = rh.nextId;
					adapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure nextId stays as it was, so the next scroll to the end retries the
				// same page.
				isLoading = false;
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/** 已下载到本机的主题: 主题目录下每个含 config.json 的文件夹 */
	public static ArrayList<Theme> getLocalThemes(Context context) {
		ArrayList<Theme> lst = new ArrayList<Theme>();
		File[] dirs = new File(FileMgr.getCommonThemePath(context)).listFiles();
		// listFiles gives null when the theme folder is missing or unreadable, and an empty list
		// is returned then.
		if (dirs == null) {
			return lst;
		}
		for (File dir : dirs) {
			if (!dir.isDirectory()) {
				continue;
			}
			// Only folders that hold a config file count as themes.
			String conf = FileMgr.getThemeConfFile(context, dir.getName());
			if (!new File(conf).exists()) {
				continue;
			}
			Theme theme = OPOTools.readOPONodeFromDiskCache(conf, Theme.class);
			// A config without a versionName falls back to the folder name.
			if (TextUtils.isEmpty(theme.versionName)) {
				theme.versionName = dir.getName();
			}
			theme.isDefault = Theme.DEFAULT_VERSION_NAME.equals(theme.versionName);
			// Everything found here is on disk, so it is always marked downloaded.
			theme.isDownLoad = true;
			lst.add(theme);
		}
		return lst;
	}

	private void toMyTheme() {
		Intent i = new Intent(this, MyThemeActivity.class);
		i.putExtra("theme", getLocalThemes(this));
		startActivity(i);
		enterAnim();
	}

	private void toDetails(Theme theme) {
		Album album = new Album();
		album.themeId = "";
		Intent i = new Intent(this, ThemeDetailsActivity.class);
		i.putExtra("theme", theme);
		i.putExtra("album", album);
		startActivity(i);
		enterAnim();
	}

	/** 没有指定相册时, 使用主题要先选相册 */
	private void toSelectAlbum(Theme theme) {
		Intent i = new Intent(this, ThemeSimpleAlbumListActivity.class);
		i.putExtra("title", getString(R.string.select_album));
		i.putExtra("versionName", theme.versionName);
		startActivity(i);
		enterAnim();
	}

	private void download(final Theme theme) {
		new DownLoadTheme(this) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The row switches to its downloading label before the transfer starts; success
				// arrives later through the broadcast, not through this object.
				theme.isDownLoading = true;
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onError() {
				// Resetting the flag before super shows its toast lets the row offer the download
				// again.
				theme.isDownLoading = false;
				adapter.notifyDataSetChanged();
				super.onError();
			}
		}.download(theme.versionName, theme.url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; cancelling by TAG drops any page request still
		// in flight.
		unregisterReceiver(receiver);
		GlobalXUtil.get().cancelRequest(TAG);
	}

	private class ThemeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return themes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; every field and both click listeners are rebound each time, so a
			// reused view keeps none of another theme's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChoiceThemeActivity.this).inflate(
						R.layout.setting_theme_item_one, parent, false);
			}
			final Theme theme = themes.get(position);
			ImageView thumb = (ImageView) convertView.findViewById(R.id.rounded_imageview);
			TextView nameTv = (TextView) convertView.findViewById(R.id.theme_name);
			TextView descTv = (TextView) convertView.findViewById(R.id.theme_describe);
			TextView btn = (TextView) convertView.findViewById(R.id.theme_btn);

			nameTv.setText(theme.name);
			// A size of "3" shows as "3M", and an empty size shows nothing.
			descTv.setText(TextUtils.isEmpty(theme.size) ? "" : theme.size + "M");
			thumb.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(position));
			ImageLoader.getInstance().displayImage(theme.thumbs.url, thumb, options, theme.thumbs.fileId);

			// Downloading is checked before downloaded, so a theme mid-download shows only the
			// progress label.
			if (theme.isDownLoading) {
				btn.setText(R.string.theme_downloading_one);
				btn.setBackgroundResource(R.drawable.btn_theme_download);
			} else if (theme.isDownLoad) {
				btn.setText(R.string.theme_use);
				btn.setBackgroundResource(R.drawable.btn_code);
			} else {
				btn.setText(R.string.theme_download);
				btn.setBackgroundResource(R.drawable.btn_code);
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps while a download runs do nothing; a downloaded theme goes to album
					// selection instead of being fetched again.
					if (theme.isDownLoading) {
						return;
					}
					if (theme.isDownLoad) {
						toSelectAlbum(theme);
					} else {
						download(theme);
					}
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toDetails(theme);
				}
			});
			return convertView;
		}
	}
}
