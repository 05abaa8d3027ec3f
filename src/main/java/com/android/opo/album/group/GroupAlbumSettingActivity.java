/*
 * Lists a group album's settings and sends each one to its own screen or request. It starts from
 * the album passed in and shows it, then fetches the server's settings and copies their fields
 * into that album. Sub-screens are started for result with the album, and any RESULT_OK reply
 * carrying an album replaces it and redraws the page. Upload rights are toggled by one request and
 * leaving the album by another; a successful leave broadcasts a home refresh and returns to the
 * home screen. On leaving, the current album and theme go back to the caller.
 */
package com.android.opo.album.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumTheme;
import com.android.opo.home.HomeActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.ItemView1Controler;
import com.android.opo.ui.ItemView2Controler;
import com.android.opo.ui.ItemView3Controler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 相册设置 of a group album: cover, name and description, notice, members, invitation code,
 * upload rights (admin) and leaving the album. Extras "album" and "theme"; returns RESULT_OK with
 * both.
 */
public class GroupAlbumSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These codes only tell the sub-screens apart; onActivityResult treats them all alike.
	 */
	private static final int REQUEST_COVER = 1;
	private static final int REQUEST_INFO = 2;
	private static final int REQUEST_NOTICE = 3;
	private static final int REQUEST_MEMBER = 4;

	private GroupAlbum album;
	/**
	 * Kept unchanged and returned on leaving.
	 */
	private AlbumTheme theme;
	private OPOProgressDialog progressDialog;
	private DisplayImageOptions options;

	private ItemView2Controler coverCtrl;
	private ItemView1Controler infoCtrl, noticeCtrl, memberCtrl, invCodeCtrl;
	private ItemView3Controler allowUploadCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.album_setting);
		setContentView(R.layout.album_group_setting);
		new TitleBar1Controler(this);

		album = (GroupAlbum) getIntent().getSerializableExtra("album");
		theme = (AlbumTheme) getIntent().getSerializableExtra("theme");

		progressDialog = new OPOProgressDialog(this);
		// Cancelling the progress dialog drops this screen's pending requests.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		// One fallback picture covers loading, missing and failed covers. RGB_565 uses two bytes
		// per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.bg_home_album_default_2)
				.showImageForEmptyUri(R.drawable.bg_home_album_default_2)
				.showImageOnFail(R.drawable.bg_home_album_default_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		coverCtrl = new ItemView2Controler(findViewById(R.id.cover_parent), R.string.album_cover);
		coverCtrl.setOnClickListener(this);
		infoCtrl = new ItemView1Controler(findViewById(R.id.album_name_parent), R.string.set_group_info);
		infoCtrl.setOnClickListener(this);
		noticeCtrl = new ItemView1Controler(findViewById(R.id.notice_parent), R.string.group_notice);
		noticeCtrl.setOnClickListener(this);
		memberCtrl = new ItemView1Controler(findViewById(R.id.member_parent), R.string.group_member);
		memberCtrl.setOnClickListener(this);
		invCodeCtrl = new ItemView1Controler(findViewById(R.id.inv_code_parent), R.string.group_inv_code);
		invCodeCtrl.setOnClickListener(this);
		// Starts checked when upload is 1.
		allowUploadCtrl = new ItemView3Controler(findViewById(R.id.allow_upload_parent), R.string.allow_member_upload, album.upload == 1);
		allowUploadCtrl.setOnClickListener(this);
		findViewById(R.id.exit_parent).setOnClickListener(this);

		refreshUI();
		settingRequest();
	}

	private void refreshUI() {
		// A null cover passes a null URI, which shows the empty-URI fallback.
		ImageLoader.getInstance().displayImage(album.cover == null ? null : album.cover.url, coverCtrl.picture, options);
		infoCtrl.setContent(album.name);
		noticeCtrl.setContent(album.notice);
		memberCtrl.setContent(String.valueOf(album.userNum));
		// Only the admin changes the cover and the upload rights.
		coverCtrl.setVisibility(album.isAdmini() ? View.VISIBLE : View.GONE);
		allowUploadCtrl.setVisibility(album.isAdmini() ? View.VISIBLE : View.GONE);
		allowUploadCtrl.setCheck(album.upload == 1);
	}

	private void settingRequest() {
		final GroupAlbumSettingRH rh = new GroupAlbumSettingRH(this, album.id);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// Fields are copied one by one into the existing album, so its id and any
					// field not listed keep their values.
					GroupAlbum s = rh.setting;
					album.cover = s.cover;
					album.docNum = s.docNum;
					album.name = s.name;
					album.desc = s.desc;
					album.isPublic = s.isPublic;
					album.notice = s.notice;
					album.userNum = s.userNum;
					album.userType = s.userType;
					album.upload = s.upload;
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
			startForAlbum(GroupAlbumDescSettingActivity.class, REQUEST_INFO);
			break;
		case R.id.notice_parent:
			startForAlbum(GroupAlbumNoticeActivity.class, REQUEST_NOTICE);
			break;
		case R.id.member_parent:
			startForAlbum(GroupAlbumListActivity.class, REQUEST_MEMBER);
			break;
		case R.id.inv_code_parent:
			// Started without result, so nothing comes back from the invitation code screen.
			Intent i = new Intent(this, GroupAlbumInvCodeActivity.class);
			i.putExtra("album", album);
			startActivity(i);
			enterAnim();
			break;
		case R.id.allow_upload_parent:
			// Toggles against the shown state: checked sends 0 and unchecked sends 1. The check
			// mark changes only once the server accepts.
			setAllowUpload(allowUploadCtrl.isCheck() ? 0 : 1);
			break;
		case R.id.exit_parent:
			onClickExit();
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

	private void setAllowUpload(final int upload) {
		progressDialog.setMessage(R.string.setting_loading).show();
		final AllowUploadRH rh = new AllowUploadRH(this, album.id, upload);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					album.upload = upload;
					allowUploadCtrl.setCheck(upload == 1);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * The admin hands over the admin role first while other members remain; the last member
	 * leaving deletes the album.
	 */
	private void onClickExit() {
		int msg;
		// Three cases. An admin with 3 members is sent to the member list to pick a new admin, and
		// no request goes out. Anyone in an album with 1 or fewer members is warned that leaving
		// deletes it. A non-admin with other members gets the plain leave question.
		if (album.isAdmini() && album.userNum > 1) {
			OPOToast.show(R.drawable.ic_warning, R.string.select_new_admin);
			startForAlbum(GroupAlbumListActivity.class, REQUEST_MEMBER);
			return;
		} else if (album.userNum <= 1) {
			msg = R.string.exit_and_del_album;
		} else {
			msg = R.string.is_exit_album_tips;
		}
		// Only the right button runs exitAlbum; the left one just closes the dialog.
		new OPOConfirmDialog(this).setMessage(msg)
				.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
					@Override
					public void onLeftBtnClick() {
					}

					@Override
					public void onRightBtnClick() {
						exitAlbum();
					}
				}).show();
	}

	private void exitAlbum() {
		progressDialog.setMessage(R.string.loading_dialog_msg).show();
		final ExitGroupAlbumRH rh = new ExitGroupAlbumRH(this, album.id);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.exit_album_success);
					// The album leaves the home list, and the screens of the album close.
					sendBroadcast(new Intent("act.home.album.refresh"));
					Intent home = new Intent(GroupAlbumSettingActivity.this, HomeActivity.class);
					// CLEAR_TOP together with SINGLE_TOP brings an existing home activity to the
					// front and closes the screens above it, rather than stacking a new one.
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(home);
					finish();
					exitAnim();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any sub-screen returning OK with an album replaces this one and redraws the page. A
		// reply without an album changes nothing.
		if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("album") != null) {
			album = (GroupAlbum) data.getSerializableExtra("album");
			refreshUI();
		}
	}

	@Override
	public void onClickBack() {
		Intent i = new Intent();
		i.putExtra("album", album);
		i.putExtra("theme", theme);
		// Always RESULT_OK, so the caller gets the latest album and the unchanged theme.
		setResult(RESULT_OK, i);
		super.onClickBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this screen's pending requests so their callbacks do not run after it is gone.
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
