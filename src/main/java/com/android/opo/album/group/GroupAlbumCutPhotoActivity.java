package com.android.opo.album.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upload.CutPhotoActivity;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

/**
 * Crops a picture to an album's cover ratio and uploads it as the new cover. Returns RESULT_OK
 * with the new cover's "fileId" and "url".
 */
public class GroupAlbumCutPhotoActivity extends CutPhotoActivity {

	@Override
	protected void prepareUpload() {
		progressDialog.setMessage(R.string.upload_loading);
		progressDialog.show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		Intent intent = getIntent();
		AlbumDoc pic = (AlbumDoc) intent.getSerializableExtra("pic");
		if (pic == null) {
			pic = new AlbumDoc();
		}
		final SetLocalCoverRH rh = new SetLocalCoverRH(this, pic, intent.getStringExtra("id"),
				intent.getIntExtra("type", 2));
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			public void onResponse(RequestHandler response) {
				if (!TextUtils.isEmpty(rh.failReason)) {
					progressDialog.dismiss();
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					startUpLoad(rh.uploadKey, rh.uploadToken, rh.downloadUrl);
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * Uploads the crop, bounded by the cover size, and hands the new cover back.
	 */
	@Override
	protected void startUpLoad(final String uploadKey, String uploadToken, final String downURL) {
		bitmap = OPOTools.decodeBitmap(bitmap, aspectRatioX, aspectRatioY);
		final byte[] data = OPOTools.Bitmap2Bytes(bitmap, 80);
		isCancel = false;
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
			}
		});
		UploadManager uploadMgr = GlobalXUtil.get().getUploadMgr();
		uploadMgr.put(data, uploadKey, uploadToken, new UpCompletionHandler() {
			public void complete(String key, ResponseInfo info, JSONObject response) {
				progressDialog.dismiss();
				if (info.isOK()) {
					Intent result = new Intent();
					result.putExtra("fileId", uploadKey);
					result.putExtra("url", downURL);
					setResult(RESULT_OK, result);
					OPOToast.show(R.drawable.ic_succeed, R.string.set_cover_success);
				} else {
					if (info.isCancelled())
						return;
					OPOToast.show(R.drawable.ic_warning, R.string.upload_fail);
					setResult(RESULT_CANCELED);
				}
				onClickBack();
			}
		}, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
			@Override
			public boolean isCancelled() {
				return isCancel;
			}
		}));
	}
}
