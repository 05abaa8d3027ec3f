/*
 * Shows a pull-to-refresh list of the signed-in user's themes, where each row can be downloaded,
 * applied to an album, opened for details or removed. A refresh empties the cursor and loads the
 * first page through MyDetailsRH, merging in themes from the "theme" extra that the server did not
 * return. Scrolling to the last row loads further pages while the cursor is non-empty. The shared
 * themes list backs the adapter, and each change to it or to a theme's flags is followed by
 * notifyDataSetChanged. A title-bar toggle switches the row buttons between apply/download actions
 * and removal, and a broadcast on "opo.theme.broadcast.action" puts the list back into its
 * refreshing state.
 */
package com.android.opo.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.img.RoundedImageView;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshBase.OnLastItemVisibleListener;
import com.android.opo.ui.widget.lst.PullToRefreshBase.OnRefreshListener;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的主题
 */
public class MyThemeActivity extends BaseActivity implements
		OnLastItemVisibleListener, OnRefreshListener {

	private static final String TAG = "MY_THEME_ACTIVITY";
	/**
	 * Edit-mode flag toggled by dealWithTheme; while true, row buttons offer removal instead of
	 * download or use.
	 */
	private boolean isDelete;
	MyThemeAdapter adapter;
	/**
	 * Theme picked while no album id is known, kept so onActivityResult case 130 can apply it once
	 * an album choice comes back.
	 */
	Theme uploadTheme;
	/**
	 * Rows shown by the adapter; replaced by a first-page load and appended to by later pages.
	 */
	private ArrayList<Theme> themes = new ArrayList<Theme>();
	/**
	 * Paging cursor: empty means the next load starts from the first page; it is overwritten by
	 * each successful response.
	 */
	private String nextId;
	private ListView listView;
	private TitleBar1Controler titleBar1Controler;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Set only by onLastItemVisible and cleared when a paged request finishes, with or without
	 * success, so at most one next-page request runs at a time.
	 */
	private boolean isPullupRefresh = false;
	private OPOProgressDialog progressDialog;
	private DisplayImageOptions options;
	/**
	 * versionName of the applied theme; it is sent with each list request and updated whenever a
	 * theme is applied.
	 */
	private String checkThemeId;

	/**
	 * Themes passed in as the "theme" extra, merged into the first page by versionName.
	 */
	private ArrayList<Theme> downTheme = new ArrayList<Theme>();
	/**
	 * Null when no "album" extra was given; postUseTheme turns null into "" before sending.
	 */
	private String albumId;
	private Album album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.my_theme);
		downTheme = (ArrayList<Theme>) this.getIntent().getSerializableExtra(
				"theme");
		// Without an "album" extra a new Album with an empty themeId is used, so later reads of
		// album fields still work.
		if (this.getIntent().getSerializableExtra("album") != null) {
			album = (Album) this.getIntent().getSerializableExtra("album");
			albumId = album.id;
		} else {
			album = new Album();
			album.themeId = "";
			albumId = null;
		}
		checkThemeId = album.themeId;
		// Thumbnails are cached in memory and on disk, decoded as RGB_565 at 2 bytes per pixel,
		// with EXIF orientation applied.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
		setContentView(R.layout.my_theme);
		initView();
	}

	private void initView() {
		titleBar1Controler = new TitleBar1Controler(this);
		titleBar1Controler.rightTxt.setText(R.string.edit_btn);
		titleBar1Controler.rightTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealWithTheme();
			}

		});
		adapter = new MyThemeAdapter(this);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.my_theme_list);
		pullToRefreshListView.setBackgroundColor(getResources().getColor(
				R.color.main_bg));
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(
				R.color.comment_loading_text_color);

		listView = pullToRefreshListView.getRefreshableView();
		listView.setSelector(getResources().getDrawable(R.drawable.bg_blank));
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		progressDialog = new OPOProgressDialog(this);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		// Puts the list into its refreshing state at start, the same call the broadcast receiver
		// makes to reload.
		pullToRefreshListView.setRefreshing();
		IntentFilter filter = new IntentFilter("opo.theme.broadcast.action");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Flips edit mode, swaps the title-bar label between edit and finish, and redraws so getView
	 * picks the matching button state.
	 */
	private void dealWithTheme() {
		isDelete = !isDelete;
		if (isDelete) {
			titleBar1Controler.rightTxt.setText(R.string.finish_btn);
		} else {
			titleBar1Controler.rightTxt.setText(R.string.edit_btn);
		}
		adapter.notifyDataSetChanged();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			pullToRefreshListView.setRefreshing();
		}

	};

	/**
	 * Sends MyDetailsRH with the token, the cursor, checkThemeId and downTheme; the callbacks stop
	 * the spinner and dialog, then append or replace rows depending on the cursor sent.
	 */
	private void getData() {
		if (TextUtils.isEmpty(nextId)) {

		}
		String token = UserMgr.get().uInfo.token;
		// Captures the cursor at send time so the callback decides append versus replace by the
		// request, not by a nextId that may change meanwhile.
		final String reqNextId = nextId;
		final MyDetailsRH rh = new MyDetailsRH(MyThemeActivity.this, token,
				nextId, checkThemeId, downTheme);
		OPORequest request = new OPORequest(rh,
				new Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						pullToRefreshListView.onRefreshComplete();
						progressDialog.dismiss();
						// A non-empty failReason leaves the list unchanged; the spinner and dialog
						// are stopped and a page load may be tried again.
						if (!TextUtils.isEmpty(rh.failReason)) {
							if (!TextUtils.isEmpty(reqNextId)) {
								isPullupRefresh = false;
							}
						} else {
							// A non-empty cursor sent with the request means this response is a
							// further page, so it is appended.
							if (!TextUtils.isEmpty(reqNextId)) {
								isPullupRefresh = false;
								themes.addAll(rh.themes);
							} else {
								themes.clear();
								themes.addAll(rh.themes);
								// Example: passed versionNames {a, b} and a server page {b, c}
								// leave only a in the map, so themes becomes b, c, a; leftovers
								// follow HashMap order, not the passed order.
								Map<String, Theme> map = new HashMap<String, Theme>();
								for (Theme theme : downTheme) {
									map.put(theme.versionName, theme);
								}
								for (Theme theme : rh.themes) {
									if (map.get(theme.versionName) != null) {
										map.remove(theme.versionName);
									}
								}
								// 添加服务器未返回的已下载主题
								for (Map.Entry<String, Theme> entry : map
										.entrySet()) {
									themes.add(entry.getValue());
								}
							}
							// An empty cursor from the server stops onLastItemVisible from asking
							// for more.
							nextId = rh.nextId;
							adapter.notifyDataSetChanged();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure ends the spinner and dialog, shows a warning, and
						// keeps the current rows.
						pullToRefreshListView.onRefreshComplete();
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
						if (!TextUtils.isEmpty(reqNextId)) {
							isPullupRefresh = false;
						}
					}
				});
		GlobalXUtil.get().sendRequest(request);
	}

	@Override
	public void onLastItemVisible() {
		// Loads another page only when a cursor exists and no page request is pending.
		if (!TextUtils.isEmpty(nextId) && !isPullupRefresh) {
			isPullupRefresh = true;
			getData();
		}
	}

	@Override
	public void onClickBack() {
		Intent intent = new Intent();
		for (Theme theme : themes) {
			if (theme.isUsed && !theme.isDefault) {
				intent.putExtra("name", theme);
			}
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
		exitAnim();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Cancels any earlier request tagged TAG so only the latest apply is in flight, then sends
	 * PostUseThemeRH with albumId, versionName and type.
	 */
	private void postUseTheme(final Theme theme, int type) {
		GlobalXUtil.get().cancelRequest(TAG);
		if (albumId == null) {
			albumId = "";
		}
		final PostUseThemeRH rh = new PostUseThemeRH(this, albumId,
				theme.versionName, type);
		OPORequest request = new OPORequest(rh,
				new Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						if (!TextUtils.isEmpty(rh.failReason)) {
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						} else {
							// With no album id, albumId goes back to null and row flags are left
							// unchanged; only the success toast and redraw follow.
							if (album.id == null) {
								albumId = null;
							} else {
								// All used flags are cleared once the server takes the theme, so
								// at most one row shows as used.
								for (Theme item : themes) {
									item.isUsed = false;
								}
								theme.isUsed = true;
								checkThemeId = theme.versionName;
							}
							adapter.notifyDataSetChanged();
							OPOToast.show(R.drawable.ic_succeed,
									R.string.setting_success);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Emptying the cursor makes getData's response replace the list instead of appending.
		nextId = "";
		getData();
	}

	private class MyThemeAdapter extends BaseAdapter {

		Context context;

		public MyThemeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Theme theme = themes.get(position);
			ViewHolder holder = null;
			// Reuses a recycled row through the ViewHolder stored in its tag, inflating only when
			// none is offered.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.my_theme_item, null);
				holder.btnTv = (TextView) convertView
						.findViewById(R.id.theme_check_box);
				holder.roundedImageView = (RoundedImageView) convertView
						.findViewById(R.id.rounded_imageview);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.theme_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameTv.setText(theme.name);

			// Default themes show a bundled drawable; others get a loading colour chosen by
			// position behind the thumbnail load.
			if (theme.isDefault) {
				holder.roundedImageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.bg_default_theme));
			} else {
				holder.roundedImageView
						.setBackgroundColor(AppInfoMgr.get()
								.getPicLoadingColor(position));
				ImageLoader.getInstance().displayImage(theme.thumbs.url,
						holder.roundedImageView, options, theme.thumbs.fileId);
			}

			// In edit mode only rows that are neither used nor default offer removal; the rest
			// show a used label, or a default label for default themes.
			if (isDelete) {
				if (!theme.isUsed && !theme.isDefault) {
					holder.btnTv.setBackgroundResource(R.drawable.btn_theme_no);
					holder.btnTv.setTextColor(getResources().getColor(
							R.color.text_three));
					holder.btnTv.setText(R.string.theme_clear);
				} else {
					holder.btnTv.setBackgroundColor(getResources().getColor(
							R.color.white));
					holder.btnTv.setTextColor(getResources().getColor(
							R.color.text_three));
					holder.btnTv.setText(R.string.theme_used);
					if (theme.isDefault) {
						holder.btnTv.setText(R.string.theme_default);
					}
				}
			} else {

				// Outside edit mode, rows with useless == 1 offer removal, rows not yet downloaded
				// offer download, and downloaded rows show use or used through setCheckBtn.
				if (theme.useless == 1) {
					holder.btnTv.setBackgroundResource(R.drawable.btn_theme_no);
					holder.btnTv.setTextColor(getResources().getColor(
							R.color.text_three));
					holder.btnTv.setText(R.string.theme_clear);
				} else {
					if (!theme.isDownLoad) {
						holder.btnTv.setBackgroundResource(R.drawable.btn_code);
						holder.btnTv.setTextColor(getResources().getColor(
								R.color.white));
						holder.btnTv.setText(R.string.download);
					} else {
						setCheckBtn(theme, holder);
					}
				}

			}

			// A row tap opens ThemeDetailsActivity with request code 0 only for a downloaded theme
			// whose useless is not 1; its result is handled in onActivityResult case 0.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (theme.useless == 1) {
						OPOToast.show(R.drawable.ic_warning,
								R.string.theme_un_use);
					} else {
						if (!theme.isDownLoad) {
							OPOToast.show(R.drawable.ic_warning,
									R.string.theme_need_update);
						} else {
							Intent intent = new Intent(MyThemeActivity.this,
									ThemeDetailsActivity.class);
							intent.putExtra("theme", theme);
							intent.putExtra("album", album);
							startActivityForResult(intent, 0);
							enterAnim();
						}
					}
				}
			});

			holder.btnTv
					.setPadding(0, AppInfoMgr.get().convertDip2Px(5), 0,
							AppInfoMgr.get().convertDip2Px(5));
			// The holder is stored on the button so the click handler can update the label of the
			// row this button belongs to.
			holder.btnTv.setTag(holder);
			holder.btnTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isDelete) {
						if (!theme.isUsed && !theme.isDefault) {
							deleteTheme(theme);
						}
					} else {
						if (theme.useless == 1) {
							deleteTheme(theme);
						} else if (theme.isDownLoad || theme.isDownLoading) {
							if (!theme.isUsed) {
								if (album.id == null) {
									uploadTheme = theme;
									toUploadAlbum(theme.versionName);
								} else {
									postUseTheme(theme, album.type);
								}
							}
						} else {
							final Theme thm = theme;
							final ViewHolder tagHolder = (ViewHolder) v
									.getTag();
							// Download callbacks set isDownLoading and isDownLoad on the theme
							// object itself and redraw, so after success the row shows the use
							// button.
							DownLoadTheme downLoadTheme = new DownLoadTheme(
									MyThemeActivity.this) {
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									tagHolder.btnTv
											.setText(R.string.theme_downloading_one);
									thm.isDownLoading = true;
								}

								@Override
								protected void onSuccess() {
									thm.isDownLoad = true;
									thm.isDownLoading = false;
									MyThemeAdapter.this.notifyDataSetChanged();
									super.onSuccess();
								}

								@Override
								protected void onError() {
									thm.isDownLoading = false;
									MyThemeAdapter.this.notifyDataSetChanged();
									super.onError();
								}
							};
							downLoadTheme.download(theme.versionName, theme.url);
						}
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			RoundedImageView roundedImageView;
			TextView nameTv;
			TextView btnTv;
		}

		/**
		 * Unused themes get the white use button; the used one gets the grey used label on the
		 * btn_theme_no background.
		 */
		private void setCheckBtn(Theme theme, ViewHolder holder) {
			if (!theme.isUsed) {
				holder.btnTv.setText(R.string.theme_use);
				holder.btnTv.setBackgroundResource(R.drawable.btn_code);
				holder.btnTv.setTextColor(getResources()
						.getColor(R.color.white));
			} else {
				holder.btnTv.setText(R.string.theme_used);
				holder.btnTv.setTextColor(getResources().getColor(
						R.color.text_three));
				holder.btnTv.setBackgroundResource(R.drawable.btn_theme_no);
			}
		}
	}

	/**
	 * Shows a progress dialog and sends DeleteThemeRH for the versionName; on an empty failReason
	 * the local folder commonThemePath/versionName is deleted and the row dropped, otherwise only
	 * the dialog closes.
	 */
	private void deleteTheme(final Theme theme) {
		progressDialog.setMessage(R.string.remove_loading).show();
		final DeleteThemeRH mParser = new DeleteThemeRH(this,
				theme.versionName, true);
		OPORequest request = new OPORequest(mParser,
				new Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						progressDialog.dismiss();
						if (TextUtils.isEmpty(mParser.failReason)) {
							FileMgr.deleteDirctory(FileMgr
									.getCommonThemePath(MyThemeActivity.this)
									+ "/" + theme.versionName);
							OPOToast.show(R.drawable.ic_succeed,
									R.string.remove_success);
							themes.remove(theme);
							adapter.notifyDataSetChanged();
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});
		GlobalXUtil.get().sendRequest(request);
	}

	/**
	 * Opens the album picker with a localized title and the theme's versionName.
	 */
	private void toUploadAlbum(String themeVerName) {
		Intent intent = new Intent(MyThemeActivity.this,
				ThemeSimpleAlbumListActivity.class);
		intent.putExtra("title", getResources()
				.getString(R.string.select_album));
		intent.putExtra("versionName", themeVerName);
		startActivity(intent);
		enterAnim();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// An empty albumId returned by the picker applies the theme with type 1, any other id with
		// type 2.
		case 130:
			albumId = data.getStringExtra("albumId");
			if (albumId.equals("")) {
				postUseTheme(uploadTheme, 1);
			} else {
				postUseTheme(uploadTheme, 2);
			}
			break;
		case 0:
			if (data.getSerializableExtra("theme") != null) {
				Theme theme = (Theme) data.getSerializableExtra("theme");
				// When the details screen reports a used theme, every row's used flag is cleared
				// and rows with the same name take its download and used flags; album.themeId and
				// checkThemeId then follow it so later list requests carry it.
				if (theme.isUsed) {
					for (Theme item : themes) {
						item.isUsed = false;
						if (theme.name.equals(item.name)) {
							item.isDownLoad = theme.isDownLoad;
							item.isUsed = theme.isUsed;
						}
					}
					album.themeId = theme.versionName;
					checkThemeId = album.themeId;
				}
				adapter.notifyDataSetChanged();
			}
			break;

		}
	}

}
