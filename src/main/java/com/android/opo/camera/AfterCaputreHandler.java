/*
 * Runs after a photo is captured: shows a progress dialog, then on a background thread builds a
 * one-item list describing the captured picture file. It then dismisses the dialog and calls the
 * subclass's onSuccess, which reads that list from imageList. imageList is only filled once
 * doInBackground has run, so subclasses should read it in onSuccess, not earlier.
 */
package com.android.opo.camera;

import android.os.AsyncTask;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public abstract class AfterCaputreHandler extends AsyncTask<Void, Integer, Boolean> {

    protected BaseActivity act;
    private OPOProgressDialog progressDialog;

    protected List<AlbumDoc> imageList;

    public AfterCaputreHandler(BaseActivity act) {
        this.act = act;

        progressDialog = new OPOProgressDialog(act)//
            .setMessage(R.string.loading_dialog_msg);

    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        // read exif degree
        AlbumDoc image = new AlbumDoc();
        image.topPic.url = ImageDownloader.Scheme.FILE.wrap(FileMgr.getCaputurePicFile(act));
        // The id comes from the wrapped file URL's hash, so every capture saved to the same path
        // gets the same fileId.
        image.topPic.fileId = String.valueOf(image.topPic.url.hashCode());
        image.detailPic.url = image.topPic.url;
        image.degree = OPOTools.readPictureDegree(FileMgr.getCaputurePicFile(act));
        // Seconds since the epoch, cast to int; picTime below reuses this value rather than a time
        // from the picture.
        image.time = (int) (System.currentTimeMillis() / 1000);
        image.picTime = image.time;
        imageList = new ArrayList<AlbumDoc>();
        imageList.add(image);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // onSuccess runs only for a true result; the dialog is dismissed either way.
        if (result) {
            onSuccess();
        }
    }

    /** PIC SAVE IN {@link #imageList} */
    protected abstract void onSuccess();
  
}
