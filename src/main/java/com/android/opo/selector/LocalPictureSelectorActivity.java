/*
 * Lets the user pick pictures from device storage, grouped by folder. In onCreate a background
 * thread queries MediaStore for JPEG and PNG images, newest first. It builds one AlbumDoc per
 * image, one GroupImage per parent folder name and an extra all-images group, then posts SUCCESS.
 * The handler then creates the folder dialog and selects the saved folder index. The dialog's
 * listener either shows every image or starts a second thread that filters by folder and posts
 * SUCCESS_2. START and the success cases show and hide the progress dialog, and the base class
 * scroll fields are restored once and then zeroed.
 */
package com.android.opo.selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.android.opo.ui.TitleBar3Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * select images from local images.
 */
@SuppressLint("NewApi")
public class LocalPictureSelectorActivity extends PictureSelectorActivity
{
    private static final String TAG   = LocalPictureSelectorActivity.class.getSimpleName();

    /**
     * Message codes for handler: START shows the progress dialog, SUCCESS follows the full scan,
     * ERROR reports a missing SD card, and SUCCESS_2 carries a filtered folder list in msg.obj.
     */
    private static final int    START  = 0;
    private static final int    SUCCESS  = 1;
    private static final int    ERROR      = 2;
    private static final int    SUCCESS_2  = 3;

    private ListView                        localListView;   // 本地相册列表

    private List<AlbumDoc>                  localImageList;  // 本地图片列表
    private PictureSelectorGridAdapter      localAdapter;    // listview适配器

    /**
     * One GroupImage per folder name plus the all-images group, shared with the folder dialog by
     * reference.
     */
    private List<GroupImage>                listGroup;
    /**
     * Maps a folder name to its index in listGroup during the scan, so later images in the same
     * folder only increment that group's count.
     */
    private Map<String, Integer>            mapPathPos;

    private TitleBar3Controler titleBarCtrler;
    private FolderListDialog   foldListDialog;
    private OPOProgressDialog   progressDialog;
    
