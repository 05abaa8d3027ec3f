/*
 * Lays the selected photos out as list rows of four cells, one cell per entry in IDS, with an
 * optional add cell after the last photo. getCount counts the photos plus the add cell, when
 * adding is allowed and the upload limit is not reached, and rounds up to whole rows; getItem
 * slices the list into a four-slot array per row, and getView binds each slot as a photo, an add
 * cell or a hidden cell. Local file photos are loaded through loadImage with a rotation step and
 * matched to their view by tag, while remote ones go through displayImage with caching. Taps
 * become list positions (column * row + slot) handed to the abstract onClickPicture and onClickAdd
 * that the owner implements. A single DisplayImageOptions.Builder is shared and changed for each
 * cell.
 */
package com.android.opo.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.opo.GlobalXUtil;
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

public abstract class UploadGridAdapter extends BaseAdapter {

    /**
     * Each inner array holds the parent, picture and add-icon view ids for one cell; the number of
     * inner arrays sets the column count.
     */
    private static final int[][] IDS = {//
            {R.id.item_parent_1, R.id.item_pic_1, R.id.item_add_1},//
            {R.id.item_parent_2, R.id.item_pic_2, R.id.item_add_2},//
            {R.id.item_parent_3, R.id.item_pic_3, R.id.item_add_3},//
            {R.id.item_parent_4, R.id.item_pic_4, R.id.item_add_4},//
    };
    private int column;// 列数
    private int pictureWidth;// 图片大小

    private Context context;
    /**
     * The caller's list, not a copy, so its changes show after notifyDataSetChanged.
     */
    private List<AlbumDoc> selectImageList;// 已选图片列表
    private boolean isCanAddPic;// 是否能够添加图片
    /**
     * Reused for every cell; each load branch resets the caching and preprocessor options it
     * depends on before calling build.
     */
    private DisplayImageOptions.Builder builder;

    public abstract void onClickAdd();

    public abstract void onClickPicture(int pos);

    public UploadGridAdapter(Context context, List<AlbumDoc> dataList, boolean isCanAddPic) {
        this.context = context;
        selectImageList = dataList;
        column = IDS.length;
        this.isCanAddPic = isCanAddPic;
        pictureWidth = getPictureWidth();
        builder = new DisplayImageOptions.Builder().considerExifParams(true)//
                               .resetViewBeforeLoading(true)//
                               .bitmapConfig(Bitmap.Config.RGB_565);//
    }

    @Override
    public int getCount() {
        int size = selectImageList.size();
        // The add cell counts only when adding is allowed and the list is under the limit; for
        // example, with 6 photos and limit 9 this gives 7 cells, and 7 % 4 = 3 makes 2 rows.
        if (isCanAddPic && size < GlobalXUtil.get().config.uploadLimit) {
            size += 1;
        }
        int row;
        if (size % column == 0) {
            row = size / column;
        } else {
            row = size / column + 1;
        }
        return row;
    }

