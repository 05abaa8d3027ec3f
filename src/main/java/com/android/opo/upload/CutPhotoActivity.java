/*
 * Lets the user crop a picture at an aspect ratio taken from the launching intent, then uploads
 * the crop as the user's header picture. onCreate sets up the crop view and calls setBitmap, which
 * decodes and rotates the image. The ensure button stores the cropped bitmap and calls
 * prepareUpload, which asks the server for an upload key, token and download URL. startUpLoad then
 * compresses the image and puts the bytes through the Qiniu UploadManager. The progress dialog's
 * cancel listener is swapped between the two stages: first it cancels the network request by TAG,
 * later it flags the upload as cancelled.
 */
package com.android.opo.upload;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.CropImageView;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

public class CutPhotoActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the decoded image at first, then the cropped one, then the output of
	 * OPOTools.decodeBitmap. Whatever it holds last is recycled in onDestroy.
	 */
	protected Bitmap bitmap;
	protected int aspectRatioX;
	protected int aspectRatioY;
	/**
	 * When both extras are missing, each side defaults to 10, giving a square 1:1 crop frame.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	protected OPOProgressDialog progressDialog;
	/**
	 * Read by the UpCancellationSignal that the upload polls, so setting it from the dialog stops
	 * an upload already in progress.
	 */
	protected boolean isCancel = false;

	private ImageView returnBtn;
	private TextView ensureBtn;
	protected CropImageView cropImageView;
	protected String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_photo);

		aspectRatioX = getIntent().getIntExtra("aspect_ratio_x",
				DEFAULT_ASPECT_RATIO_VALUES);

		aspectRatioY = getIntent().getIntExtra("aspect_ratio_y",
				DEFAULT_ASPECT_RATIO_VALUES);

		returnBtn = (ImageView) findViewById(R.id.return_btn);
		ensureBtn = (TextView) findViewById(R.id.ensure_btn);

		returnBtn.setOnClickListener(this);
		ensureBtn.setOnClickListener(this);
		cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
		cropImageView.setCustomRatio(aspectRatioX, aspectRatioY);
		cropImageView.setInitialFrameScale(1.0f);

		progressDialog = new OPOProgressDialog(this)
				.setMessage(R.string.header_upload_loading);

		setBitmap();
	}

	protected void setBitmap() {
		filePath = getIntent().getStringExtra("filePath");

		// Only file URIs are stripped to a path. A value without that scheme passes through
		// unchanged.
		if (ImageDownloader.Scheme.ofUri(filePath) == ImageDownloader.Scheme.FILE)
			filePath = ImageDownloader.Scheme.FILE.crop(filePath);

		// The picture's stored rotation is read first. If it is positive, the decoded bitmap is
		// redrawn through a rotation matrix before the crop view gets it.
		int degree = OPOTools.readPictureDegree(filePath);
		bitmap = OPOTools.decodeSampledBitmapFromResource(filePath,
				AppInfoMgr.get().screenWidth, 0);
		if (degree > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		cropImageView.setImageBitmap(bitmap);
	}

	protected void prepareUpload() {
		progressDialog.show();
		// During this first stage, cancelling the dialog drops the pending request for upload
		// credentials. startUpLoad replaces this listener.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		final UploadHeaderRH rh = new UploadHeaderRH(this);
		OPORequest request = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					public void onResponse(RequestHandler response) {
						// A non-empty failReason means the server refused the request. Otherwise
						// the handler's key, token and URL feed the upload.
						if (!TextUtils.isEmpty(rh.failReason)) {
							progressDialog.dismiss();
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						} else
							startUpLoad(rh.uploadKey, rh.uploadToken, rh.downURL);
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	protected void startUpLoad(final String uploadKey, String uploadToken,
			final String downURL) {
		// The cropped bitmap is passed through OPOTools.decodeBitmap with bounds of 200 and 200
		// before compression at quality 80.
		bitmap = OPOTools.decodeBitmap(bitmap, 200, 200);
		final byte[] data = OPOTools.Bitmap2Bytes(bitmap, 80);
		// Reset so that a cancel from an earlier attempt cannot abort this upload immediately.
		isCancel = false;
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
			}
		});
		UploadManager uploadMgr = GlobalXUtil.get().getUploadMgr();
		uploadMgr.put(data, uploadKey, uploadToken, new UpCompletionHandler() {
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				progressDialog.dismiss();
				if (info.isOK()) {// modified the headerUrl in cache and cache
									// the bitmap
					UInfo uInfo = UserMgr.get().uInfo;
					String fileId = uInfo.header.fileId;
					// The header's fileId stays the same and only its url changes, so the old
					// image is evicted from both caches under that id.
					ImageLoader.getInstance().getMemoryCache().remove(fileId);
					ImageLoader.getInstance().getDiskCache().remove(fileId);
					uInfo.header.url = downURL;
					OPOTools.writeOPONodeToDiskCache(
							FileMgr.getUInfoCachePath(getApplicationContext(),
									uInfo.userId), uInfo);
					// The uploaded bytes are written to the picture cache under the fileId's
					// hashCode, so the new header is already on disk locally.
					String cachePath = FileMgr.getPictureCachePath(getApplicationContext())
							+ File.separator + fileId.hashCode();
					FileMgr.writeFile(cachePath, data);
					setResult(RESULT_OK);
				} else {
					// A cancelled upload returns quietly, with no toast, no result and no back
					// navigation. The dialog was already dismissed above.
					if (info.isCancelled())
						return;
					OPOToast.show(R.drawable.ic_warning, R.string.upload_fail);
					setResult(RESULT_CANCELED);
				}
				// Success and ordinary failure both close the screen after the result is set.
				onClickBack();
			}
		}, new UploadOptions(null, null, false, null,
				new UpCancellationSignal() {
					@Override
					public boolean isCancelled() {
						return isCancel;
					}
				}));
	}

	protected void onClickEnsure() {
		if (bitmap != null)
			prepareUpload();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			onClickBack();
			break;
		case R.id.ensure_btn:
			// The cropped bitmap replaces the field before upload, so only the selected region is
			// sent.
			bitmap = cropImageView.getCroppedBitmap();
			onClickEnsure();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null)
			bitmap.recycle();
	}

}