    /**
     * Created with the activity, so these cases run on that thread and the scan threads reach
     * views only through messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    progressDialog.show();
                    break;
                case SUCCESS:
                    progressDialog.dismiss();
                    titleBarCtrler.arrowImg.setVisibility(View.VISIBLE);
                    createFoldListDialog();
                    // data comes from the base class; the saved folder index defaults to 0, and
                    // calling the listener directly loads that folder's images without showing the
                    // dialog.
                    int foldIdx = data.getInt("pic_selor_top_idx", 0);
                    foldListDialog.mListener.onItemClick(foldIdx);
                    break;
                case ERROR:
                    OPOToast.show(R.drawable.ic_warning, R.string.no_sdcard);
                    break;
                case SUCCESS_2:
                    progressDialog.dismiss();
                    List<AlbumDoc> result = (List<AlbumDoc>) msg.obj;
                    localAdapter = new PictureSelectorGridAdapter(LocalPictureSelectorActivity.this, result);
                    localListView.setAdapter(localAdapter);
                    // Restores the scroll position saved in lstSelPos and lstSelY, then zeroes
                    // both so the restore happens only once and later folder switches start at the
                    // top.
                    localListView.setSelectionFromTop(lstSelPos, lstSelY);
                    lstSelPos = 0;
                    lstSelY = 0;
                    titleBarCtrler.arrowImg.setVisibility(View.VISIBLE);
                    break;
                default :
                    break;
            }
            // Drops any queued message with the same code that is still pending.
            handler.removeMessages(msg.what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("");

        progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);
        listGroup = new ArrayList<GroupImage>();
        mapPathPos = new HashMap<String, Integer>();
        localImageList = new ArrayList<AlbumDoc>();

        localListView = (ListView) findViewById(R.id.local_list_view);
        localListView.setCacheColorHint(Color.TRANSPARENT); // 设置背景颜色
        localListView.setDividerHeight(0);
        localListView.setSelector(getResources().getDrawable(R.drawable.bg_blank));

        // The scan starts before titleBarCtrler exists, yet the SUCCESS case uses it; handler
        // messages are only processed after onCreate returns on this thread, so the field is set
        // by then.
        scanAllImages();
        
        titleBarCtrler = new TitleBar3Controler(this)
        {
            @Override
            public void onClickCenterTxt()
            {
                super.onClickCenterTxt();
                // foldListDialog stays null until the scan finishes, so tapping the title earlier
                // runs only the base behaviour.
                if (foldListDialog != null)
                {
                    foldListDialog.updateList();
                    foldListDialog.show();
                }
            }
        };
        
        // The arrow stays hidden until a SUCCESS or SUCCESS_2 case makes it visible.
        titleBarCtrler.arrowImg.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.local_photo_selector;
    }

    @Override
    protected void refreshGridView()
    {
        localAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getCurrScrollPosition()
    {
        return localListView.getFirstVisiblePosition();
    }

    @Override
    protected int getFoldListIdx()
    {
        // Relies on foldListDialog, which exists only after the SUCCESS case has run.
        return foldListDialog.selectPos;
    }

    /** ================================ Function. ================================ **/
    /**
     * Access to Picture resources.
     */
    protected final void scanAllImages()
    {
        Thread task = new Thread()
        {
            @Override
            public void run()
            {
                // Without external storage only ERROR is sent, and no lists are filled.
                if (FileMgr.isExistSDCard())
                {
                    handler.sendEmptyMessage(START);
                    
                    ContentResolver cr = getContentResolver();
                    
                    // 查询缩略图路径
                    Map<String, String> mapThumIdPath = searchAllThumbnailPath(cr);
                    
                    // 搜索原图片
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]
                        { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED,
                             MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE }, 
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]
                        { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                    // Rows arrive newest first by DATE_MODIFIED, so the first image seen in each
                    // folder becomes that group's cover and index 0 of localImageList is the
                    // newest image.
                    while (cursor.moveToNext())
                    { // 将符合到的信息添入到Group中
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        int modifyDate = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                        double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                        double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                        Log.d(TAG, "latitude:" + latitude + ",longitude:" + longitude);

                        File imageFile = new File(path);
                        // Groups are keyed by the parent directory's name only, so same-named
                        // directories under different paths are counted as one group.
                        String parentName = imageFile.getParentFile().getName();

                        AlbumDoc image = new AlbumDoc();
                        image.docId = String.valueOf(id);
                        image.time = modifyDate;
                        image.picTime = image.time;
                        image.address.lng = longitude;
                        image.address.lat = latitude;
                        // Paths are wrapped into file-scheme URIs for the image loader; the detail
                        // URL also serves as the fileId for both pictures.
                        image.detailPic.url = ImageDownloader.Scheme.FILE.wrap(path);
                        image.detailPic.fileId = image.detailPic.url;
                        
                        // 查询Thumb图
                        String thumPath = mapThumIdPath.get(image.docId);
                        // Falls back to the full image when MediaStore lists no thumbnail for this
                        // id or the listed thumbnail file no longer exists.
                        if(TextUtils.isEmpty(thumPath)){
                            thumPath = path;
                        }else{
                            File f = new File(thumPath);
                            if(!f.exists()){
                                thumPath = path;
                            }
                        }
                        image.topPic.url = ImageDownloader.Scheme.FILE.wrap(thumPath);
                        image.topPic.fileId = image.detailPic.fileId;
                        localImageList.add(image);

                        if (mapPathPos != null)
                        {
                            if (!mapPathPos.containsKey(parentName))
                            {
                                // The index is recorded before the add, so it equals the new
                                // group's position in listGroup.
                                mapPathPos.put(parentName, listGroup.size());
                                GroupImage group = new GroupImage(LocalPictureSelectorActivity.this);
                                group.folderName = parentName;
                                group.picture = image.topPic;
                                group.imageCounts = 1;
                                group.topImageDetailPath = image.detailPic.url;
                                listGroup.add(group);
                            }
                            else
                            {
                                int pos = mapPathPos.get(parentName);
                                listGroup.get(pos).imageCounts++;
                            }
                        }
                    }
                    cursor.close();

                    // The all-images group counts every image and uses the newest as cover; with
                    // no images it keeps an empty detail path and the Picture its constructor
                    // created.
                    if (listGroup != null)
                    {
                        GroupImage group = new GroupImage(LocalPictureSelectorActivity.this);
                        group.folderName = getString(R.string.all);
                        group.imageCounts = localImageList.size();
                        group.topImageDetailPath = "";
                        if(localImageList.size()!=0){
                            group.picture = localImageList.get(0).topPic;
                            group.topImageDetailPath = localImageList.get(0).detailPic.url;
                        }
                        listGroup.add(group);
                        
                        // compareTo orders by descending count and returns -1 whenever the
                        // receiver is the all-images group; onItemClick treats position 0 as the
                        // whole list.
                        Collections.sort(listGroup);
                    }

                    handler.sendEmptyMessage(SUCCESS);
                }
                else
                {
                    handler.sendEmptyMessage(ERROR);
                }
            }
        };

