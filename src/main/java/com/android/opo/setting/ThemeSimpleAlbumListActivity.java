/*
 * Reuses the album picker so that choosing an album applies the theme whose versionName came in
 * the intent, then jumps to the home screen. onClickItem posts a PostUseThemeRH request. On
 * success it records the use and calls settingSuccess, which starts HomeActivity and closes this
 * list.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.stat.ActionStat;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upload.SimpleAlbum;
import com.android.opo.upload.SimpleAlbumListActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ThemeSimpleAlbumListActivity extends SimpleAlbumListActivity {

    private String themeVerName;

    private OPOProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeVerName = getIntent().getStringExtra("versionName");

        progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);
    }

    @Override
    protected void onClickItem(final SimpleAlbum album) {
        // Type 1 is sent when the album has no id (null or empty) and type 2 otherwise; the album
        // id is passed unchanged.
        int type = 1;
        if (!TextUtils.isEmpty(album.albumId)) {
            type = 2;
        }

        progressDialog.show();
        final PostUseThemeRH rh = new PostUseThemeRH(this, album.albumId, themeVerName, type);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler requestHandler) {
                progressDialog.dismiss();
                // A non-empty failReason keeps the user on this list and shows a warning instead
                // of navigating.
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.setting_success);
                    ActionStat.statTplUse(ThemeSimpleAlbumListActivity.this, new String[] {themeVerName});
                    settingSuccess(album.albumId, themeVerName);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
                progressDialog.dismiss();
            }
        });

        GlobalXUtil.get().sendRequest(request, TAG);
    }

    /**
     * 成功跳转首页
     */
    private void settingSuccess(String albumId, String themeId) {
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // HomeActivity receives this action together with the albumId and versionName extras,
        // which identify the album and theme just set.
        i.setAction("act.album.settheme");
        i.putExtra("albumId", albumId);
        i.putExtra("versionName", themeId);
        startActivity(i);
        // Closes this list once HomeActivity has been started.
        onClickBack();
    }
}
