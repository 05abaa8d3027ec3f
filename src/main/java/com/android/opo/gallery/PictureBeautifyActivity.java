/*
 * Lets the user crop and filter a gallery photo, then replaces it on the server. onCreate loads
 * the cached detail image into bitmap and shows the crop page above the hidden filter page. On
 * finish, both controllers apply their result in the background. Then a server request returns new
 * picture info and an upload token, and the encoded bitmap is sent through the Qiniu
 * UploadManager. On success, the cache file is overwritten and the updated doc is returned as the
 * activity result.
 */
package com.android.opo.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDoc;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

public class PictureBeautifyActivity extends BaseActivity implements View.OnClickListener {
  private PictureBeautifyCut cutCtrler;
  private PictureBeautifyFilter filterCtrler;
  private FrameLayout contentParent;
  private TextView cancelBtn;
  private TextView finishBtn;
  private Button toCutPageBtn;
  private Button toFilterPageBtn;
  private OPOProgressDialog pb;
  protected Bitmap bitmap;
  private AlbumDoc child;
  private Album event;
  /**
   * Polled by the upload's cancellation signal and set when the progress dialog is cancelled.
   */
  private boolean isCancel = false;
  
  private OPOConfirmDialog confirmDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both extras are required: child.detailPic builds the cache path, and event.type goes into
    // the edit request.
    child = (AlbumDoc)getIntent().getSerializableExtra("pic");
    event = (Album)getIntent().getSerializableExtra("album");
    setContentView(R.layout.picture_beautify);
    
    pb = new OPOProgressDialog(this);
    cutCtrler = new PictureBeautifyCut(this);
    filterCtrler = new PictureBeautifyFilter(this);
    
    cancelBtn = (TextView)findViewById(R.id.cancel_btn); cancelBtn.setOnClickListener(this);
    finishBtn = (TextView)findViewById(R.id.finish_btn); finishBtn.setOnClickListener(this);
    toCutPageBtn = (Button)findViewById(R.id.cut_pic_page_btn); toCutPageBtn.setOnClickListener(this);
    toFilterPageBtn = (Button)findViewById(R.id.pic_filter_page_btn); toFilterPageBtn.setOnClickListener(this);
    contentParent = (FrameLayout)findViewById(R.id.content_parent);
    
    contentParent.addView(cutCtrler.getView(), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    contentParent.addView(filterCtrler.getView(), FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // Both pages fill the same frame, and the filter page starts hidden, so the crop page shows
    // first.
    filterCtrler.getView().setVisibility(View.INVISIBLE);
    
    confirmDialog = new OPOConfirmDialog(this).setMessage(R.string.is_give_up_edit_pic);
    confirmDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener(){
      @Override public void onLeftBtnClick() {}
      @Override public void onRightBtnClick() {
        exit();
      }
    });
    
    // isInit is false when the cached file is missing. In that case the crop page is hidden,
    // cancel exits without asking, and finish just exits.
    isInit = decodeBitmapFromFile();
    if (isInit){
      filterCtrler.refresh();
      cutCtrler.refresh();
    }else{
      cutCtrler.getView().setVisibility(View.GONE);
    }
    
  }
  
  private void exit() {
    // Calls the superclass directly because this class's onClickBack only shows the confirm
    // dialog, which would loop.
    super.onClickBack();
  }
  
  private boolean isInit;
  private boolean decodeBitmapFromFile() {
    boolean f = false;
    String s = getImagePath();
    if (new File(s).exists()){
      // Decodes at a size sampled to the screen width, then rotates by the degree read from the
      // file when it is positive.
      bitmap = OPOTools.decodeSampledBitmapFromResource(s, AppInfoMgr.get().screenWidth, 0);
      int degree = OPOTools.readPictureDegree(s);
      if (degree > 0) bitmap = OPOTools.rotateBitmap(bitmap, degree);
      f = true;
    }
    return f;
  }
  
  private String getImagePath() {
    // For example, a fileId of "abc" gives the key "abc_detailPic". The file name is that key's
    // String.hashCode in decimal, which can be negative.
    String k = String.format("%s_%s", child.detailPic.fileId, "detailPic");
    String s = FileMgr.getPictureCachePath(getApplicationContext()) + File.separator + k.hashCode();
    return s;
  }
  
