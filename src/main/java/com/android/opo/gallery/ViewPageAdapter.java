/*
 * Shows one full-screen page per AlbumDoc, with a cached thumbnail displayed first while the
 * detail picture loads through Universal Image Loader. Before display, each loaded bitmap passes
 * through a pre-processor that hands it to GenerateNewBitmap together with the document's address,
 * time and description. Pages whose type is not 1 are not zoomable, and they show a flag that
 * starts a slide once loading completes. Subclasses supply the slide playback, the menu toggle and
 * the detail fetch.
 */
package com.android.opo.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDoc;
import com.android.opo.util.FileMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public abstract class ViewPageAdapter extends PagerAdapter {

	@SuppressWarnings("unused")
	private final String TAG = ViewPageAdapter.class.getSimpleName();
	private Context context;
	private List<AlbumDoc> lstDoc;
	/**
	 * This builder is shared by every page. instantiateItem replaces its pre-processor before
	 * calling build(), so each page's options carry that page's own document.
	 */
	private DisplayImageOptions.Builder builder;
	private GenerateNewBitmap generateNewBitmap;
	private Album album;

	public ViewPageAdapter(Context context, List<AlbumDoc> lstDoc, Album album) {
		this.context = context;
		this.lstDoc = lstDoc;
		this.album = album;

		builder = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true);

		generateNewBitmap = new GenerateNewBitmap(context);
	}

	public GenerateNewBitmap getGenerateNewBitmap() {
		return generateNewBitmap;
	}

	@Override
	public int getCount() {
		return lstDoc.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.hor_gallery_page, null);

		PhotoView photoView = (PhotoView) layout
				.findViewById(R.id.photo_view);
		final ImageView thumbnailImage = (ImageView) layout
				.findViewById(R.id.thumbnail_image);
		final ProgressBar pb = (ProgressBar) layout
				.findViewById(R.id.item_progress);
		final ImageView slideFlag = (ImageView) layout
				.findViewById(R.id.photo_type);

		final AlbumDoc child = lstDoc.get(position);
		// This key is passed as the last argument to displayImage for the detail picture. It joins
		// the detail fileId with the suffix "detailPic".
		String fileId = String.format("%s_%s", child.detailPic.fileId,
				"detailPic");
		
		// Only type 1 pages allow zooming. For every other type, the flag click plays a slide
		// instead.
		if (child.type != 1) {
			photoView.setZoomable(false);
		} else {
			photoView.setZoomable(true);
		}
		
		slideFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (child.type != 1) {
					playSlide(child);
				}
			}
		});

		// The thumbnail fills the page until onLoadingComplete hides it.
		displayThumb(child, thumbnailImage);
		photoView.setOnDoubleListene();
		photoView.setOnSingleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
		// This runs for each page the pager instantiates. That can include pages next to the
		// visible one, not only the page on screen.
		getPhotoDetail(child);
		
		// 设置图片预处理器
		builder.preProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(Bitmap bitmap) {
				Bitmap resultBitmap = generateNewBitmap.generate(bitmap,
						child.address, child.picTime, child.desc);
				return resultBitmap;
			}
		});

		// onLoadingStarted shows the progress bar and hides the flag. onLoadingComplete hides the
		// thumbnail and the progress bar, and it shows the flag again only for pages that are not
		// type 1. Failures are not handled here, so after a failed load the progress bar and
		// thumbnail stay visible.
		ImageLoader.getInstance().displayImage(child.detailPic.url, photoView,
				builder.build(), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						pb.setVisibility(View.VISIBLE);
						slideFlag.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						thumbnailImage.setVisibility(View.GONE);
						pb.setVisibility(View.GONE);
						if (child.type != 1) {
							slideFlag.setVisibility(View.VISIBLE);
						}
					}

				}, null, fileId);
		// The inflated layout itself is the page key. isViewFromObject matches it by identity.
		container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	/**
	 * 显示已缓存的图片缩略图
	 */
	private void displayThumb(AlbumDoc child, ImageView thumbView) {
		// This method looks in the picture cache directory for a file named by the hashCode of a
		// key. It prefers the "double" key, shown with topPic.url, and falls back to the "single"
		// key, shown with topPic.topUrl. For example, the key "abc_double" is checked as cacheDir/
		// followed by "abc_double".hashCode(). If neither file exists, the thumbnail stays empty.
		String fileId = String.format("%s_%s", child.topPic.fileId,
				"double");
		String topFileId = String.format("%s_%s", child.topPic.fileId,
				"single");
		String filePath = FileMgr.getPictureCachePath(context)
				+ File.separator;
		if (new File(filePath + fileId.hashCode()).exists()) {
			ImageLoader.getInstance().displayImage(child.topPic.url,
					thumbView, fileId);
		} else if (new File(filePath + topFileId.hashCode()).exists()) {
			ImageLoader.getInstance().displayImage(child.topPic.topUrl,
					thumbView, topFileId);
		}
	}

	public abstract void playSlide(AlbumDoc child);

	public abstract void toggleMenu();

	public abstract void getPhotoDetail(AlbumDoc child);

	/**
	 * Returning POSITION_NONE makes the pager discard and rebuild every page on
	 * notifyDataSetChanged, so changes to lstDoc take effect.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