    @Override
    public AlbumDoc[] getItem(int position) {
        // Slots past the end of the list stay null; getView decides whether such a slot is the add
        // cell or hidden. For example, row 1 with 6 photos gets positions 4 and 5, then two nulls.
        AlbumDoc[] imageArray = new AlbumDoc[column];
        for (int i = 0; i < imageArray.length; i++) {
            int p = column * position + i;
            AlbumDoc child = null;
            if (p < selectImageList.size()) {
                child = selectImageList.get(p);
            }
            imageArray[i] = child;
        }
        return imageArray;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.upload_grid_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row uses the margin dimension as top padding, and the others use twice the
        // grid space, the same gap used between columns in getPictureWidth.
        if (position == 0) {
            convertView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.upload_margin_left), 0, 0);
        } else {
            convertView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.upload_grid_space) * 2, 0, 0);
        }

        final AlbumDoc[] imageArray = getItem(position);
        for (int i = 0; i < imageArray.length; i++) {
            int idx = IDS.length * position + i;
            final AlbumDoc child = imageArray[i];
            // The photo's position in the whole list, passed to the click callbacks.
            final int idxInList = column * position + i;

            final ImageView imageView = holder.picture[i];
            imageView.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(idxInList));
            imageView.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(idx));
            RelativeLayout layout = holder.parent[i];

            if (child != null) {// 当前Image有值
                holder.parent[i].setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                holder.add[i].setVisibility(View.INVISIBLE);

                String path = child.topPic.url;
                // The tag "<fileId>_thumb" marks which image the view should currently show.
                final String fileId = String.format("%s_%s", child.topPic.fileId, "thumb");
                if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
                    // 本地图片按拍摄角度旋转
                    builder.preProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            // A degree of -1 means not yet read; it is read once from the
                            // detailPic file and stored on the AlbumDoc for later loads.
                            if (child.degree == -1) {
                                String filePath = ImageDownloader.Scheme.FILE.crop(child.detailPic.url);
                                child.degree = OPOTools.readPictureDegree(filePath);
                            }
                            if (child.degree != 0) {
                                bitmap = OPOTools.rotateBitmap(bitmap, child.degree);
                            }
                            return bitmap;
                        }
                    });
                    // Local files are never disk-cached, and are held in memory only when adding
                    // is allowed.
                    builder.cacheOnDisk(false);

                    if (isCanAddPic) {
                        builder.cacheInMemory(true);// 缓存图片到内存
                    } else {
                        builder.cacheInMemory(false);// 不缓存图片
                    }

                    // loadImage does not bind to the view, so the listener sets the bitmap itself;
                    // the target size is a pictureWidth square.
                    ImageLoader.getInstance().loadImage(path, new ImageSize(pictureWidth, pictureWidth), builder.build(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            // A recycled view can be retagged by a later row before this load
                            // finishes.
                            imageView.setTag(fileId);
                            imageView.setImageDrawable(null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Applies the bitmap only if the tag still names this file, so a
                            // recycled cell is not overwritten by an earlier row's load.
                            if (imageView.getTag().equals(fileId)) {// 只显示当前对应的图片
                                imageView.setBackgroundDrawable(null);
                                imageView.setImageBitmap(loadedImage);
                            }
                        }
                    });
                } else {// 普通加载图片
                    // Clearing the preprocessor keeps a local cell's rotation step from running on
                    // remote images.
                    builder.cacheInMemory(true).cacheOnDisk(true).preProcessor(null);
                    imageView.setTag(fileId);
                    ImageLoader.getInstance().displayImage(path, imageView, builder.build(), fileId);
                }
            } else {// 若是Image为空，则显示添加图标
                // The add cell sits in the slot just after the last photo, unless that index
                // equals the limit; with limit 9 and 5 photos, slot 5 (row 1, column 1) shows it,
                // and with 9 photos nothing does.
                if (isCanAddPic && idxInList == selectImageList.size() && idxInList != GlobalXUtil.get().config.uploadLimit) {
                    holder.parent[i].setVisibility(View.VISIBLE);
                    holder.parent[i].setBackgroundResource(R.drawable.bg_blank);
                    imageView.setVisibility(View.INVISIBLE);
                    holder.add[i].setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the cell's space, so the other cells keep
                    // their width.
                    holder.parent[i].setVisibility(View.INVISIBLE);
                }
            }

            // Click listeners are attached only when adding is allowed.
            if (isCanAddPic) {
                holder.parent[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (child != null) {// 点击图片时
                            onClickPicture(idxInList);
                        } else {
                            // Among empty cells, only the add slot reacts to a tap.
                            if (idxInList == selectImageList.size()) {// 点击添加构图选项时
                                onClickAdd();
                            }
                        }
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * 获得图片大小
     *
     * @return
     */
    private int getPictureWidth() {
        // For example, a screen width of 1080, margins of 2 * 20 and a gap of 2 * 8 give (1080 -
        // 40 - 3 * 16) / 4 = 248.
        int screenWidth = AppInfoMgr.get().screenWidth;
        int columnSpace = context.getResources().getDimensionPixelSize(R.dimen.upload_grid_space) * 2;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.upload_margin_left) * 2;
        return (screenWidth - margin - (column - 1) * columnSpace) / column;
    }

    private class ViewHolder {
        ImageView[] picture, add;
        RelativeLayout[] parent;

        ViewHolder(View v) {
            picture = new ImageView[IDS.length];
            add = new ImageView[IDS.length];
            parent = new RelativeLayout[IDS.length];
            for (int i = 0; i < IDS.length; i++) {
                parent[i] = (RelativeLayout) v.findViewById(IDS[i][0]);
                picture[i] = (ImageView) v.findViewById(IDS[i][1]);
                add[i] = (ImageView) v.findViewById(IDS[i][2]);

                // Expects each parent to sit in a LinearLayout; the params are changed in place to
                // make each cell a pictureWidth square.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent[i].getLayoutParams();
                params.width = pictureWidth;
                params.height = pictureWidth;
            }
        }
    }
}
