package com.android.opo.upload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.List;

import org.json.JSONObject;

public abstract class UploadPhoto extends ActionHandler {
    public UploadPhoto(BaseActivity pAct) {
        super(pAct);
    }
    /**
     * Doc id and time carried by the album refresh broadcast in uploadSuccess; setNewestDoc fills
     * them before any upload starts.
     */
    private String newestDocId;
    private int newestDocTime;
    /**
     * Read by the cancellation signal of every pending upload; it becomes true when the user
     * cancels the progress dialog during the upload phase.
     */
    private boolean isCancel = false;
    /**
     * Uploads still outstanding: it starts at the token count and drops by one on each successful
     * completion, and zero triggers uploadSuccess.
     */
    private int uploadTotalCount;

    @Override
    public void todo(final List<AlbumDoc> selectImageList, final String desc, String destAlbumId, String destAlbumName) {
        // An empty selection only shows a warning, and no request is sent.
        if (selectImageList.size() == 0) {
            OPOToast.show(R.drawable.ic_warning, R.string.no_photo_to_upload);
        } else if (!TextUtils.isEmpty(destAlbumName)) {
            confirmDialog.setMessage(act.getString(R.string.is_upload_photo, destAlbumName));
            confirmDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
                @Override
                public void onLeftBtnClick() {

                }

                @Override
                public void onRightBtnClick() {
                    uploadRequest(selectImageList, desc, destAlbumId, destAlbumName);
                }
            });
            confirmDialog.show();
        } else {
            uploadRequest(selectImageList, desc, destAlbumId, destAlbumName);
        }
    }

    private void uploadRequest(final List<AlbumDoc> selectImageList, final String desc, final String destAlbumId, String destAlbumName) {
        progressDialog.setMessage(act.getString(R.string.upload_progress, 0, selectImageList.size()));
        // While the token request runs, cancelling the dialog cancels the Volley requests tagged
        // TAG, and the listener then removes itself.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
                progressDialog.setOnCancelListener(null);
            }
        });
        progressDialog.show();
        final UploadPhotoRH albumRH = new UploadPhotoRH(act, selectImageList, destAlbumId, desc);
        OPORequest request = new OPORequest(albumRH, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler rh) {
                // A non-empty failReason on the handler ends the flow with that message instead of
                // uploading.
                if (!TextUtils.isEmpty(albumRH.failReason)) {
                    progressDialog.dismiss();
                    OPOToast.show(R.drawable.ic_warning, albumRH.failReason);
                } else {
                    // Runs before any upload so the doc id and time are ready when the last
                    // completion calls uploadSuccess.
                    setNewestDoc(selectImageList, albumRH.tokenArray, destAlbumId);
                    uploadPhoto(selectImageList, albumRH.tokenArray);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });
        GlobalXUtil.get().sendRequest(request, TAG);
    }

    private void uploadPhoto(final List<AlbumDoc> selectImageList, final List<String[]> tokens) {
        // The counter comes from the number of tokens, not the number of photos.
        uploadTotalCount = tokens.size();
        isCancel = false;
        // Replaces the request-phase listener: from here a cancel sets isCancel, which each
        // upload's UpCancellationSignal reads.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancel = true;
                progressDialog.setOnCancelListener(null);
            }
        });
        // Token i is paired with photo i; a token past the end of the selection has no photo, and
        // no upload starts for it.
        for (int i = 0; i < tokens.size(); i++) {
            String[] data = tokens.get(i);
            final String url = data[0];
            final String uploadToken = data[1];
            AlbumDoc child = null;
            if (i < selectImageList.size()) {
                child = selectImageList.get(i);
            }
            if (child != null) {
                // Compressed mode encodes the bitmap in a BitmapCompressTask and uploads the bytes
                // in onPostExecute; original mode uploads the file behind the detail URL.
                if (!isOrigin()) {
                    BitmapCompressTask task = new BitmapCompressTask(child) {
                        @Override
                        protected void onPostExecute(byte[] dataBytes) {
                            startToUpload(selectImageList, url, uploadToken, dataBytes);
                        }
                    };
                    task.execute();
                } else {
                    // crop strips the file scheme prefix, leaving a plain path for
                    // FileMgr.readFile.
                    String filePath = ImageDownloader.Scheme.FILE.crop(child.detailPic.url);
                    startToUpload(selectImageList, url, uploadToken, filePath);
                }
            }
        }
    }

    private void startToUpload(final List<AlbumDoc> selectImageList, final String url, final String uploadToken, Object data) {
        UploadManager uploadMgr = GlobalXUtil.get().getUploadMgr();
        // data is either compressed bytes or a file path; a path is read into bytes here, so put
        // always gets a byte array.
        uploadMgr.put(data instanceof byte[] ? (byte[]) data : FileMgr.readFile((String) data), url, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Progress shows done out of total as selection size minus outstanding count; for
                // example, 3 photos with 1 left shows 2 of 3.
                if (info.isOK()) {
                    uploadTotalCount--;
                    progressDialog.setMessage(act.getString(R.string.upload_progress, selectImageList.size()
                            - uploadTotalCount, selectImageList.size()));
                } else if (info.isCancelled()) {
                    Log.d(TAG, "取消上传");
                } else {
                    progressDialog.dismiss();
                    OPOToast.show(R.drawable.ic_warning, R.string.upload_fail);
                }
                // Checked after every completion, so the screen closes only after each counted
                // upload has succeeded.
                if (uploadTotalCount == 0) {
                    progressDialog.dismiss();
                    uploadSuccess();
                }
                Log.d(TAG, "key:" + key + ",path:" + info.path);
            }
        }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return isCancel;
            }
        }));
    }

    private void uploadSuccess() {
        // From the album picker list, only the home album list is refreshed; otherwise the
        // broadcast carries newestDocId under the albumId extra and newestDocTime under time.
        if (act instanceof UploadSimpleAlbumListActivity) {
            act.sendBroadcast(new Intent("act.home.album.refresh"));
        } else {
            Intent albumIntent = new Intent("act.album.refresh");
            albumIntent.putExtra("albumId", newestDocId);
            albumIntent.putExtra("time", newestDocTime);
            act.sendBroadcast(albumIntent);
        }
        act.setResult(Activity.RESULT_OK);
        act.finish();
        act.exitAnim();
    }

    private void setNewestDoc(List<AlbumDoc> selectImageList, List<String[]> tokens, String destAlbumId) {
        // With no destination album, the newest doc is the photo with the largest time; for
        // example, times 5, 9, 9 give time 9 and the docId of the token at index 1, the first
        // match.
        if (TextUtils.isEmpty(destAlbumId)) {
            //先找出时间最大的图片数据
            newestDocTime = 0;
            for (int i = 0; i < selectImageList.size(); i++) {
                if (newestDocTime < selectImageList.get(i).time) {
                    newestDocTime = selectImageList.get(i).time;
                }
            }
            //查找与最大时间相同的图片的token
            for (int i = 0; i < selectImageList.size(); i++) {
                if (newestDocTime == selectImageList.get(i).time) {
                    newestDocId = tokens.get(i)[2];
                    break;
                }
            }
        } else {
            //指定相册时取最后一个token中的docId
            int size = selectImageList.size();
            newestDocId = tokens.get(size - 1)[2];
            newestDocTime = 0;
        }
    }

    /**
     * True uploads the original file unchanged; false sends each photo through BitmapCompressTask.
     */
    protected abstract boolean isOrigin();
}
