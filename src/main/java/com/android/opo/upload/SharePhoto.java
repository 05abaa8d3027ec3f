package com.android.opo.upload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Shares photos that are already on the server into another album (or the life album when the
 * destination id is empty), with a description. Mirrors UploadPhoto without the file uploads.
 */
public class SharePhoto extends ActionHandler {
    /**
     * Passed unchanged to SharePhotoRH, which sends it as "srcType".
     */
    private int srcAlbumType;

    public SharePhoto(BaseActivity pAct, int srcAlbumType) {
        super(pAct);
        this.srcAlbumType = srcAlbumType;
    }

    @Override
    public void todo(final List<AlbumDoc> selectImageList, final String desc, final String destAlbumId, String destAlbumName) {
        // An empty selection only shows a warning, and no request is sent.
        if (selectImageList.size() == 0) {
            OPOToast.show(R.drawable.ic_warning, R.string.no_photo_to_share);
        } else if (!TextUtils.isEmpty(destAlbumName)) {
            confirmDialog.setMessage(act.getString(R.string.is_share_photo, destAlbumName));
            confirmDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
                @Override
                public void onLeftBtnClick() {

                }

                @Override
                public void onRightBtnClick() {
                    shareRequest(selectImageList, desc, destAlbumId);
                }
            });
            confirmDialog.show();
        } else {
            shareRequest(selectImageList, desc, destAlbumId);
        }
    }

    private void shareRequest(List<AlbumDoc> selectImageList, String desc, String destAlbumId) {
        progressDialog.setMessage(R.string.share_loading);
        // Back cancels every request tagged TAG. The listener then removes itself, and each
        // shareRequest installs a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
                progressDialog.setOnCancelListener(null);
            }
        });
        progressDialog.show();
        final SharePhotoRH rh = new SharePhotoRH(act, selectImageList, srcAlbumType, destAlbumId, desc);
        // This listener also runs when the server refuses the share, so it tells success from
        // failure by rh.failReason.
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                // A non-empty failReason is shown as the warning. Only an empty one counts as
                // success.
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
                    // The destination album has new photos, so the home list reloads.
                    act.sendBroadcast(new Intent("act.home.album.refresh"));
                    // The result must be set before finish so the launching screen receives
                    // RESULT_OK.
                    act.setResult(Activity.RESULT_OK);
                    act.finish();
                    act.exitAnim();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport and HTTP errors give only a generic network message.
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });
        // The tag ties this request to the cancel handler above.
        GlobalXUtil.get().sendRequest(request, TAG);
    }
}
