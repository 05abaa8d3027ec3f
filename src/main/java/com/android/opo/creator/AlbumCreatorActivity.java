/*
 * Form for creating a group album. The name and visibility rows each open a setting screen with
 * the current album, and the album those screens return replaces the local copy. The create button
 * sends the name, an empty description and the visibility to the server. On success it stores the
 * server's id on the album, returns the album to the caller with RESULT_OK and closes. New albums
 * start public (isPublic = 1).
 */
package com.android.opo.creator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.ItemView1Controler;
import com.android.opo.ui.TitleBar3Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AlbumCreatorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Working copy edited by the setting screens; each result replaces the whole object, not
     * single fields.
     */
    private GroupAlbum album;
    private ItemView1Controler nameCtrl, authCtrl;
    private Button createBtn;
    private OPOProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_album);
        setContentView(R.layout.album_creator);
        album = new GroupAlbum();
        // 1 shows as open_all in noticeUpdateUI; any other value shows as privary.
        album.isPublic = 1;

        TitleBar3Controler titleBarCtrl = new TitleBar3Controler(this);
        titleBarCtrl.arrowImg.setVisibility(View.GONE);

        nameCtrl = new ItemView1Controler(findViewById(R.id.album_name_parent), R.string.album_name);
        nameCtrl.setOnClickListener(this);

        authCtrl = new ItemView1Controler(findViewById(R.id.album_auth_parent), R.string.album_auth);
        authCtrl.setOnClickListener(this);

        createBtn = (Button) findViewById(R.id.create_btn);
        createBtn.setOnClickListener(this);

        progressDialog = new OPOProgressDialog(this)//
            .setMessage(R.string.loading_dialog_msg);

        // Fills both rows before any input, so the name row starts with its prompt text.
        noticeUpdateUI();
    }

    private void noticeUpdateUI() {
        nameCtrl.setContent(TextUtils.isEmpty(album.name) ? getString(R.string.pls_input_album_name) : album.name);
        authCtrl.setContent(album.isPublic == 1 ? getString(R.string.open_all) : getString(R.string.privary));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both setting screens use request code 130, so either result lands here. Each screen
            // was given the current album, so the returned copy keeps the other screen's earlier
            // edits.
            case 130 :
                if (resultCode == Activity.RESULT_OK) {
                    album = (GroupAlbum) data.getSerializableExtra("album");
                    noticeUpdateUI();
                }
                break;
        }
    }

    private void doCreate() {
        // An empty name is rejected locally with a toast and no request is sent.
        if (TextUtils.isEmpty(album.name)) {
            OPOToast.show(R.drawable.ic_warning, R.string.empty_album_name);
        } else {
            progressDialog.show();
            // Cancelling the dialog cancels every request tagged TAG, so the response listeners
            // below do not run for it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    GlobalXUtil.get().cancelRequest(TAG);
                }
            });
            // The description is always sent empty from this screen.
            final CreateAlbumRH rh = new CreateAlbumRH(this, album.name, "", album.isPublic);
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    progressDialog.dismiss();
                    if (!TextUtils.isEmpty(response.failReason)) {
                        OPOToast.show(R.drawable.ic_warning, response.failReason);
                    } else {
                        OPOToast.show(R.drawable.ic_succeed, R.string.create_success);
                        // rh.id is filled by CreateAlbumRH.unpack before this listener runs.
                        album.id = rh.id;
                        Intent i = new Intent();
                        i.putExtra("album", album);
                        setResult(Activity.RESULT_OK, i);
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
    }

    @Override
    public void onClick(View view) {
        // Stays null for the create button, so only the two setting rows start a new screen.
        Intent i = null;
        switch (view.getId()) {
            case R.id.album_name_parent :// 相册名
                i = new Intent(this, CreateAlbumNameSettingActivity.class);
                break;
            case R.id.album_auth_parent :// 相册权限
                i = new Intent(this, CreateAlbumAuthSettingActivity.class);
                break;
            case R.id.create_btn ://点击创建
                doCreate();
                break;
        }
        if (i != null) {
            i.putExtra("album", album);
            startActivityForResult(i, 130);
            enterAnim();
        }

    }

}
