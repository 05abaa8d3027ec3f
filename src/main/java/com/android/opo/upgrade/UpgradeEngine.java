/*
 * Checks the server for a newer version and offers it to the user. start sends an UpgradeRH
 * request tagged with TAG. The response either reports the fail reason, opens the confirm dialog
 * when the server's code is higher than the installed versionCode, or says the app is current.
 * Confirming sends the "act.upgrade" broadcast that OPOService listens for. Setting isSilent hides
 * the progress dialog and every toast, but the upgrade prompt still appears.
 */
package com.android.opo.upgrade;

import android.content.Intent;
import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

/**
 * Des： 更新功能类
 */
public class UpgradeEngine {
	private final String TAG = UpgradeEngine.class.getSimpleName();
	private boolean isForceUpdate;
	private BaseActivity act;
	// 进度对话框
	private OPOProgressDialog progressDialog;
	// 询问是否更新对话框
	private OPOConfirmDialog isToUpgDialog;

	/**
	 * @param pAct
	 * 上下文对象
	 */
	public UpgradeEngine(BaseActivity pAct) {
		act = pAct;
		progressDialog = new OPOProgressDialog(act).setMessage(R.string.loading_dialog_msg);
		isToUpgDialog = new OPOConfirmDialog(act);
		isToUpgDialog.setMessage(act.getString(R.string.new_version_tips));
	}

	/**
	 * 取消更新功能
	 */
	public void cancel() {
		// Cancels every pending request carrying this tag; dialogs that are already showing are
		// left open.
		GlobalXUtil.get().cancelRequest(TAG);
	}

	/**
	 * @param isSilent
	 *            是否需要显示加载框
	 */
	public void start(final boolean isSilent) {
		if (!isSilent) {
			progressDialog.show();
		}

		final UpgradeRH rh = new UpgradeRH(act);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// The dialog is dismissed even in silent mode, where it was never shown.
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					if (!isSilent) {
						OPOToast.show(R.drawable.ic_warning, rh.failReason);
					}
					return;
				}
				// For example, installed version 12 against server version 13 opens the prompt,
				// while equal codes fall through to the "newest version" toast.
				if (AppInfoMgr.get().versionCode < rh.info.code) {
					// The left button only closes the dialog; the right button starts the download
					// through the broadcast.
					isToUpgDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
						@Override
						public void onLeftBtnClick() {
						}
						@Override
						public void onRightBtnClick() {
							upgradeAPP(rh.info);
						}
					}).show();
				} else {
					if (!isSilent) {
						OPOToast.show(R.drawable.ic_warning, R.string.is_newest_version);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!isSilent) {
					OPOToast.show(R.drawable.ic_warning, R.string.net_error);
				}
				progressDialog.dismiss();
			}
		});

		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * 更新APP。
	 * 
	 * @param info
	 */
	private void upgradeAPP(VersionInfo info) {
		// If getDownloadPath returns D, the file path is D/opo_<name>.apk, built from the server's
		// version name.
		String downPath = FileMgr.getDownloadPath() + File.separator + "opo_" + info.name + ".apk";
		Intent intent = new Intent("act.upgrade");
		intent.putExtra("url", info.url);
		intent.putExtra("filePath", downPath);
		// The broadcast has no explicit target, so it reaches OPOService only while that service
		// is running and its receiver is registered.
		act.sendBroadcast(intent);
	}
}
