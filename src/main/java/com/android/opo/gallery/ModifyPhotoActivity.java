/*
 * Lets the user edit a photo's title and description. onCreate shows the thumbnail and the known
 * description, then getPhotoTitle fetches the current title. save sends both fields through
 * ModifyPhotoRH and, on success, hands the doc back to the calling screen. Both requests are sent
 * under TAG, so cancelling the progress dialog or destroying the activity cancels whichever one is
 * still pending.
 */
package com.android.opo.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 修改图片的标题和描述。Takes "pic" (AlbumDoc) and "type" (album type) and returns the updated
 * doc as "pic" with RESULT_OK.
 */
public class ModifyPhotoActivity extends BaseActivity {

    /**
     * The doc received in the intent; before it is returned, only its desc is changed.
     */
    private AlbumDoc child;
    private int type;
    private EditText titleEdit;
    private EditText descEdit;
    private OPOProgressDialog progressDialog;
    private TitleBar1Controler titleBarCtrler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        child = (AlbumDoc) getIntent().getSerializableExtra("pic");
        // Without a "type" extra, the album type defaults to 1.
        type = getIntent().getIntExtra("type", 1);
        setTitle(R.string.modify_info);
        setContentView(R.layout.modify_photo_info);

        titleBarCtrler = new TitleBar1Controler(this);
        titleBarCtrler.rightTxt.setText(R.string.save);
        titleBarCtrler.rightTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        ImageView picture = (ImageView) findViewById(R.id.picture);
        // The same key the gallery uses for this thumbnail, so the cached file is reused.
        ImageLoader.getInstance().displayImage(child.topPic.url, picture,
                String.format("%s_%s", child.topPic.fileId, "double"));

        titleEdit = (EditText) findViewById(R.id.title);
        descEdit = (EditText) findViewById(R.id.photo_desc);
        descEdit.setText(child.desc);
        progressDialog = new OPOProgressDialog(this);
        // Called last, after titleEdit exists, because the response writes into that field.
        getPhotoTitle();
    }

    /**
     * The doc carries no title, so the current one is read from the photo's details.
     */
    private void getPhotoTitle() {
        // The empty otherUserId makes the userId header an empty string.
        final PhotoDetailsRH rh = new PhotoDetailsRH(this, child.docId, type, "");
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                // Text the user has already typed is kept.
                if (TextUtils.isEmpty(rh.failReason) && titleEdit.getText().length() == 0) {
                    titleEdit.setText(rh.photoDetail.title);
                }
            }
        }, new Response.ErrorListener() {
            // A failed fetch is ignored, and the title field stays as the user left it.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        GlobalXUtil.get().sendRequest(request, TAG);
    }

    private void save() {
        // Both values are trimmed first, so whitespace-only input counts as empty. Saving is
        // refused only when both are empty, so one of the two fields may still be saved as an
        // empty string.
        final String title = titleEdit.getText().toString().trim();
        final String desc = descEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
            OPOToast.show(R.drawable.ic_warning, R.string.name_or_desc_is_empty);
            return;
        }
        progressDialog.setMessage(R.string.save_loading).show();
        // Cancelling cancels every request under TAG, which includes a title fetch that is still
        // pending.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
            }
        });
        // title and desc are final locals because the success listener needs the exact values that
        // were sent.
        final ModifyPhotoRH rh = new ModifyPhotoRH(this, type, child.docId, title, desc);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.modify_success);
                    // Only desc is written back to child, so the returned "pic" extra does not
                    // carry the new title.
                    child.desc = desc;
                    Intent i = new Intent();
                    i.putExtra("pic", child);
                    setResult(RESULT_OK, i);
                    // setResult comes before onClickBack, so the result is already in place when
                    // the screen goes back.
                    onClickBack();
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending title fetch or save, so no listener updates the views or dialog of a
        // destroyed activity.
        GlobalXUtil.get().cancelRequest(TAG);
    }
}
