/*
 * Full-screen pager for reviewing the selected photos before upload and deleting some of them. The
 * list comes in the pic_list extra, SinglePagerAdapter shows it, and the confirm dialog's right
 * button shrinks it in place. onClickBack returns the shortened list as the activity result only
 * when its size changed. Deleting the last photo closes the screen at once.
 */
package com.android.opo.upload;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.widget.photo.HackyViewPager;
import com.android.opo.ui.widget.photo.SimpleOnPageChangeListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class UploadPhotoEditActivity extends BaseActivity {

    private List<AlbumDoc> lstImageSelect;
    private SinglePagerAdapter pageAdapter;
    private HackyViewPager viewPage;

    /**
     * A shared builder; instantiateItem switches its disk caching for each page before building,
     * so the setting always matches the current page's URI.
     */
    private DisplayImageOptions.Builder builder;
    private ImageView returnBtn;
    /**
     * Size of the list at launch, compared in onClickBack to tell whether anything was removed.
     */
    private int picSize = 0;

    private OPOConfirmDialog confirmDialog;
    private ImageView imageDelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        // Deletions below change this same list object, which onClickBack sends back.
        lstImageSelect = (List<AlbumDoc>) getIntent().getSerializableExtra("pic_list");
        picSize = lstImageSelect.size();
        // Page to open first; it defaults to the first photo.
        int currPos = getIntent().getIntExtra("position", 0);
        setContentView(R.layout.upload_edit);
        viewPage = (HackyViewPager)findViewById(R.id.view_page);
        viewPage.setPageMargin(getResources().getDimensionPixelSize(R.dimen.gallery_page_padding));
        viewPage.addOnPageChangeListener(new SimpleOnPageChangeListener(viewPage));
        returnBtn = (ImageView) findViewById(R.id.return_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBack();
            }
        });

        confirmDialog = new OPOConfirmDialog(UploadPhotoEditActivity.this).setMessage(R.string.is_confirm_do_remove);
        confirmDialog.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
            @Override
            public void onLeftBtnClick() {

            }

            @Override
            public void onRightBtnClick() {
                // Removes the photo on the current page; because getItemPosition returns
                // POSITION_NONE, notifyDataSetChanged rebuilds every page so the pager shows the
                // shifted list.
                lstImageSelect.remove(viewPage.getCurrentItem());
                pageAdapter.notifyDataSetChanged();
                // With nothing left the screen closes, and it returns the emptied list because its
                // size now differs from picSize.
                if (lstImageSelect.size() == 0){
                    onClickBack();
                }

            }
        });

        imageDelBtn = (ImageView)findViewById(R.id.image_delete_btn);
        imageDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.show();
            }
        });

        pageAdapter = new SinglePagerAdapter();
        viewPage.setAdapter(pageAdapter);
        viewPage.setCurrentItem(currPos);
    }

    @Override public void onClickBack() {
        // An unchanged size means nothing was deleted, so no result is set and the caller gets the
        // activity's default result.
        if (picSize != lstImageSelect.size()){
            Intent intent = new Intent();
            // Cast to ArrayList so the list can go in as a Serializable extra, which assumes the
            // incoming list is an ArrayList.
            intent.putExtra("pic_list", (ArrayList) lstImageSelect);
            setResult(RESULT_OK, intent);
        }

        finish();
        exitAnim();
    }

    private class SinglePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return lstImageSelect.size();
        }

        @Override
        public View instantiateItem(ViewGroup viewGroup, int position) {
            // Each page is inflated anew with no view recycling, and destroyItem just removes it
            // from the container.
            View layout = LayoutInflater.from(UploadPhotoEditActivity.this).inflate(R.layout.picture_hd_page, null);
            PhotoView photoView = (PhotoView) layout.findViewById(R.id.photo_view);
            AlbumDoc child = lstImageSelect.get(position);
            final ImageView thumbnailImage = (ImageView) layout.findViewById(R.id.thumbnail_image);
            final ProgressBar pb = (ProgressBar)layout.findViewById(R.id.item_progress);

            String path = child.detailPic.url;
            // Cache key built from the detail fileId plus a detailPic suffix and passed as the
            // last argument to displayImage.
            String fileId = String.format("%s_%s", child.detailPic.fileId, "detailPic");
            // Local file URIs skip the disk cache; any other scheme is cached on disk.
            if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
                builder.cacheOnDisk(false);
            } else {
                builder.cacheOnDisk(true);
            }
            ImageLoader.getInstance().displayImage(path, photoView
                    , builder.build(), new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            pb.setVisibility(View.VISIBLE);
                            thumbnailImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            pb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            pb.setVisibility(View.GONE);
                        }
                    }, null, fileId);
            viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A page's object is its root view, the same view that instantiateItem returns.
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Always NONE, so every page is recreated after a deletion instead of keeping the
            // image from its old position.
            return POSITION_NONE;
        }
    }
}