  /**
   * Always asks before leaving, even when isInit is false, unlike the cancel button.
   */
  @Override public void onClickBack() {
    confirmDialog.show();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancel_btn:
        if (isInit){
          confirmDialog.show();
        }else{
          exit();
        }
        break;
      case R.id.finish_btn:
        done();
        break;
      case R.id.cut_pic_page_btn:
        // The tab just pressed is disabled and the other enabled, so the disabled button marks the
        // active page.
        toFilterPageBtn.setEnabled(true);
        toCutPageBtn.setEnabled(false);
        cutCtrler.setRedraw(false);
        if (isInit)
          cutCtrler.getView().setVisibility(View.VISIBLE);
        filterCtrler.getView().setVisibility(View.GONE);
        break;
      case R.id.pic_filter_page_btn:
        toCutPageBtn.setEnabled(true);
        toFilterPageBtn.setEnabled(false);
        cutCtrler.setRedraw(false);
        if (isInit)
          filterCtrler.getView().setVisibility(View.VISIBLE);
        cutCtrler.getView().setVisibility(View.GONE);
        break;
    }
  }
  
  private void done(){
    if (isInit) {
      new AsyncTask<Void, Integer, Boolean>(){
        @Override protected void onPreExecute() {
          super.onPreExecute();
          pb.setMessage(R.string.upload_loading).show();
        }
        @Override protected Boolean doInBackground(Void... params) {
          try {
            cutCtrler.getResult();
            // Filter position 0 skips the filter pass entirely; any other position applies it
            // after cropping.
            if (filterCtrler.getCurrPos() != 0)
              filterCtrler.getResult();
          }catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
          }
          return true;
        }
        @Override protected void onPostExecute(Boolean aBoolean) {
          super.onPostExecute(aBoolean);
          if (aBoolean) {
            prepareUpload();
          } else {
            pb.dismiss();
            System.gc();
            OPOToast.show(R.drawable.ic_warning, R.string.upload_fail);
          }
        } 
      }.execute();
    }else{
      exit();
    }
  }
  
  @Override protected void onDestroy() {
    super.onDestroy();
    // Frees the working bitmap, removes the edit scratch directory and cancels requests still
    // queued under TAG.
    if (bitmap != null)
      bitmap.recycle();
    String filePath = FileMgr.getGalleryPicEditPath(this);
    FileMgr.deleteDirctory(filePath);
    GlobalXUtil.get().cancelRequest(TAG);
  }

  private void prepareUpload(){
    final int width = bitmap.getWidth();
    final int height = bitmap.getHeight();
    // During the request phase, cancelling the progress dialog cancels the request tagged TAG.
    pb.setOnCancelListener(new DialogInterface.OnCancelListener(){
      @Override public void onCancel(DialogInterface dialog) {
        GlobalXUtil.get().cancelRequest(TAG);
      }
    });
    final PictureEditRH rh = new PictureEditRH(this, event.type, child.docId, width, height);
    final OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>(){
      @Override public void onResponse(RequestHandler response) {
        // A non-empty failReason means the server refused; it is shown and the upload never
        // starts.
        if (!TextUtils.isEmpty(rh.failReason)) {
          pb.dismiss();
          OPOToast.show(R.drawable.ic_warning, rh.failReason);
        } else {
          child.topPic = rh.topPic;
          child.detailPic = rh.detailPic;
          child.downloadUrl = rh.downURL;
          // Records the edited bitmap's size on the doc that is returned as the result.
          child.width = bitmap.getWidth();
          child.height = bitmap.getHeight();
          startUpload(rh.key, rh.uploadToken);
        }
      }
    }, new Response.ErrorListener(){
      @Override public void onErrorResponse(VolleyError error) {
        pb.dismiss();
        OPOToast.show(R.drawable.ic_warning, R.string.net_error);
      }
    });
    
    GlobalXUtil.get().sendRequest(request, TAG);
  }
  
  private void startUpload(String uploadKey, String uploadToken){
    isCancel = false;
    // Replaces the request-phase listener: from here, cancelling only sets the flag the upload
    // polls.
    pb.setOnCancelListener(new DialogInterface.OnCancelListener(){
      @Override public void onCancel(DialogInterface dialog) {
        isCancel = true;
      }
    });
    // Encodes at quality 100; the same bytes are uploaded and later written to the cache.
    final byte[] data = OPOTools.Bitmap2Bytes(bitmap, 100);
    UploadManager uploadMgr = GlobalXUtil.get().getUploadMgr();
    uploadMgr.put(data, uploadKey, uploadToken, new UpCompletionHandler(){
      @Override public void complete(String key, ResponseInfo info, JSONObject response) {
        if(info.isOK()){
          pb.dismiss();
          OPOToast.show(R.drawable.ic_succeed, R.string.upload_success);
          // Overwrites the cached detail file so the next decode reads the edited image, and
          // evicts the memory-cache entry under the same key so the old bitmap is not reused.
          FileMgr.writeFile(getImagePath(), data);
          String k = String.format("%s_%s", child.detailPic.fileId, "detailPic");
          ImageLoader.getInstance().getMemoryCache().remove(k);
          Intent i = new Intent(); i.putExtra("pic", child); setResult(RESULT_OK, i);
          exit();
        }else{
          // A cancelled upload just closes the dialog and shows no failure toast.
          if(info.isCancelled()){
            pb.dismiss();
          }else{
            pb.dismiss();
            OPOToast.show(R.drawable.ic_warning, R.string.upload_fail);
          }
        }
      }
    }, new UploadOptions(null, null, false, null, new UpCancellationSignal(){
      @Override public boolean isCancelled() {
        return isCancel;
      }
    }));
  }
  
}
