/*
 * Shows a pop-up list of image folder groups, one row per GroupImage with a cover image, folder
 * name, image count and a flag on the selected row. The adapter reads the caller's list directly,
 * so the caller changes that list and then calls updateList to redraw. Tapping a row stores its
 * position in selectPos, calls the listener only when the row differs from the current one, and
 * then dismisses the dialog. Tapping the area around the list also dismisses it. Cover images load
 * through the shared ImageLoader, rotated by each group's cached degree.
 */
package com.android.opo.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.List;

public abstract class FolderListDialog extends OPODialog
{
    @SuppressWarnings("unused")
    private String          TAG        = FolderListDialog.class.getSimpleName();
    /**
     * Divider thickness in pixels passed to setDividerHeight between rows.
     */
    private static final int DIVIDER_HEIGHT = 1;
    /**
     * Row that shows the visible flag; getView compares each position against it, and both the row
     * click handler and the activity's listener write it, so it starts on the first row.
     */
    protected int           selectPos  = 0;

    private ListView        listView;
    private LinearLayout    parent;

    private DisplayImageOptions.Builder builder;

    /** List item's Width **/
    private int             pictureWidth;

    /**
     * Held by reference from the caller: getCount and getItem read it live, so changes appear
     * after updateList.
     */
    private List<GroupImage> lstImage;
    private ListAdapter mAdapter;

    protected OnItemClickListener mListener;

    public interface OnItemClickListener
    {
        void onItemClick(int pPos);
    }

    public FolderListDialog(Context context, List<GroupImage> pLstImage, OnItemClickListener pListener)
    {
        super(context);
        setCanceledOnTouchOutside(true);
        pictureWidth = getPictureWidth();
        lstImage = pLstImage;
        mListener = pListener;

        mAdapter = new ListAdapter();
        // listView is only assigned in createContentView, so that method must already have run
        // during super(context) or this line throws NullPointerException.
        listView.setAdapter(mAdapter);

        // One shared options builder: memory cache on, disk cache off, RGB_565 bitmaps at 2 bytes
        // per pixel with no alpha. getView replaces its preprocessor for every row before calling
        // build().
        builder = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .resetViewBeforeLoading(false).cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /**
     * get width of one picture on screen
     * 
     * @return width of one picture
     */
    private int getPictureWidth()
    {
        int screenWidth = AppInfoMgr.get().screenWidth;
        int columnSpace = context.getResources().getDimensionPixelSize(R.dimen.upload_grid_space) * 2;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.upload_margin_left) * 2;
        // Example: screenWidth 1080, grid space 10 gives columnSpace 20, margin 15 gives 30, so
        // (1080 - 30 - 40) / 3 = 336 after integer division.
        return (screenWidth - margin - columnSpace * 2) / 3; /* 3 pictures on each line. */
    }

    @Override
    protected View createContentView(Context pContext)
    {
        parent = new LinearLayout(pContext);
        listView = new ListView(pContext);
        listView.setSelector(pContext.getResources().getDrawable(R.drawable.bg_blank));
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(pContext.getResources().getColor(R.color.upload_fold_lst_divider)));
        listView.setDividerHeight(DIVIDER_HEIGHT);
        listView.setFooterDividersEnabled(true);
        // With footer dividers enabled, the empty footer view makes a divider appear under the
        // last real row as well.
        listView.addFooterView(new View(pContext));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppInfoMgr.get().screenWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(listView, params);

        // Clicks on the layout around the list close the dialog; row clicks are handled per row in
        // getView.
        parent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return parent;
    }

    @Override
    public void show()
    {
        super.show();
    }

    protected void updateList()
    {
        // Redraws rows so the flag follows selectPos and any change to the shared list is shown;
        // the activity calls this before each show().
        mAdapter.notifyDataSetChanged();
    }

    /** ===================== item adapter. ===================== **/
    public class ListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return lstImage.size();
        }

        @Override
        public GroupImage getItem(int pPos)
        {
            return lstImage.get(pPos);
        }

        @Override
        public long getItemId(int pPos)
        {
            return 0;
        }

        @Override
        public View getView(final int pPos, View pConvertView, ViewGroup pParent)
        {
            final ViewHolder holder;
            // ListView passes a recycled row when it has one; only new rows inflate the layout and
            // look up the four child views, storing them in a ViewHolder tag for reuse.
            if (pConvertView == null)
            {
                pConvertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.photo_selector_fold_list_item, null);
                holder = new ViewHolder();
                pConvertView.setTag(holder);

                holder.icon = (ImageView) pConvertView.findViewById(R.id.list_item_pic);
                holder.title = (TextView) pConvertView.findViewById(R.id.list_item_fold_name);
                holder.count = (TextView) pConvertView.findViewById(R.id.list_item_pic_count);
                holder.flag = (ImageView) pConvertView.findViewById(R.id.list_item_selted_flag);
            }
            else
            {
                holder = (ViewHolder) pConvertView.getTag();
            }

            final GroupImage imgObj = getItem(pPos);
            String tmp = String.format("%s_%s", imgObj.picture.url, "foldList");
            String path = imgObj.topImageDetailPath;
            // The flag is set in both branches because a recycled view may still carry the
            // previous row's visibility.
            if(pPos!=selectPos){
                holder.flag.setVisibility(View.GONE);
            }else{
                holder.flag.setVisibility(View.VISIBLE);
            }
            
            holder.title.setText(imgObj.folderName);
            holder.count.setText(String.format("(%d)", imgObj.imageCounts));
            ImageView imageView = holder.icon;
            
            // The processor captures this row's imgObj, and it must be set before build() below so
            // the options passed for this row carry this row's rotation.
            builder.preProcessor(new BitmapProcessor()
            {
                @Override
                public Bitmap process(Bitmap bitmap)
                {
                    String filePath = ImageDownloader.Scheme.FILE.crop(imgObj.topImageDetailPath);
                    // A degree of -1 means not read yet; the value from readPictureDegree is
                    // stored on the GroupImage, so the file is read once per group and later loads
                    // reuse it. Only a positive degree rotates, so 0 returns the bitmap unchanged.
                    if (imgObj.degree == -1)
                    {
                        imgObj.degree = OPOTools.readPictureDegree(filePath);
                    }

                    if (imgObj.degree > 0)
                    {
                        return OPOTools.rotateBitmap(bitmap, imgObj.degree);
                    }
                    else
                    {
                        return bitmap;
                    }
                }
            });
                
            // A placeholder color chosen by position fills the background while the image loads.
            imageView.setBackgroundColor(AppInfoMgr.get().getPicLoadingColor(pPos));
            ImageLoader.getInstance().displayImage(path, imageView, builder.build());

            pConvertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // selectPos is updated before the callback so the listener sees the new value;
                    // tapping the already selected row skips the callback but still closes the
                    // dialog.
                    if (mListener != null && selectPos != pPos)
                    {
                        selectPos = pPos;
                        mListener.onItemClick(pPos);
                    }
                    dismiss();
                }
            });

            return pConvertView;
        }

        /** ============================ item holder. ============================ **/
        private class ViewHolder
        {
            ImageView icon;
            TextView  title;
            TextView  count;
            ImageView flag;
        }
    }
}
