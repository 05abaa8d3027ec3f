/*
 * Pages full-screen through OPOTools.tempImageList and lets the user add pictures to, or remove
 * them from, a selection list received through the intent. Page positions index tempImageList.
 * Selection state lives in lstImageSelect plus mapDocIdPos, which maps each docId to its index in
 * that list; the two must change together. The tick button toggles the current page's picture, and
 * the bottom bar shows the count against the upload limit. Both exits return the selection under
 * "pic_list": ensure with RESULT_OK, back with RESULT_CANCELED.
 */
package com.android.opo.selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.photo.HackyViewPager;
import com.android.opo.ui.widget.photo.SimpleOnPageChangeListener;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class PictureHDActivity extends BaseActivity
{
	private HackyViewPager viewPage;
	private SinglePagerAdapter pageAdapter;
	private DisplayImageOptions.Builder builder;
	private ImageView returnBtn, selPicBtn;
	private RelativeLayout bottomBar;
	private TextView selectNumTxt, canSelPicNum;
	/**
	 * Selected documents in the order they were picked.
	 */
	protected List<AlbumDoc> lstImageSelect;
	/**
	 * Maps docId to its index in lstImageSelect. If docIds repeat, the later index wins.
	 */
	protected Map<String, Integer> mapDocIdPos = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This single builder is reused for every page. instantiateItem sets cacheOnDisk before
		// each build.
		builder = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		// The caller must supply "pic_list", because the loop below dereferences it.
		lstImageSelect = (List<AlbumDoc>) getIntent().getSerializableExtra("pic_list");
		// An index into tempImageList, not into the selection.
		int currPos = getIntent().getIntExtra("position", 0);
		setContentView(R.layout.picture_hd);

		// For example, a selection of [a, b] gives the map a→0 and b→1.
		for (int i = 0; i < lstImageSelect.size(); i++)
		{
			String id = lstImageSelect.get(i).docId;
			mapDocIdPos.put(id, i);
		}
		viewPage = (HackyViewPager) findViewById(R.id.view_page);
		viewPage.addOnPageChangeListener(new SimpleOnPageChangeListener(viewPage));
		viewPage.setPageMargin(getResources().getDimensionPixelSize(R.dimen.gallery_page_padding));
		returnBtn = (ImageView) findViewById(R.id.return_btn);
		returnBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onClickBack();
			}
		});
		selPicBtn = (ImageView) findViewById(R.id.pic_is_select);
		selPicBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
                boolean isAnim = true;
				// The page's document comes from tempImageList, and selection is matched by docId,
				// not by position.
				AlbumDoc img = OPOTools.tempImageList.get(viewPage.getCurrentItem());
				if (mapDocIdPos.containsKey(img.docId))
				{
					selPicBtn.setImageResource(R.drawable.ic_unselect_circle);
					// Removes by index, then rebuilds every index. Deselecting b from [a, b, c]
					// leaves [a, c], and the loop rewrites the map to a→0 and c→1. Without the
					// rebuild, c would keep the stale index 2.
					int selectPos = mapDocIdPos.get(img.docId);
					mapDocIdPos.remove(img.docId);
					lstImageSelect.remove(selectPos);
					for (int i = 0; i < lstImageSelect.size(); i++)
					{
						mapDocIdPos.put(lstImageSelect.get(i).docId, i);
					}
				}
				else
				{
                    // Once the selection holds the limit, isSelectPictureLimit decides what
                    // happens. The default shows a toast and returns true, which leaves this click
                    // without adding anything.
                    if (lstImageSelect.size() >= getLimitCount()) {
                        isAnim = isSelectPictureLimit();
                        if (isAnim)
                            return;
                    }
					selPicBtn.setImageResource(R.drawable.ic_select_circle);
					lstImageSelect.add(img);
					// The picture is appended, so its index is size - 1.
					mapDocIdPos.put(img.docId, lstImageSelect.size() - 1);
				}
                refreshBottom(isAnim);
			}
		});
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		selectNumTxt = (TextView) findViewById(R.id.sel_picture_count);
		canSelPicNum = (TextView) findViewById(R.id.can_sel_pic_count);
		selectNumTxt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ensure();
			}
		});
		// Sets the bottom bar once from the incoming selection, before the pager is filled.
		refreshBottom(false);
		pageAdapter = new SinglePagerAdapter();
		viewPage.setAdapter(pageAdapter);
		viewPage.setCurrentItem(currPos);
		viewPage.setOnPageChangeListener(new SimpleOnPageChangeListener(viewPage)
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				// Keeps the tick icon in step with the selection state of each page that becomes
				// current.
				AlbumDoc img = OPOTools.tempImageList.get(position);
				if (mapDocIdPos.containsKey(img.docId))
				{
					selPicBtn.setImageResource(R.drawable.ic_select_circle);
				}
				else
				{
					selPicBtn.setImageResource(R.drawable.ic_unselect_circle);
				}
			}
		});
		// setCurrentItem ran before this listener was attached, so the starting page's icon is set
		// here directly.
		AlbumDoc img = OPOTools.tempImageList.get(currPos);
		if (mapDocIdPos.containsKey(img.docId))
		{
			selPicBtn.setImageResource(R.drawable.ic_select_circle);
		}
		else
		{
			selPicBtn.setImageResource(R.drawable.ic_unselect_circle);
		}
	}

    /**
     * Hook for a full selection: returning true stops the add. The default shows the limit in a
     * toast.
     */
    protected boolean isSelectPictureLimit() {
        OPOToast.show(R.drawable.ic_warning,
                getString(R.string.upload_pic_more_than, getLimitCount()));
        return true;
    }

    protected void ensure() {
        Intent i = new Intent();
        i.putExtra("pic_list", (ArrayList<AlbumDoc>) lstImageSelect);
        setResult(Activity.RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    protected int getLimitCount() {
        return GlobalXUtil.get().config.uploadLimit;
    }
	
	/**
	 * Shows the bar only when at least one picture is selected. The labels show the ensure text
	 * with the count in brackets, and for example "2/9" for two picked out of a limit of nine.
	 */
	private void refreshBottom(boolean isAnim)
	{
		int size = lstImageSelect.size();
		int vis = bottomBar.getVisibility();
		if (size > 0 && vis == View.GONE)
		{
			bottomBar.setVisibility(View.VISIBLE);
		}
		else if (size <= 0 && vis == View.VISIBLE)
		{
			bottomBar.setVisibility(View.GONE);
		}
		selectNumTxt.setText(String.format("%s(%d)", getString(R.string.ensure), size));
        canSelPicNum.setText(String.format("%d/%d", size, getLimitCount()));
	}

	@Override
	public void onClickBack()
	{
		Intent i = new Intent();
		i.putExtra("pic_list", (ArrayList<AlbumDoc>) lstImageSelect);
		setResult(Activity.RESULT_CANCELED, i);
		finish();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}

	/**
	 * Each page is inflated fresh for its position in tempImageList and removed again when
	 * destroyed.
	 */
	private class SinglePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return OPOTools.tempImageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup view, int position)
		{
			View layout = LayoutInflater.from(PictureHDActivity.this).inflate(R.layout.picture_hd_page, null);
			PhotoView photoView = (PhotoView) layout.findViewById(R.id.photo_view);
			AlbumDoc img = OPOTools.tempImageList.get(position);
			final ImageView thumbnailImage = (ImageView) layout.findViewById(R.id.thumbnail_image);
			final ProgressBar pb = (ProgressBar) layout.findViewById(R.id.item_progress);

            String imageUrl = img.detailPic.url;
            // Passed as the last argument of displayImage. For example, file id 42 gives
            // "42_detailPic".
            String uri = String.format("%s_%s", img.detailPic.fileId,
                    "detailPic");
            // Local files are not written to the disk cache, but remote ones are. This must be set
            // before build because the builder is shared.
            if (ImageDownloader.Scheme.ofUri(imageUrl) == ImageDownloader.Scheme.FILE) {
                builder.cacheOnDisk(false);
            }else{
                builder.cacheOnDisk(true);
            }
            ImageLoader.getInstance().displayImage(imageUrl, photoView,
                    builder.build(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            pb.setVisibility(View.VISIBLE);
                            // The thumbnail view is hidden when loading starts, and no callback
                            // shows it again.
                            thumbnailImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view,
                                    loadedImage);
                            pb.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            pb.setVisibility(View.GONE);
                        }
                    }, null, uri);
			view.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object)
		{
			view.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
