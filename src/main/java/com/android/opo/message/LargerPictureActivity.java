/*
 * Full-screen viewer for one picture: it reads the url and fileId extras, loads the image into a
 * zoomable PhotoView through the shared ImageLoader, and shows a progress bar in place of the
 * thumbnail while loading. A single tap on the picture and the back action both end in
 * onClickBack, which closes the screen without animation.
 */
package com.android.opo.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

/**
 * 全屏查看一张大图，点击图片关闭。extras："url" 图片地址，"fileId" 缓存键。
 */
public class LargerPictureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_hd_page);

        String url = getIntent().getStringExtra("url");
        String fileId = getIntent().getStringExtra("fileId");

        PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);
        final ImageView thumbnailImage = (ImageView) findViewById(R.id.thumbnail_image);
        final ProgressBar pb = (ProgressBar) findViewById(R.id.item_progress);
        photoView.setOnSingleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });

        // RGB_565 stores two bytes per pixel instead of four, which halves the memory a large
        // picture needs; considerExifParams lets the loader follow the EXIF orientation of camera
        // photos.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(url, photoView, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The thumbnail is hidden as soon as loading begins and is never shown
                        // again here, so after a failure only the empty PhotoView remains.
                        pb.setVisibility(View.VISIBLE);
                        thumbnailImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        pb.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        pb.setVisibility(View.GONE);
                    }
                }, null, fileId + "_detailPic");
    }

    @Override
    public void onClickBack() {
        finish();
        // Passing 0, 0 removes the exit transition, so the viewer disappears at once.
        overridePendingTransition(0, 0);
    }
}