        task.start();
    }
    
    /**
     * Access to thumbnail resources.
     */
    private Map<String, String> searchAllThumbnailPath(ContentResolver cr){
        // Maps image id to thumbnail path; the id is read as a string to match AlbumDoc.docId, and
        // when several thumbnails share an id the last row read wins.
        Map<String, String> mapIdPath = new HashMap<String, String>();
        String path ;
        String id ;
        Cursor cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
            new String[]{ MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, 
            null, null, null);
        while(cursor.moveToNext())
        {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
            
            mapIdPath.put(id, path);
        }
        cursor.close();
        
        return mapIdPath;
    }
    
    @Override
    protected int getCurrScrollY()
    {
        int y = 0;
        // Pixel offset of the first visible row's top edge, paired with getCurrScrollPosition so
        // setSelectionFromTop can restore the exact position; 0 when the list has no children.
        View topView = localListView.getChildAt(0);
        if(topView!=null){
            y = topView.getTop();
        }
        
        return y;
    }

    /**
     * 相册列表的Dialog
     */
    private void createFoldListDialog()
    {
        foldListDialog = new FolderListDialog(this, listGroup, new FolderListDialog.OnItemClickListener()
        {
            @Override
            public void onItemClick(int pPos)
            {
                // Set here as well because the SUCCESS case calls this listener directly, without
                // the row click that normally sets selectPos.
                foldListDialog.selectPos = pPos;
                
                String folderName = listGroup.get(pPos).folderName;
                
                titleBarCtrler.centerTxt.setText(folderName);
                
                // Position 0 reuses localImageList as it is; any other folder is filtered on a
                // background thread and delivered through SUCCESS_2.
                if(pPos==0){
                    localAdapter = new PictureSelectorGridAdapter(LocalPictureSelectorActivity.this, localImageList);
                    localListView.setAdapter(localAdapter);
                    localListView.setSelectionFromTop(lstSelPos, lstSelY);
                    lstSelPos = 0;
                    lstSelY = 0;
                }else{
                    getSubGroupImage(folderName);
                }
            }
        })
        {
            @Override
            protected void setWindowParams(WindowManager.LayoutParams params)
            {
                // The height fills the screen below the title bar: screen height minus the bar's y
                // coordinate and its height, e.g. 1920 - 50 - 150 = 1720.
                int[] location = titleBarCtrler.getCoordinate();
                params.width = gAppInfoMgr.screenWidth;
                params.height = gAppInfoMgr.screenHeight - location[1] - titleBarCtrler.getHeight();
                
                params.y = titleBarCtrler.getHeight()/2;
            }
        };
        
        foldListDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Toggles the title bar each time the dialog closes, whether by a row tap or a tap
                // outside.
                titleBarCtrler.toggle();
            }
        });
        
    }

    /**
     * get subgroup.
     * 
     * @param folderName name of the folder to collect images from
     */
    private void getSubGroupImage(final String folderName)
    {
        Thread task = new Thread()
        {
            @Override
            public void run()
            {
                handler.sendEmptyMessage(START);
                
                List<AlbumDoc> lstImage = new ArrayList<AlbumDoc>();
                // Each image's folder is recomputed from its detail URL by cropping the file
                // scheme, the same parent-name rule used when the groups were built.
                for (AlbumDoc child : localImageList)
                {
                    String path = ImageDownloader.Scheme.FILE.crop(child.detailPic.url);
                    String parentName = new File(path).getParentFile().getName();
                    if (folderName.equals(parentName))
                    {
                        lstImage.add(child);
                    }
                }
                
                Message msg = new Message();
                msg.what = SUCCESS_2;
                msg.obj = lstImage;
                handler.sendMessage(msg);
            }
        };

        task.start();
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static list held in OPOTools when the activity is destroyed.
        OPOTools.tempImageList = null;
        super.onDestroy();
    }

    @Override
    public void onClickBack()
    {
        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**  
     * LocalPictureSelectorActivity start
     * @param act
     * @param requestCode
     * @param data
     */
    public static void start(Activity act, int requestCode, Bundle data)
    {
        Intent i = new Intent(act, LocalPictureSelectorActivity.class);
        // A null bundle is replaced so that requestCode can always be stored under "request" for
        // the started activity.
        if (data == null)
            data = new Bundle();
        data.putInt("request", requestCode);
        i.putExtras(data);
        act.startActivityForResult(i, requestCode);
    }

}
