/*
 * Shows the four rows from the album passed in, then fetches fresh settings with
 * LifeAlbumSettingRH and copies them into that album. Each row opens its editor with the current
 * album. An editor returning RESULT_OK with an "album" extra replaces the local album, and the
 * rows are redrawn. Leaving through back always returns the latest album together with the
 * unchanged theme.
 */
package com.android.opo.album.life;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumTheme;
import com.android.opo.album.group.GroupAlbumCoverSettingActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.ItemView1Controler;
import com.android.opo.ui.ItemView2Controler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 相册设置 of one's own life album: cover, name, privacy and description. Extras "album" and
 * "theme"; returns RESULT_OK with both.
 */
public class LifeAlbumSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each row has its own request code, but onActivityResult does not tell them apart.
	 */
	private static final int REQUEST_COVER = 1;
	private static final int REQUEST_NAME = 2;
	private static final int REQUEST_AUTH = 3;
	private static final int REQUEST_DESC = 4;

	private LifeAlbum album;
	private AlbumTheme theme;
	private DisplayImageOptions options;

	private ItemView2Controler coverCtrl;
	private ItemView1Controler nameCtrl, authCtrl, descCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.album_setting);
		setContentView(R.layout.album_life_setting);
		new TitleBar1Controler(this);

		album = (LifeAlbum) getIntent().getSerializableExtra("album");
		theme = (AlbumTheme) getIntent().getSerializableExtra("theme");

		// Cover images are cached in memory and on disk and decoded as RGB_565, two bytes per
		// pixel instead of four. The same placeholder is used while loading, for no URL and on
		// failure.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.bg_home_album_default_1)
				.showImageForEmptyUri(R.drawable.bg_home_album_default_1)
				.showImageOnFail(R.drawable.bg_home_album_default_1)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		coverCtrl = new ItemView2Controler(findViewById(R.id.cover_parent), R.string.life_cover);
		coverCtrl.setOnClickListener(this);
		nameCtrl = new ItemView1Controler(findViewById(R.id.album_name_parent), R.string.album_name);
		nameCtrl.setOnClickListener(this);
		authCtrl = new ItemView1Controler(findViewById(R.id.album_auth_parent), R.string.album_auth);
		authCtrl.setOnClickListener(this);
		descCtrl = new ItemView1Controler(findViewById(R.id.desc_parent), R.string.album_intro);
		descCtrl.setOnClickListener(this);

		// The rows show the passed-in values at once; settingRequest later overwrites them with
		// the server's values.
		refreshUI();
		settingRequest();
	}

	private void refreshUI() {
		// When there is no cover, a null URI is passed, which shows the empty-URI placeholder.
		ImageLoader.getInstance().displayImage(album.cover == null ? null : album.cover.url, coverCtrl.picture, options);
		nameCtrl.setContent(album.name);
		// Only isPublic 1 reads as public; any other value shows as private.
		authCtrl.setContent(album.isPublic == 1 ? R.string.open_all : R.string.privary);
		descCtrl.setContent(album.desc);
	}

	private void settingRequest() {
		final LifeAlbumSettingRH rh = new LifeAlbumSettingRH(this);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// A non-empty failReason means the server refused, and the album is then left as
				// it was.
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					LifeAlbum s = rh.setting;
					// Only these five fields are copied, so the other fields of the passed-in
					// album are kept.
					album.cover = s.cover;
					album.docNum = s.docNum;
					album.name = s.name;
					album.desc = s.desc;
					album.isPublic = s.isPublic;
					refreshUI();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cover_parent:
			startForAlbum(GroupAlbumCoverSettingActivity.class, REQUEST_COVER);
			break;
		case R.id.album_name_parent:
			startForAlbum(LifeAlbumNameSettingActivity.class, REQUEST_NAME);
			break;
		case R.id.album_auth_parent:
			startForAlbum(LifeAlbumAuthSettingActivity.class, REQUEST_AUTH);
			break;
		case R.id.desc_parent:
			startForAlbum(LifeAlbumDescActivity.class, REQUEST_DESC);
			break;
		default:
			break;
		}
	}

	private void startForAlbum(Class<?> cls, int requestCode) {
		Intent i = new Intent(this, cls);
		i.putExtra("album", album);
		startActivityForResult(i, requestCode);
		enterAnim();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any editor's returned album replaces the whole local
		// copy. A cancel or a missing extra leaves it unchanged.
		if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("album") != null) {
			album = (LifeAlbum) data.getSerializableExtra("album");
			refreshUI();
		}
	}

	@Override
	public void onClickBack() {
		Intent i = new Intent();
		i.putExtra("album", album);
		i.putExtra("theme", theme);
		// The result is set before the base back handling, so it is in place when the activity
		// ends.
		setResult(RESULT_OK, i);
		super.onClickBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the requests sent under this activity's TAG, including a settings request still
		// pending.
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
