/*
 * Screen shown after a group album is created; it displays the album passed in the "album" extra
 * and offers three actions. Inviting friends opens GroupAlbumListActivity. Inviting WeChat friends
 * fetches an invite code from the server once, caches it in code, and shares a link built from it.
 * The upload button returns the album id and name to the caller with RESULT_OK and closes the
 * screen. One progressDialog serves both the code request and the WeChat launch, and its current
 * message tells onResume which of the two is showing.
 */
package com.android.opo.creator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.wechat.friends.Wechat;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.group.GenInvitedCodeRH;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumListActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.sharesdk.PlatformActionUIHandler;
import com.android.opo.sharesdk.WeChatUtil;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AlbumCreateSucActivity extends BaseActivity implements View.OnClickListener {

    private TitleBar1Controler titleBarCtrl;
    private GroupAlbum album;

    private TextView txtAlbumName, txtInviteFriend, txtInviteWXFriend;

    private Button btnUpload;

    private OPOProgressDialog progressDialog;

    /**
     * Null until the first successful generateCode; after that, WeChat invites reuse it without a
     * new request.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.create_success);
        setContentView(R.layout.create_album_success);
        titleBarCtrl = new TitleBar1Controler(this);

        // The caller must supply a GroupAlbum under "album", since album.name is read straight
        // away below.
        album = (GroupAlbum) this.getIntent().getSerializableExtra("album");

        txtAlbumName = (TextView) findViewById(R.id.album_name);
        txtAlbumName.setText(album.name);

        txtInviteFriend = (TextView) findViewById(R.id.invite_friend);
        txtInviteFriend.setOnClickListener(this);

        txtInviteWXFriend = (TextView) findViewById(R.id.invite_wx_friend);
        txtInviteWXFriend.setOnClickListener(this);

        btnUpload = (Button) findViewById(R.id.upload_pic_btn);
        btnUpload.setOnClickListener(this);

        progressDialog = new OPOProgressDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.invite_friend:
            toAddMemberActivity();
            break;
        case R.id.invite_wx_friend:
            // For example, the first tap finds code empty and calls generateCode, which shares
            // once the code arrives; a second tap shares directly.
            if (!TextUtils.isEmpty(code)) {
                shareCodeToWX();
            } else {
                generateCode();
            }
            break;
        case R.id.upload_pic_btn:
            Intent i = new Intent();
            // The result carries the id and name of the new album back to the activity that
            // started this one.
            i.putExtra("albumId", album.id);
            i.putExtra("albumName", album.name);
            setResult(Activity.RESULT_OK, i);
            onClickBack();
            break;
        }
    }

    private void toAddMemberActivity() {
        Intent i = new Intent(this, GroupAlbumListActivity.class);
        i.putExtra("album", album);
        startActivityForResult(i, 128);
        enterAnim();
    }

    private void generateCode() {
        progressDialog.setMessage(R.string.loading_dialog_msg).show();
        final GenInvitedCodeRH rh = new GenInvitedCodeRH(this, album.id, 0);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                // A non-empty failReason means the server refused; the code is stored and shared
                // only when it is empty.
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    code = rh.code;
                    shareCodeToWX();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error leaves code unset, so the next tap sends the request again.
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
                progressDialog.dismiss();
            }
        });
        GlobalXUtil.get().sendRequest(request, TAG);
    }

    private void shareCodeToWX() {
        String title = getString(R.string.share_invite_code_title);
        String desc = getString(R.string.share_invite_code_desc, code);
        String link = String.format("http://site.example/opoweb/invitation/index.html?key=%s", code);

        // Only the message is set here; the dialog is shown when the share handler's onStart
        // fires. onResume matches on this exact message to recognise this dialog.
        progressDialog.setMessage(R.string.launch_wechat_client);

        WeChatUtil.shareURL(
                Wechat.NAME,
                title, desc, link, BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher), new PlatformActionUIHandler() {

                    @Override
                    protected void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    protected void onCancel(Object data) {
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onError(Object data) {
                        progressDialog.dismiss();
                    }

                    @Override
                    protected void onSuccess(Object data) {
                        progressDialog.dismiss();
                        OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the WeChat-launch dialog is closed on return to the foreground; a dialog waiting on
        // the code request keeps its loading message and is closed by that request's listeners.
        if (progressDialog.getMessage().equals(getString(R.string.launch_wechat_client))) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests tagged with TAG, so no response listener touches the dialog
        // after the activity is gone.
        GlobalXUtil.get().cancelRequest(TAG);
    }
}
