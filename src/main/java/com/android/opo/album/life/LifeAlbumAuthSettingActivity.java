/*
 * Lets the user switch a life album between secret (0) and public (1). The album arrives as the
 * "album" extra. Each row click calls doSave with its index, which sends the new state to the
 * server. On success the album is updated and returned through setResult.
 */
package com.android.opo.album.life;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LifeAlbumAuthSettingActivity extends BaseActivity {

    protected Album album;
    protected TextView secrecyTV;

    private RelativeLayout[] parentArray;
    private ImageView[] iconArray;

    /**
     * Row order defines the value sent: index 0 is secret and index 1 is public, and the same
     * holds for icon_ids.
     */
    private final int[] parent_ids = new int[]{
            R.id.permission_setting_secrecy_rl,
            R.id.permission_setting_public_rl,
    };

    private final int[] icon_ids = new int[]{
            R.id.permission_setting_secrecy_iv,
            R.id.permission_setting_public_iv,
    };

    protected OPOProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.album_auth));
        setContentView(R.layout.album_permission_setting);
        new TitleBar1Controler(this);
        album = (Album) getIntent().getSerializableExtra("album");

        progressDialog = new OPOProgressDialog(this);
        progressDialog.setMessage(R.string.save_loading);
        // Cancelling the progress dialog also cancels the pending request tagged with this
        // activity's TAG.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GlobalXUtil.get().cancelRequest(TAG);
            }
        });

        secrecyTV = (TextView) findViewById(R.id.secrecy_text);
        parentArray = new RelativeLayout[parent_ids.length];
        iconArray = new ImageView[icon_ids.length];
        for (int i = 0; i < parentArray.length; i++) {
            parentArray[i] = (RelativeLayout) findViewById(parent_ids[i]);
            iconArray[i] = (ImageView) findViewById(icon_ids[i]);
            parentArray[i].setOnClickListener(new ItemOnClickListener(i));
        }
        notifyUI();
    }

    protected void notifyUI() {
        // Clamps to the last icon, so for example isPublic 3 shows icon 1 and hides icon 0.
        int index = album.isPublic;
        if (index > iconArray.length-1) {
            index = iconArray.length-1;
        }
        iconArray[index].setVisibility(View.VISIBLE);//0 secrecy;1 public
        // With two icons, the other one is at length-1-index, so exactly one checkmark shows.
        iconArray[iconArray.length-1-index].setVisibility(View.GONE);
    }

    protected void doSave(final int isPublic) {
        // Picking the current state sends no request and just closes the screen.
        if (album.isPublic == isPublic) {
            onClickBack();
        } else {
            progressDialog.show();

            final LifeAlbumAuthSetRH rh = new LifeAlbumAuthSetRH(this, String.valueOf(isPublic));
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    progressDialog.dismiss();
                    // A non-empty failReason means the server rejected the change, so the local
                    // state is left unchanged.
                    if (!TextUtils.isEmpty(rh.failReason)) {
                        OPOToast.show(R.drawable.ic_warning, rh.failReason);
                    } else {
                        // The local album is updated only after the server accepts the change, and
                        // only then is it returned to the caller.
                        album.isPublic = isPublic;
                        notifyUI();
                        saveSuccess();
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

    protected void saveSuccess() {
        Intent intent = new Intent();
        intent.putExtra("album", album);
        setResult(RESULT_OK, intent);
        onClickBack();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still running so its callbacks don't touch a destroyed activity.
        GlobalXUtil.get().cancelRequest(TAG);
    }

    /**
     * pos is the row index and is passed straight through as the isPublic value.
     */
    private class ItemOnClickListener implements View.OnClickListener {
        private int pos;

        public ItemOnClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            doSave(pos);
        }
    }
}
