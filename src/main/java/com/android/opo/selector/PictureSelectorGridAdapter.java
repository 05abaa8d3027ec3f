/*
 * Lays a flat list of AlbumDoc out as list rows of three square cells. Row n holds documents 3n to
 * 3n+2. getItem returns that slice padded with null, and getView hides the null cells. Local files
 * load through loadImage with a rotation preprocessor, and remote images load through displayImage
 * with disk caching. Taps on a picture or its check box go to the activity's iSelectPic.
 */
package com.android.opo.selector;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.List;

public class PictureSelectorGridAdapter extends BaseAdapter
{
	private final int COLUMN = 3;
	/**
	 * Shared by reference with the owning activity, which changes it and then calls
	 * notifyDataSetChanged.
	 */
	private List<AlbumDoc> currImageList;
	private PictureSelectorActivity act;
	/**
	 * One builder serves every cell and is changed before each build, so each branch must set the
	 * options it relies on.
	 */
	private DisplayImageOptions.Builder builder;
    private int pictureWidth;

	public PictureSelectorGridAdapter(PictureSelectorActivity pAct, List<AlbumDoc> lstImage)
	{
		this.act = pAct;
		this.currImageList = lstImage;
        pictureWidth = getPictureWidth();
		builder = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565);
	}

	/**
	 * Integer division. For example, a width of 1080 and a grid space of 6 px give columnSpace 12,
	 * so (1080 - 24) / 3 = 352.
	 */
	protected final int getPictureWidth()
	{
		int screenWidth = AppInfoMgr.get().screenWidth;
		int columnSpace = act.getResources().getDimensionPixelSize(R.dimen.upload_grid_space) * 2;
		int imgSize = (screenWidth - columnSpace * 2) / COLUMN;
		return imgSize;
	}

	@Override
	public int getCount()
	{
		// For example, 7 documents make ceil(7 / 3.0) = 3 rows, and an empty list makes 0 rows.
		int count = (int) Math.ceil(currImageList.size() / (float) COLUMN);
		return count;
	}

	@Override
	public AlbumDoc[] getItem(int position)
	{
		// With 7 documents, row 2 covers indices 6, 7 and 8 and returns [doc6, null, null].
		AlbumDoc[] imageArray = new AlbumDoc[COLUMN];
		for (int i = 0; i < imageArray.length; i++)
		{
			int p = position * COLUMN + i;
			AlbumDoc doc = null;
			if (p < currImageList.size())
			{
				doc = currImageList.get(p);
			}
			imageArray[i] = doc;
		}
		return imageArray;
	}

	@Override
	public long getItemId(int position)
	{
		// Every id is 0. BaseAdapter reports hasStableIds as false by default.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PictureSelectorItemViewHolder holder;
		// Inflates a row and its holder only when no recycled view is supplied.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(act).inflate(R.layout.photo_selector_list_item, null);
			holder = new PictureSelectorItemViewHolder(convertView, pictureWidth);
			convertView.setTag(holder);
		}
		else
		{
			holder = (PictureSelectorItemViewHolder) convertView.getTag();
		}

		final AlbumDoc[] imageArray = getItem(position);
		for (int i = 0; i < imageArray.length; i++)
		{
			final AlbumDoc child = imageArray[i];
			if (child != null)
			{
				final int idx = position * COLUMN + i;
				holder.parentArray[i].setVisibility(View.VISIBLE);
				// The strategy updates this cell's selection views for the document.
				act.iSelectPic.handleAdapterView(holder, child, i);
				String imageUrl = child.topPic.url;
				final ImageView imageView = holder.photoArray[i];
				// The placeholder color is chosen by the flat index until the image arrives.
				imageView.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(idx));
                final String uri = String.format("%s_%s",
                        child.topPic.fileId, "thumb");
                if(ImageDownloader.Scheme.ofUri(imageUrl) == ImageDownloader.Scheme.FILE)
                {
                    // The builder is shared by all cells; the remote branch below drops this
                    // processor again.
                    builder.preProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bm) {
                            // -1 marks an unread angle. It is read once from the file at
                            // detailPic's path and stored on the document for later loads.
                            if (child.degree == -1) {
                                child.degree = OPOTools.readPictureDegree(ImageDownloader.Scheme.FILE.crop(child.detailPic.url));
                            }
                            if (child.degree != 0) {
                                bm = OPOTools.rotateBitmap(bm,
                                        child.degree);
                            }
                            return bm;
                        }
                    });
                    ImageLoader.getInstance().loadImage(imageUrl,
                            new ImageSize(getPictureWidth(), getPictureWidth()), builder.build(),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    super.onLoadingStarted(imageUri, view);
                                    // The tag records which uri this view now expects. After
                                    // recycling, a late completion for an older document fails the
                                    // equals check and is dropped.
                                    imageView.setTag(uri);
                                    imageView.setImageDrawable(null);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    if(imageView.getTag().equals(uri))
                                    {
                                        // Clears the placeholder color once the expected image is
                                        // shown.
                                        imageView.setBackgroundResource(R.drawable.bg_blank);
                                        imageView.setImageBitmap(loadedImage);
                                    }
                                }
                            });
                }
                else
                {
                    builder.cacheOnDisk(true).preProcessor(null);
                    // Updating the tag here also makes any pending local load for this view fail
                    // its tag check.
                    imageView.setTag(uri);
                    ImageLoader.getInstance().displayImage(imageUrl, imageView,
                            builder.build(), uri);
                }

				// The flat index into the full list, which is what onClickPicture receives
				// together with the list.
				final int idxInList = position * COLUMN + i;
				holder.photoArray[i].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						act.iSelectPic.onClickPicture(view, currImageList, idxInList);
					}
				});
				holder.photoState[i].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						act.iSelectPic.onClickCheckBox(child);
					}
				});
			}
			else
			{
				// INVISIBLE keeps the empty cell's space, so the last row's remaining cells stay
				// in their columns.
				holder.parentArray[i].setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

}
