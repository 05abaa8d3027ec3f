/*
 * Downloads a theme archive, unpacks it into the shared theme folder off the UI thread, then
 * registers it with the server and reports success through overridable hooks. download wires up an
 * OPODownloader whose background step also unzips and removes the archive. The result step then
 * calls either postTheme or onError. By default onSuccess broadcasts ACTION_THEME with the version
 * name, which list screens listen for.
 */
package com.android.opo.setting;

import android.content.Intent;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPODownloader;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;

/**
 * 下载主题: 下载压缩包, 解压到主题目录, 删除压缩包, 再告诉服务器这是我的主题。
 * 钩子都在 UI 线程调用, 子类覆盖时调用 super。
 */
public class DownLoadTheme {

	/** 主题下载完成的广播, 带 "versionName" */
	public static final String ACTION_THEME = "opo.theme.broadcast.action";

	protected BaseActivity act;

	public DownLoadTheme(BaseActivity act) {
		this.act = act;
	}

	public void download(final String versionName, String url) {
		// For example, versionName "v1" gives "v1.zip" inside the theme folder, and the archive is
		// unpacked into that same folder.
		final String zipPath = FileMgr.getCommonThemePath(act) + "/" + versionName + ".zip";
		OPODownloader downloader = new OPODownloader(url, zipPath) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				DownLoadTheme.this.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = super.doInBackground(params);
				if (result) {
					try {
						FileMgr.unZipFolder(zipPath, FileMgr.getCommonThemePath(act));
					} catch (IOException e) {
						e.printStackTrace();
						result = false;
					}
				}
				// The archive is removed whether the download or the unzip succeeded or failed,
				// leaving only the unpacked folder.
				File file = new File(zipPath);
				if (file.exists()) {
					file.delete();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					postTheme(versionName);
				} else {
					onError();
				}
			}
		};
		downloader.execute();
	}

	/** 记为我的主题; 无论服务器是否记录成功, 本地已可使用 */
	private void postTheme(final String versionName) {
		final DeleteThemeRH rh = new DeleteThemeRH(act, versionName, false);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				notifySuccess(versionName);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				notifySuccess(versionName);
			}
		});
		// Sent without a tag, unlike the screens' own requests, which are cancelled by TAG in
		// onDestroy.
		GlobalXUtil.get().sendRequest(request);
	}

	/**
	 * Holds the version name for onSuccess, which takes no argument; it is set right before each
	 * call.
	 */
	private String doneVersionName;

	private void notifySuccess(String versionName) {
		doneVersionName = versionName;
		onSuccess();
	}

	protected void onPreExecute() {
	}

	/** 广播主题已下载 */
	protected void onSuccess() {
		Intent intent = new Intent(ACTION_THEME);
		intent.putExtra("versionName", doneVersionName);
		act.sendBroadcast(intent);
	}

	protected void onError() {
		OPOToast.show(R.drawable.ic_warning, R.string.download_error);
	}
}
