/*
 * Shows one theme's preview images and a single action button that downloads the theme, applies
 * it, or shows that it is already in use. The Theme and Album arrive as serialized intent extras.
 * dealDownload derives the button's look from theme.isDownLoad and theme.isUsed and is re-run
 * after every state change. A download is unzipped into the theme directory, then
 * "opo.theme.broadcast.action" is broadcast so every registered instance, including this one,
 * marks that version as downloaded. Applying goes straight to postUseTheme when the album has an
 * id, or otherwise through ThemeSimpleAlbumListActivity to pick an album; onClickBack hands the
 * updated theme back to the caller.
 */
package com.android.opo.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.home.Picture;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPODownloader;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ThemeDetailsActivity extends BaseActivity
{
    private Theme theme;
    private OPOProgressDialog progressDialog;
    private TitleBar1Controler titleBar1Controler;
    String filename;
    DisplayImageOptions mOptions;
    private LinearLayout list;
    private TextView sizeTv, speedTv, downLoadTv;
    private ProgressBar progressBar;
    private RelativeLayout rl;
    private String albumId;
    private Album album;
    /**
     * Stays true for the whole life of a download; while it is true, button clicks are ignored, so
     * a second download cannot start.
     */
    private boolean isDownLoading;
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching on versionName means a finished download of a different theme leaves this
            // screen untouched.
            if (intent.getStringExtra("versionName").equals(theme.versionName)) {
                theme.isDownLoad = true;
                dealDownload();
            }
        }
    };
    /**
     * Field initializers run when the activity object is constructed, before onCreate, so
     * AppInfoMgr must already hold the screen size. Example: on a 1080 px wide screen where 20 dp
     * is 60 px, the width is (1080 - 60) / 1.5 = 680 px. This width and the height are sent to
     * ThemeDetailsRH.
     */
    private int width = (int) ((AppInfoMgr.get().screenWidth - AppInfoMgr.get().convertDip2Px(20)) / 1.5);
    private int height = AppInfoMgr.get().screenHeight - AppInfoMgr.get().convertDip2Px(170);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_details);
        theme = (Theme) getIntent().getSerializableExtra("theme");
        album = (Album) getIntent().getSerializableExtra("album");

        // albumId starts as the album's id and can later be replaced by the id returned in
        // onActivityResult. album.id itself is never changed and decides which apply path a click
        // takes.
        albumId = album.id;
        setTitle(theme.name);

        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        initView();
    }

    private void initView() {
        titleBar1Controler = new TitleBar1Controler(this);
        sizeTv = (TextView) findViewById(R.id.theme_size);
        speedTv = (TextView) findViewById(R.id.theme_speed);
        downLoadTv = (TextView) findViewById(R.id.theme_download);
        progressBar = (ProgressBar) findViewById(R.id.theme_progress);
        rl = (RelativeLayout) findViewById(R.id.theme_download_rl);
        list = (LinearLayout) findViewById(R.id.list_view);

        progressDialog = new OPOProgressDialog(this);
        progressDialog.setMessage(R.string.loading_dialog_msg);

        // The button state is set before any network call, so it is correct while the details are
        // still loading.
        dealDownload();
        // Default themes have no server details, so their two bundled preview drawables are shown
        // instead.
        if (!theme.isDefault) {
            getDetails();
        } else {
            setPhoto(2);
        }

        downLoadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing during a download or once the theme is already in use.
                if (!isDownLoading) {
                    if (!theme.isDownLoad) {
                        downLoad();
                    } else {
                        if (!theme.isUsed) {
                            if (album.id == null) {
                                // 到设置封面的上传页面
                                toUploadAlbum();
                            } else {
                                //直接设置主题
                                postUseTheme(theme.versionName, album.type);
                            }
                        }
                    }
                }
            }
        });

        //注册广播
        IntentFilter filter = new IntentFilter("opo.theme.broadcast.action");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregisterReceiver throws for a receiver that was never registered.
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * 没有封面,到相册上传页面
     */
    private void toUploadAlbum() {
        // Passes the theme's versionName, which the album list sends when posting the chosen
        // album; that list then opens the home screen itself.
        Intent intent = new Intent(this, ThemeSimpleAlbumListActivity.class);
        intent.putExtra("title", getResources().getString(R.string.select_album));
        intent.putExtra("versionName", theme.versionName);
        startActivity(intent);
        enterAnim();
    }

    private void dealDownload() {
        // The progress row is hidden in every state; only downLoad's onPreExecute shows it. There
        // are three outcomes: not downloaded shows the download label, downloaded but unused shows
        // the use label, and used shows the greyed "used" label.
        rl.setVisibility(View.INVISIBLE);
        if (theme.isDownLoad) {
            if (!theme.isUsed) {
                downLoadTv.setText(R.string.theme_use);
                downLoadTv.setTextColor(getResources().getColor(R.color.white));
                downLoadTv.setBackgroundResource(R.drawable.btn_code);
            } else {
                downLoadTv.setText(R.string.theme_used);
                downLoadTv.setBackgroundResource(R.drawable.btn_theme_no);
                downLoadTv.setTextColor(getResources().getColor(R.color.text_three));
            }
        } else {
            downLoadTv.setTextColor(getResources().getColor(R.color.white));
            downLoadTv.setText(R.string.download);
            downLoadTv.setBackgroundResource(R.drawable.btn_code);
        }
    }

    private void postUseTheme(String versionName, int type) {
        progressDialog.setMessage(R.string.setting_loading).show();
        // A missing album id is sent as an empty string.
        if (albumId == null) {
            albumId = "";
        }
        final PostUseThemeRH rh = new PostUseThemeRH(this, albumId, versionName, type);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler requestHandler) {
                progressDialog.dismiss();
                // A non-empty failReason means the server rejected the request even though the
                // network call itself succeeded.
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    // Only an album that already had its own id is marked as using this theme.
                    // Otherwise albumId goes back to null, the value album.id holds in that case.
                    if (album.id != null) {
                        theme.isUsed = true;
                    } else {
                        albumId = null;
                    }

                    dealDownload();
                    OPOToast.show(R.drawable.ic_succeed, R.string.setting_success);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });

        GlobalXUtil.get().sendRequest(request);
    }

    @Override
    public void onClickBack() {
        Intent intent = new Intent();
        // Only server themes are returned, carrying their possibly updated isDownLoad and isUsed
        // flags. RESULT_CANCELED is set in every case, whether or not anything changed.
        if (!theme.isDefault) {
            intent.putExtra("theme", theme);
        }
        setResult(RESULT_CANCELED, intent);
        finish();
        exitAnim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * 获取主题详情
     */
    private void getDetails() {
        progressDialog.show();
        String token = UserMgr.get().uInfo.token;
        // Requests preview thumbnails for this version, sized to the width and height fields and
        // authorised with the current user's token.
        final ThemeDetailsRH rh = new ThemeDetailsRH(this, token, theme.versionName, width, height);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler requestHandler) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    dealWithImg(rh.thumbs);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });

        GlobalXUtil.get().sendRequest(request);
    }

    private void dealWithImg(List<Picture> thumbs) {
        // Existing views are cleared first, so a repeated load does not append duplicates.
        list.removeAllViews();
        for (int i = 0; i < thumbs.size(); i++) {
            Picture thumb = thumbs.get(i);
            ImageView thumbView = new ImageView(this);
            thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ((AppInfoMgr.get().screenWidth - AppInfoMgr.get().convertDip2Px(20)) / 1.5), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, AppInfoMgr.get().convertDip2Px(20), 0);
            // Each slot gets a placeholder colour chosen by its index, so it is visible before its
            // image loads.
            thumbView.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(i));
            ImageLoader.getInstance().displayImage(thumb.url, thumbView, mOptions, thumb.fileId);
            list.addView(thumbView, params);
        }
    }

    /**
     * Indexes 0 and 1 get the bundled default previews, and any higher index would add an empty
     * view. The right margin here is 15 dp, compared with 20 dp for server thumbnails.
     */
    private void setPhoto(int size) {
        for (int i = 0; i < size; i++) {
            ImageView thumbView = new ImageView(this);
            thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ((AppInfoMgr.get().screenWidth - AppInfoMgr.get().convertDip2Px(20)) / 1.5), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, AppInfoMgr.get().convertDip2Px(15), 0);
            switch (i) {
                case 0:
                    thumbView.setImageDrawable(getResources().getDrawable(R.drawable.default_theme_one));
                    break;
                case 1:
                    thumbView.setImageDrawable(getResources().getDrawable(R.drawable.default_theme_two));
                    break;
            }
            list.addView(thumbView, params);
        }
    }

    private void downLoad()
    {
        // The archive is saved as <theme dir>/<versionName>.zip and is deleted after a successful
        // unzip.
        filename = FileMgr.getCommonThemePath(this) + "/" + theme.versionName + ".zip";
        OPODownloader mDownloader = new OPODownloader(theme.url, filename)
        {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                isDownLoading = true;
                rl.setVisibility(View.VISIBLE);
                sizeTv.setText("0M" + "/" + theme.size + "M");
                progressBar.setProgress(0);
                downLoadTv.setText(R.string.theme_downloading);
                downLoadTv.setBackgroundResource(R.drawable.btn_theme_download);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                // Unzipping runs here, on the background thread, and only after the download
                // itself reported success. An IOException from the unzip turns the whole result
                // into failure.
                boolean result = super.doInBackground(params);
                if (result) {
                    try {
                        FileMgr.unZipFolder(filename, FileMgr.getCommonThemePath(ThemeDetailsActivity.this));
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                isDownLoading = false;
                if (aBoolean)
                {
                    progressBar.setProgress(100);
                    sizeTv.setText(theme.size + "M" + "/" + theme.size + "M");
                    theme.isDownLoad = true;
                    // This broadcast also reaches this activity's own receiver, which repeats the
                    // isDownLoad and dealDownload steps for the same version.
                    sendBroadcast(new Intent("opo.theme.broadcast.action").putExtra("versionName", theme.versionName));
                    File file = new File(filename);
                    if (file.exists()) {
                        file.delete();
                    }
                    // The server call is fire and forget: network errors are ignored, and only a
                    // returned failReason is shown.
                    postTheme();
                }
                else
                {
                    OPOToast.show(R.drawable.ic_warning, R.string.download_error);
                    theme.isDownLoad = false;
                }
                // Runs on both outcomes to hide the progress row and restore the button.
                dealDownload();
            }
        };
        mDownloader.execute();
    }

    private void postTheme() {
        // Sends DeleteThemeRH for this version with false as its flag; no local state changes on
        // any response.
        final DeleteThemeRH rh = new DeleteThemeRH(this, theme.versionName, false);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler requestHandler) {
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        GlobalXUtil.get().sendRequest(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request code 130 with RESULT_OK. An empty albumId selects type 1 and any other
        // value selects type 2, the same rule ThemeSimpleAlbumListActivity uses.
        if (requestCode == 130) {
            if (resultCode == RESULT_OK) {
                albumId = data.getStringExtra("albumId");
                if (albumId.equals("")) {
                    postUseTheme(theme.versionName, 1);
                } else {
                    postUseTheme(theme.versionName, 2);
                }
            }
        }
    }
}
