package com.android.opo.album.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A member of a group album: avatar, name and sex, a way to his life album, and for the admin the
 * actions to make him admin or expel him. Extras "album" (GroupAlbum) and "member"
 * (GroupAlbumMember). Returns RESULT_OK with "album" when the membership changed.
 */
public class AlbumMemberDetailActivity extends BaseActivity implements View.OnClickListener {

	private GroupAlbum album;
	private GroupAlbumMember member;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusColor(R.color.transparent);
		setContentView(R.layout.album_group_member_detail);

		album = (GroupAlbum) getIntent().getSerializableExtra("album");
		member = (GroupAlbumMember) getIntent().getSerializableExtra("member");

		progressDialog = new OPOProgressDialog(this);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});

		findViewById(R.id.back_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.member_title)).setText(album.name);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.ic_header_loading)
				.showImageForEmptyUri(R.drawable.ic_header_loading)
				.showImageOnFail(R.drawable.ic_header_loading)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageView header = (ImageView) findViewById(R.id.user_header);
		ImageLoader.getInstance().displayImage(member.header.url, header, options, member.header.fileId);
		((TextView) findViewById(R.id.member_name)).setText(member.name);
		((ImageView) findViewById(R.id.sex)).setImageResource(member.sex == 1 ? R.drawable.ic_male : R.drawable.ic_famale);

		findViewById(R.id.life_recent_parent).setOnClickListener(this);

		View chAdmin = findViewById(R.id.ch_admin_parent);
		View expel = findViewById(R.id.bottom_btn);
		boolean isSelf = member.userId.equals(UserMgr.get().uInfo.userId);
		if (album.isAdmini() && !isSelf) {
			chAdmin.setOnClickListener(this);
			expel.setOnClickListener(this);
		} else {
			chAdmin.setVisibility(View.GONE);
			expel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onClickBack();
			break;
		case R.id.life_recent_parent:
			toLifeAlbum();
			break;
		case R.id.ch_admin_parent:
			confirm(getString(R.string.is_ch_admin, member.name), true);
			break;
		case R.id.bottom_btn:
			confirm(getString(R.string.is_expel_from_album_tips, member.name), false);
			break;
		default:
			break;
		}
	}

	private void toLifeAlbum() {
		LifeAlbum lifeAlbum = new LifeAlbum();
		lifeAlbum.id = "";
		lifeAlbum.name = member.name;
		lifeAlbum.member = member;
		Intent i = new Intent(this, LifeAlbumActivity.class);
		i.putExtra("album", lifeAlbum);
		startActivity(i);
		enterAnim();
	}

	private void confirm(String msg, final boolean isChAdmin) {
		new OPOConfirmDialog(this).setMessage(msg)
				.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
					@Override
					public void onLeftBtnClick() {
					}

					@Override
					public void onRightBtnClick() {
						if (isChAdmin) {
							changeAdmin();
						} else {
							expel();
						}
					}
				}).show();
	}

	private void changeAdmin() {
		final ChangeAdminRH rh = new ChangeAdminRH(this, album.id, member.userId);
		send(rh, new Runnable() {
			@Override
			public void run() {
				album.userType = 0;
			}
		});
	}

	private void expel() {
		final ExpelMemberRH rh = new ExpelMemberRH(this, album.id, member.userId);
		send(rh, new Runnable() {
			@Override
			public void run() {
				album.userNum--;
			}
		});
	}

	/**
	 * Sends an admin action; on success applies the change to the album and leaves with it.
	 */
	private void send(final RequestHandler rh, final Runnable onSuccess) {
		progressDialog.setMessage(R.string.setting_loading).show();
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					onSuccess.run();
					OPOToast.show(R.drawable.ic_succeed, R.string.setting_success);
					Intent i = new Intent();
					i.putExtra("album", album);
					setResult(RESULT_OK, i);
					onClickBack();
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
	protected void onDestroy() {
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
