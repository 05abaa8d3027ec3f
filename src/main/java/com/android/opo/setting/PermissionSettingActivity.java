/*
 * Screen with two exclusive options for the lifePublic setting. refresh draws one checkmark from
 * the lifePublic value in UserMgr. A tap on the other option calls commit, which resends the
 * profile with only that flag changed. The flag is stored in memory and in the disk cache, and the
 * checkmarks redrawn, only after the server accepts it, so a failure leaves the old choice shown.
 */
package com.android.opo.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.BaseUInfoEditRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 一生相册的公开权限: 所有人可见或仅自己可见
 */
public class PermissionSettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageView publicIv, secrecyIv;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.permission_setting);
		setContentView(R.layout.permission_setting);
		new TitleBar1Controler(this);

		RelativeLayout publicRl = (RelativeLayout) findViewById(R.id.permission_setting_public_rl);
		RelativeLayout secrecyRl = (RelativeLayout) findViewById(R.id.permission_setting_secrecy_rl);
		publicIv = (ImageView) findViewById(R.id.permission_setting_public_iv);
		secrecyIv = (ImageView) findViewById(R.id.permission_setting_secrecy_iv);
		publicRl.setOnClickListener(this);
		secrecyRl.setOnClickListener(this);
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.setting_loading);
		refresh();
	}

	private void refresh() {
		boolean lifePublic = UserMgr.get().uInfo.lifePublic;
		// The two images always show opposite states, so exactly one option looks checked.
		publicIv.setImageResource(lifePublic ? R.drawable.ic_checked : R.drawable.ic_uncheck);
		secrecyIv.setImageResource(lifePublic ? R.drawable.ic_uncheck : R.drawable.ic_checked);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the public row means private; tapping the option already chosen
		// sends nothing.
		boolean lifePublic = v.getId() == R.id.permission_setting_public_rl;
		if (lifePublic != UserMgr.get().uInfo.lifePublic) {
			commit(lifePublic);
		}
	}

	private void commit(final boolean lifePublic) {
		final UInfo info = UserMgr.get().uInfo;
		progressDialog.show();
		// Name, birthday and sex go out unchanged from the current info.
		final BaseUInfoEditRH rh = new BaseUInfoEditRH(this, info.token, info.name, info.bDay, info.sex, lifePublic);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// Memory is updated before the cache write and refresh, which both read info.
					info.lifePublic = lifePublic;
					OPOTools.writeOPONodeToDiskCache(
							FileMgr.getUInfoCachePath(getApplicationContext(), info.userId), info);
					refresh();
					OPOToast.show(R.drawable.ic_succeed, R.string.setting_success);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				// On a network error nothing is stored, so the previous checkmark stays.
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}
}
