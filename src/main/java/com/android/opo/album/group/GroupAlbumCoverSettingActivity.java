/*
 * Shows an album's current cover in a zoomable view and lets the user replace it with a camera
 * shot or a local picture. Either source goes to the crop screen, whose result updates the
 * in-memory album's cover. Pressing back returns that album to the caller. The initial image is
 * shown from the image cache if possible, then replaced by a full-size version fetched from the
 * server.
 */
package com.android.opo.album.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDetailCoverRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.gallery.MoreMenuDialog;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.ui.TitleBar4Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class GroupAlbumCoverSettingActivity extends BaseActivity {

    MoreMenuDialog moreMenuDialog;
    private TitleBar4Controler titleBarCtrl;
    PhotoView photoView;
    private String converPath;
    private Album album;
    private OPOProgressDialog progressDialog;
    private DisplayImageOptions options;
    /**
     * Target cover proportions for the chosen album type, passed to the crop screen as the aspect
     * ratio.
     */
    private Point coverSize = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayImageOptions.Builder build = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true);
        progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);
        album = (Album)getIntent().getSerializableExtra("album");
        // Type 1 gets the life-album title, size and placeholder; every other type gets the
        // group-album set. The placeholder covers the loading, empty and failed states.
        if (album.type == 1) {//生活相册默认封面
            setTitle(R.string.life_cover);
            coverSize = AppInfoMgr.get().getLifeAlbumCoverSize();
            build
                    .showImageForEmptyUri(R.drawable.bg_home_album_default_1)
                    .showImageOnFail(R.drawable.bg_home_album_default_1)
                    .showImageForEmptyUri(R.drawable.bg_home_album_default_1)
                    .showImageOnLoading(R.drawable.bg_home_album_default_1);
        }else {//圈子相册默认封面
            setTitle(R.string.photo_cover);
            coverSize = AppInfoMgr.get().getGroupAlbumCoverSize();
            build
                    .showImageForEmptyUri(R.drawable.bg_home_album_default_2)
                    .showImageOnFail(R.drawable.bg_home_album_default_2)
                    .showImageForEmptyUri(R.drawable.bg_home_album_default_2)
                    .showImageOnLoading(R.drawable.bg_home_album_default_2);
        }

        options = build.build();

        // The layout must be set before initView looks up photoView, and initView must run before
        // the request that displays into it.
        setContentView(R.layout.cover_setting);
        initView();
        coverDetailRequest();
    }
    private void coverDetailRequest() {

        progressDialog.show();
        // Asks for a cover sized to the screen width; the 0 second dimension is passed through as
        // is.
        final AlbumDetailCoverRH rh = new AlbumDetailCoverRH(this, album.id, AppInfoMgr.get().screenWidth, 0);

        OPORequest request = new OPORequest(rh,
                new Response.Listener<RequestHandler>() {
                    @Override
                    public void onResponse(RequestHandler response) {
                        progressDialog.dismiss();
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning,
                                    rh.failReason);
                        } else {
                            // Example: cover fileId "a1" is cached under "a1_coverDetail". This
                            // keeps the detail image apart from the "_cover" entry used for the
                            // smaller cover.
                            String fileId = String.format("%s_%s", rh.coverDetail.fileId,
                                    "coverDetail");
                            String url = rh.coverDetail.url;
                            ImageLoader.getInstance().displayImage(url, photoView, options, fileId);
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
        // Cancels the cover request by the activity's tag, so a late response does not reach a
        // destroyed screen.
        GlobalXUtil.get().cancelRequest(TAG);
    }

    private void initView() {
        titleBarCtrl = new TitleBar4Controler(this){
            @Override
            public void onClickRightIc1() {
                moreMenuDialog.show();
            }
        };
        moreMenuDialog = new MoreMenuDialog(this, new MoreMenuDialog.OnClickMenuListener() {
            @Override
            public void onClick(int pos) {
                // Position 0 captures a photo to converPath; position 1 opens the local picker
                // with request code 145.
                switch (pos) {
                    case 0:
                        OPOTools.pickFromCapture(GroupAlbumCoverSettingActivity.this, converPath);
                        break;
                    case 1:
                        LocalPictureSelectorActivity.start(GroupAlbumCoverSettingActivity.this,
                                145, null);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                }
            }
        }) {
            @Override
            protected int[] getStrIds() {
                return new int[]{R.string.from_camera, R.string.from_gallery};
            }
        };
        // Set before any menu click can happen, and read again after the capture to see if the
        // photo was saved.
        converPath = FileMgr.getCaputurePicFile(this);
        photoView = (PhotoView)findViewById(R.id.photo_view);
        titleBarCtrl.rightImage.setImageResource(R.drawable.ic_cover_setting);
        String fileId = String.format("%s_%s", album.cover.fileId, "cover");
        String filePath = album.cover.url;
        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        // The cached cover is shown at once only if the memory cache holds it and the disk file
        // exists and is non-empty; otherwise the view waits for the server image.
        File imageFile = diskCache.get(fileId);
        boolean fileExist = false;
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            fileExist = true;
        }
        if (memoryCache.get(fileId) != null && fileExist) {
            ImageLoader.getInstance().displayImage(filePath, photoView, options, fileId);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 119 is the crop result; its new fileId and url replace the album's cover, and
        // onClickBack returns that cover to the caller.
        if (requestCode == 119 && resultCode == RESULT_OK) {//剪切图片完毕
            album.cover.fileId = data.getStringExtra("fileId");

            album.cover.url = data.getStringExtra("url");
            String fileId = String.format("%s_%s", album.cover.fileId, "coverDetail");
            ImageLoader.getInstance().displayImage(album.cover.url, photoView, options, fileId);
        }else if (requestCode == 145 && resultCode == RESULT_OK) {//选取本地图片完毕
           AlbumDoc albumDoc = (AlbumDoc)data.getSerializableExtra("pic");
           toCutPhotoActivity(albumDoc);
        }else if (requestCode == OPOTools.REQUEST_CODE_CAPTURE && resultCode == RESULT_OK){//拍照完毕，进入裁剪环节
            // A missing capture file means no photo was saved, so nothing is cropped.
            if (new File(converPath).exists()) {
               // Only the path is set; the capture is wrapped in an AlbumDoc so it takes the same
               // crop path as a picked picture.
               AlbumDoc albumDoc = new AlbumDoc();
               albumDoc.detailPic.url = converPath;
               toCutPhotoActivity(albumDoc);
           }
        }
    }

    private void toCutPhotoActivity(AlbumDoc albumDoc) {
        // Sends the album id and type, the picture and its path, and the coverSize proportions, so
        // the cropper keeps the cover's aspect ratio.
        Intent i = new Intent(this, GroupAlbumCutPhotoActivity.class);
        i.putExtra("id", album.id);
        i.putExtra("pic", albumDoc);
        i.putExtra("type", album.type);
        i.putExtra("aspect_ratio_x", coverSize.x);
        i.putExtra("aspect_ratio_y", coverSize.y);
        i.putExtra("filePath", albumDoc.detailPic.url);
        startActivityForResult(i, 119);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onClickBack() {
        // Always reports RESULT_OK with the album, whether or not the cover was changed.
        Intent intent = new Intent();
        intent.putExtra("album", album);
        setResult(RESULT_OK, intent);
        finish();
        exitAnim();
    }
}
