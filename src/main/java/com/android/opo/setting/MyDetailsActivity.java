/*
 * Profile screen showing avatar, name, sex and birthday from the shared UserMgr user info. Sex and
 * birthday are edited here through dialogs and saved by commit, which resends every profile field
 * with one value changed. Name and avatar are edited in other activities and are only re-read when
 * those return RESULT_OK. The changed flag remembers any successful edit so onClickBack can return
 * RESULT_OK. refresh always redraws from the in-memory user info, so it must run after that info
 * is updated.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.gallery.MoreMenuDialog;
import com.android.opo.login.BaseUInfoEditRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserHeaderHDActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPODatePickerDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upload.CutPhotoActivity;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

/**
 * 个人资料: 头像, 昵称, 性别, 生日
 */
public class MyDetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes tell onActivityResult which child screen returned; the camera uses
	 * OPOTools.REQUEST_CODE_CAPTURE instead.
	 */
	private static final int REQUEST_CHANGE_NAME = 1;
	/** LocalPictureSelectorActivity 以 102 选头像, 裁剪页上传 */
	private static final int REQUEST_PICK_HEADER = 102;
	private static final int REQUEST_CUT_HEADER = 103;

	private ImageView headerIv;
	private TextView nameTv, sexTv, birthdayTv;
	private OPOProgressDialog progressDialog;
	private OPODatePickerDialog datePickerDialog;
	private OPOConfirmDialog sexDialog;
	private MoreMenuDialog headerMenu;
	/**
	 * Set after any saved change and read only when leaving.
	 */
	private boolean changed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.edit_self_info);
		setContentView(R.layout.my_details);
		new TitleBar1Controler(this);

		headerIv = (ImageView) findViewById(R.id.user_header);
		nameTv = (TextView) findViewById(R.id.user_name);
		sexTv = (TextView) findViewById(R.id.sex);
		birthdayTv = (TextView) findViewById(R.id.birthday);
		headerIv.setOnClickListener(this);
		findViewById(R.id.header_parent).setOnClickListener(this);
		findViewById(R.id.name_parent).setOnClickListener(this);
		findViewById(R.id.sex_parent).setOnClickListener(this);
		findViewById(R.id.birthday_parent).setOnClickListener(this);

		progressDialog = new OPOProgressDialog(this).setMessage(R.string.save_loading);
		datePickerDialog = new OPODatePickerDialog(this, new OPODatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				UInfo info = UserMgr.get().uInfo;
				// The picked year, month and day are ignored; the dialog's own timestamp is sent,
				// while the sex stays as it was.
				commit(info.sex, datePickerDialog.getCurrTimeStamp());
			}
		});
		sexDialog = new OPOConfirmDialog(this).setMessage(R.string.modify_sex)
				.setButton(R.string.male, R.string.female, new OPOConfirmDialog.OnBtnClickListener() {
					@Override
					public void onLeftBtnClick() {
						// The left button means male (1) and the right means female (2), the same
						// values refresh maps to labels.
						commit(1, UserMgr.get().uInfo.bDay);
					}

					@Override
					public void onRightBtnClick() {
						commit(2, UserMgr.get().uInfo.bDay);
					}
				});
		headerMenu = new MoreMenuDialog(this, new MoreMenuDialog.OnClickMenuListener() {
			@Override
			public void onClick(int pos) {
				// Menu position 0 is the camera and any other position is the gallery, matching
				// the order in getStrIds.
				if (pos == 0) {
					OPOTools.pickFromCapture(MyDetailsActivity.this,
							FileMgr.getCaputurePicFile(MyDetailsActivity.this));
				} else {
					LocalPictureSelectorActivity.start(MyDetailsActivity.this, REQUEST_PICK_HEADER, null);
					enterAnim();
				}
			}
		}) {
			@Override
			protected int[] getStrIds() {
				return new int[]{R.string.from_camera, R.string.from_gallery};
			}
		};
		refresh();
	}

	private void refresh() {
		UInfo info = UserMgr.get().uInfo;
		UserMgr.get().setHeader(headerIv);
		nameTv.setText(info.name);
		// Any value other than 1 or 2 shows a blank sex.
		if (info.sex == 1) {
			sexTv.setText(R.string.male);
		} else if (info.sex == 2) {
			sexTv.setText(R.string.female);
		} else {
			sexTv.setText("");
		}
		// A birthday of 0 means unset and shows blank; other values are seconds, formatted as
		// year.month.day.
		if (info.bDay != 0) {
			birthdayTv.setText(OPOTools.convertTimeStamp2TimeStr(info.bDay, "yyyy.MM.dd"));
		} else {
			birthdayTv.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_header:
			startActivity(new Intent(this, UserHeaderHDActivity.class));
			break;
		case R.id.header_parent:
			headerMenu.show();
			break;
		case R.id.name_parent:
			startActivityForResult(new Intent(this, ChangeNameActivity.class), REQUEST_CHANGE_NAME);
			enterAnim();
			break;
		case R.id.sex_parent:
			sexDialog.show();
			break;
		case R.id.birthday_parent:
			int bDay = UserMgr.get().uInfo.bDay;
			// With no birthday set, the picker opens at the current time, converted from
			// milliseconds to seconds to match bDay.
			datePickerDialog.init(bDay != 0 ? bDay : (int) (System.currentTimeMillis() / 1000));
			datePickerDialog.show();
			break;
		}
	}

	/** 修改性别或生日, 其余资料原样提交 */
	private void commit(final int sex, final int bDay) {
		final UInfo info = UserMgr.get().uInfo;
		// Unchanged values send nothing: tapping male when sex is already 1 returns here.
		if (sex == info.sex && bDay == info.bDay) {
			return;
		}
		progressDialog.show();
		// Name and lifePublic are sent unchanged from the current info, so the edit only touches
		// sex or birthday.
		final BaseUInfoEditRH rh = new BaseUInfoEditRH(this, info.token, info.name, bDay, sex, info.lifePublic);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// Memory is updated before the cache write and refresh, which both read this
					// object.
					info.sex = sex;
					info.bDay = bDay;
					OPOTools.writeOPONodeToDiskCache(
							FileMgr.getUInfoCachePath(getApplicationContext(), info.userId), info);
					changed = true;
					refresh();
					OPOToast.show(R.drawable.ic_succeed, R.string.save_success);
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
		// A camera photo goes to the crop screen only if the capture file really exists.
		if (requestCode == OPOTools.REQUEST_CODE_CAPTURE && resultCode == RESULT_OK
				&& new File(FileMgr.getCaputurePicFile(this)).exists()) {
			Intent i = new Intent(this, CutPhotoActivity.class);
			i.putExtra("filePath", FileMgr.getCaputurePicFile(this));
			startActivityForResult(i, REQUEST_CUT_HEADER);
		} else if ((requestCode == REQUEST_CHANGE_NAME || requestCode == REQUEST_PICK_HEADER
				|| requestCode == REQUEST_CUT_HEADER) && resultCode == RESULT_OK) {
			// A name change, or an avatar pick or crop that ends OK, just redraws from the shared
			// user info and marks the screen as changed.
			changed = true;
			refresh();
		}
	}

	@Override
	public void onClickBack() {
		// Only a saved change sets RESULT_OK; otherwise the default result stays.
		if (changed) {
			setResult(RESULT_OK);
		}
		super.onClickBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any profile save still in flight.
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
