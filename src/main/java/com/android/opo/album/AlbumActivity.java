/*
 * Shows one album as a scrolling list that switches between a day view and a month view, loading
 * pages from the network and rebuilding row data for the adapters. Each view keeps a flat list of
 * loaded docs and a display list of mixed items: the Album itself as a header, group headers, and
 * doc arrays of one row's width. Requests with an empty order replace everything, "desc" appends
 * older pages at the bottom and "asc" prepends newer ones at the top, using start and end cursors
 * kept on the album or in the month fields. A partly filled edge row is withheld and its docs
 * re-added to the next page at that edge, so the row can be rebuilt with the new docs. Subclasses
 * supply the theme, request handlers, day grouping, bottom menu and page info. A broadcast
 * receiver keyed to the album id rebuilds the lists after edits, and scrolling drives paging, the
 * title bar's fade and a pinned copy of the state bar.
 */
package com.android.opo.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.camera.AfterCaputreHandler;
import com.android.opo.gallery.GalleryActivity;
import com.android.opo.home.Picture;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upload.UploadActivity;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click handler for its own controls and as the scroll listener that drives paging
 * and the title fade. onCreate calls generateObjTheme, getDayListAdapter and refreshPageInfo, so
 * subclass versions must work before any list data has loaded.
 */
public abstract class AlbumActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    //状态栏，标题栏，背景
    protected RelativeLayout albumHideStateBar;
    protected RelativeLayout titleBarParent;
    protected ImageView background;

    protected LinearLayout memberParent;
    protected LinearLayout bottomMenuParent;
    protected LinearLayout photoParent;
    protected TextView photoCountText;
    protected TextView memberCountText;
    protected RelativeLayout nonePhotoTips;

    protected ImageView backBtn;
    protected ImageView settingBtn;
    protected ImageView noticeBtn;
    protected TextView titleTex;
    /**
     * Cover width and height in pixels, computed once in onCreate before the layout is built;
     * initWidget uses its height to size the empty-album tips.
     */
    protected Point coverSize;

    private ProgressBar titlePb;
    protected ImageView changeStateBtn;

    /**
     * One list view serves both states; changeStateData swaps dayListAdapter and monthListAdapter
     * into it.
     */
    protected AlbumDocListView listView;

    protected DisplayImageOptions options;
    /**
     * Read from the "album" intent extra. Its idS/timeS and idE/timeE fields double as the day
     * view's top and bottom paging cursors, and onActivityResult may replace the object with one
     * returned by another screen.
     */
    protected Album album;
    private UpdateReceiver receiver;
    protected AlbumTheme objTheme;
    /**
     * Which adapter is on screen; only setListState assigns it.
     */
    protected ListState currState;

    protected AlbumDayListAdapter dayListAdapter;
    /**
     * Saved first visible position and top offset of the day list, restored when switching back
     * from the month view. albumDayRequest also uses them as a pending scroll target after rows
     * are inserted above, and resets both after a non-empty page.
     */
    private int daySelection;
    private int daySelectionY;

    /**
     * Every loaded day doc in display order, without headers; the gallery receives this list, and
     * doc positions are looked up in it.
     */
    protected List<AlbumDoc> lstAllAlbumDayDoc;
    /**
     * Items the day adapter draws: the Album header when the top is loaded, AlbumGroup headers,
     * and AlbumDoc arrays of dayListAdapter.getColumn() length with null in unused cells.
     */
    protected List<Object> lstAlbumDayDisplayData;
    /**
     * Group header taken off the top of the day display list after a month tap; the merges put it
     * back once the rows above are known.
     */
    private AlbumGroup albumGroupWait;
    /**
     * Single docs withheld from the flat list at either edge, keyed "asc" for the top or "desc"
     * for the bottom, and added to the front of the next page loaded at that edge.
     */
    private Map<String, AlbumDoc> mapAlbumDayDocWait;

    private int monthSelection;
    private int monthSelectionY;
    protected AlbumMonthListAdapter monthListAdapter;
    private List<AlbumMonthDoc> lstAllAlbumMonthDoc;
    /**
     * Docs of the month view's last, partly filled row, taken out of the display and flat lists
     * until the next "desc" page is merged.
     */
    private List<AlbumMonthDoc> lstAlbumMonthDocWait;
    protected List<Object> lstAlbumMonthDisplayData;
    /**
     * Month paging timestamps, -1 until the first month response. An end value of -1 makes
     * albumMonthRequest return at once for "desc" paging and makes albumMonthDescMerge keep a
     * partial last row on screen.
     */
    private int monthTimeS = -1;
    private int monthTimeE = -1;
    /**
     * Month paging ids; monthDocIdS is what getCurrIds reports in the month view.
     */
    private String monthDocIdS = "";
    private String monthDocIdE = "";

    private OPOProgressDialog progressDialog;
    /**
     * True while a page request is in flight; onScrollStateChanged checks it so that reaching a
     * list edge does not start a second request.
     */
    private boolean isRefreshing;
    /**
     * Last alpha applied to the title bar background; refreshTheme applies it again after
     * resetting the color.
     */
    private int currAlpha = 0;

    /**
     * Subclass hook that splits lstDoc into ordered group keys and a doc list for each key. An
     * empty result makes mergeAlbumDayDocList skip row building. It receives the request order, so
     * the division can depend on the merge direction.
     */
    protected abstract void albumDayListDivide(final List<AlbumGroup> outLstKey, final Map<AlbumGroup, List<AlbumDoc>> outMapDoc, final List<AlbumDoc> lstDoc, final String order);

    protected abstract AlbumTheme generateObjTheme();

    protected abstract void albumSetting();

    protected abstract AlbumDayListAdapter getDayListAdapter();

    /**
     * Builds the day request handler. After the response, albumDayRequest reads failReason, the id
     * and time cursors, themeId and lstAlbumDoc from it.
     */
    protected abstract AlbumDayRH getAlbumDayRH(final String order, final String nextId, final int time, final int firstPage);

    /**
     * Builds the month request handler; albumMonthRequest reads its failReason, cursors and
     * lstAlbumMonthDocs.
     */
    protected abstract AlbumMonthRH getAlbumMonthRH(final String order, final int dayFormat, final String nextId);

    /**
     * Upper bound on how many theme menu items refreshMenu shows.
     */
    protected abstract int getBottomMenuCount();

    protected abstract void onClickMenu(final int pos);

    protected abstract void descSetting();

    /**
     * Called whenever album fields may have changed: on create, after page loads, after removals
     * and after returning from other screens.
     */
    protected abstract void refreshPageInfo();

    /**
     * 根据Id，找到该云相册照片在列表List中的位置
     *
     * @param docId 云相册照片Id
     * @return list中的位置
     */
    private int getAlbumDayDocPosition(final String docId) {
        // Linear scan of the flat day list. Returns the first matching index or -1, so callers
        // check for -1 before using the result.
        int position = -1;
        for (int i = 0; i < lstAllAlbumDayDoc.size(); i++) {
            AlbumDoc doc = lstAllAlbumDayDoc.get(i);
            if (doc.docId.equals(docId)) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Drops everything loaded in both views and reloads the day view. Albums of type 2 start from
     * the top, others start at the given month doc, and a null doc also starts from the top.
     */
    private void reloadDayList(final AlbumMonthDoc doc) {
        clearDayAlbumData();
        clearMonthAlbumData();
        // The month list keeps only the header, so changeStateData reloads it when the month view
        // is next shown.
        lstAlbumMonthDisplayData.add(album);

        daySelection = 0;
        monthSelection = 0;
        daySelectionY = 0;
        monthSelectionY = 0;
        lstAlbumDayDisplayData.add(album);


        if (album.type == 2) {
            setListState(ListState.DAY_STATE, null);
        } else {
            setListState(ListState.DAY_STATE, doc);
        }
    }

    /**
     * Default true. When a subclass returns false, no receiver is registered and the broadcast
     * updates below never arrive.
     */
    protected boolean isMember() {
        return true;
    }

    public enum ListState {DAY_STATE, MONTH_STATE}

    /**
     * Order matters here. coverSize must exist before initWidget sizes the tips view, and album
     * must be read before initReceiver uses its id. Both display lists must already hold the album
     * header before initWidget, because initWidget enters the day state and that sends the first
     * request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusColor(R.color.transparent);

        coverSize = getCoverSize();
        setContentView(R.layout.album_list_parent);
        album = (Album) getIntent().getSerializableExtra("album");

        objTheme = generateObjTheme();
        initReceiver();

        // Shared image options for theme icons: memory and disk caching, views cleared before
        // loading, full-color bitmaps, and EXIF orientation respected.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .build();

        lstAllAlbumDayDoc = new ArrayList<>();
        mapAlbumDayDocWait = new HashMap<>();
        lstAlbumDayDisplayData = new ArrayList<>();
        lstAlbumDayDisplayData.add(album);

        lstAllAlbumMonthDoc = new ArrayList<>();
        lstAlbumMonthDocWait = new ArrayList<>();
        lstAlbumMonthDisplayData = new ArrayList<>();
        lstAlbumMonthDisplayData.add(album);

        initWidget();

        // From KitKat on, the title bar is padded down by the status bar height. fadeTitleBar and
        // pinnedListStateBar subtract that height only below KitKat, so both versions measure from
        // the same edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            titleBarParent.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        // Page info and theme are drawn only after the views exist; refreshTheme also builds the
        // bottom menu.
        refreshPageInfo();
        refreshTheme();
    }

    /**
     * Per-album action names are built by prefixing album.id, so broadcasts about another album's
     * edits do not match, while "act.album.refresh" is shared by all albums. The names are stored
     * on album, and UpdateReceiver compares against them; for id "42" the remove action is
     * "42.act.album.remove".
     */
    protected void initReceiver() {
        if (isMember()) {
            receiver = new UpdateReceiver();
            String id = album.id;
            album.editPicAction = String.format("%s.%s", id, "act.album.editpic");
            album.removeAction = String.format("%s.%s", id, "act.album.remove");
            album.setCoverAction = String.format("%s.%s", id, "act.album.setcover");
            album.setTopAction = String.format("%s.%s", id, "act.album.settop");

            IntentFilter filter = new IntentFilter("act.album.refresh");
            filter.addAction(album.editPicAction);
            filter.addAction(album.removeAction);
            filter.addAction(album.setCoverAction);
            filter.addAction(album.setTopAction);

            registerReceiver(receiver, filter);
        }
    }

    /**
     * Finds and wires the views, sizes the empty tips, sets up pull-to-refresh and creates both
     * adapters, then enters the day state, which sends the first request.
     */
    @SuppressWarnings("deprecation")
    private void initWidget() {
        progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);
        background = (ImageView) findViewById(R.id.background);

        photoCountText = (TextView) findViewById(R.id.text_photo_count);
        memberCountText = (TextView) findViewById(R.id.text_member_count);
        memberParent = (LinearLayout) findViewById(R.id.album_member_parent);
        photoParent = (LinearLayout) findViewById(R.id.album_photo_parent);
        changeStateBtn = (ImageView) findViewById(R.id.change_state_btn);
        changeStateBtn.setOnClickListener(this);
        albumHideStateBar = (RelativeLayout) findViewById(R.id.album_hide_state_parent);
        albumHideStateBar.setOnClickListener(this);

        nonePhotoTips = (RelativeLayout) findViewById(R.id.none_photo_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nonePhotoTips.getLayoutParams();
        // The tips fill the screen below the cover, minus two title-bar heights. For a 1920-pixel
        // screen, a 720-pixel cover and a 96-pixel title bar that is 1920 - 720 - 192 = 1008
        // pixels.
        params.height = (AppInfoMgr.get().screenHeight - coverSize.y) - getResources().getDimensionPixelSize(R.dimen.title_bar_height) * 2;
        nonePhotoTips.setLayoutParams(params);

        titleBarParent = (RelativeLayout) findViewById(R.id.title_bar_parent);
        titleBarParent.setOnClickListener(this);
        backBtn = (ImageView) findViewById(R.id.title_return_btn);
        settingBtn = (ImageView) findViewById(R.id.album_setting_btn);
        noticeBtn = (ImageView) findViewById(R.id.group_album_notice_btn);
        titlePb = (ProgressBar) findViewById(R.id.title_pb);
        titlePb.setVisibility(View.GONE);
        backBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);

        titleTex = (TextView) findViewById(R.id.title_center_txt);
        bottomMenuParent = (LinearLayout) findViewById(R.id.bottom_menu_parent);
        listView = (AlbumDocListView) findViewById(R.id.list_view);
        // Pull-to-refresh shows the title progress bar first, which keeps the request from also
        // opening the progress dialog. It then reloads the current view from scratch with an empty
        // order.
        listView.setOnRefreshListener(new AlbumDocListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                titlePb.setVisibility(View.VISIBLE);
                if (currState == ListState.DAY_STATE) {
                    albumDayRequest("", "", 0, 0, true, false);
                } else {
                    albumMonthRequest("", 0, "", true);
                }
            }
        });
        listView.setDividerHeight(0);
        listView.setSelector(getResources().getDrawable(R.drawable.bg_blank));
        listView.setCacheColorHint(Color.TRANSPARENT);
        dayListAdapter = getDayListAdapter();
        monthListAdapter = new AlbumMonthListAdapter(this);

        // Nothing is loaded yet, so this switch to the day state issues the first day request.
        setListState(ListState.DAY_STATE, null);
    }

    /**
     * Sets the state and its button icon, then swaps adapters and loads data; a non-null monthDoc
     * only matters for the day state.
     */
    private void setListState(final ListState state, final AlbumMonthDoc monthDoc) {
        currState = state;
        if (currState == ListState.DAY_STATE) {
            changeStateBtn.setImageResource(R.drawable.ic_album_day_state);
        } else {
            changeStateBtn.setImageResource(R.drawable.ic_album_month_state);
        }
        changeStateData(monthDoc);
    }

    /**
     * The withheld edge docs are cleared along with the lists, so no stale doc is added to a later
     * page; albumGroupWait is left as it is.
     */
    private void clearDayAlbumData() {
        mapAlbumDayDocWait.clear();
        lstAllAlbumDayDoc.clear();
        lstAlbumDayDisplayData.clear();
    }

    private void clearMonthAlbumData() {
        lstAllAlbumMonthDoc.clear();
        lstAlbumMonthDocWait.clear();
        lstAlbumMonthDisplayData.clear();
    }

    /**
     * Saves the scroll position of the view being left, reading the first child before the adapter
     * swap. It then shows the other view and either restores that view's saved position or loads
     * its first page when nothing is loaded.
     */
    private void changeStateData(final AlbumMonthDoc doc) {
        View v = listView.getChildAt(0);
        if (currState == ListState.DAY_STATE) {
            monthSelection = listView.getFirstVisiblePosition();
            monthSelectionY = v == null ? 0 : (v.getTop());
            // Coming from a month tap: discards the day data and loads starting at that month with
            // firstPage 1 and isTurnOverReset true, so albumDayRequest afterwards fills in the
            // days above it.
            if (doc != null) {
                clearDayAlbumData();
                listView.setAdapter(dayListAdapter);
                albumDayRequest("", doc.id, doc.time + 1, 1, true, true);
            } else {
                listView.setAdapter(dayListAdapter);
                // Restores the saved day position once and clears it, so albumDayRequest does not
                // reuse it as a scroll target.
                if (daySelection != 0) {
                    listView.setSelectionFromTop(daySelection, daySelectionY);
                    daySelection = daySelectionY = 0;
                }

                if (lstAllAlbumDayDoc.size() == 0) {
                    albumDayRequest("", "", 0, 0, true, false);
                } else {
                    nonePhotoTips.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            daySelection = listView.getFirstVisiblePosition();
            daySelectionY = v == null ? 0 : (v.getTop());
            listView.setAdapter(monthListAdapter);
            // monthSelection is restored but not cleared here; it is overwritten the next time the
            // day state is entered.
            if (monthSelection != 0) {
                listView.setSelectionFromTop(monthSelection, monthSelectionY);
            }
            if (lstAllAlbumMonthDoc.size() == 0) {
                albumMonthRequest("", 0, "", true);
            } else {
                nonePhotoTips.setVisibility(View.INVISIBLE);
            }
        }
        // The scroll listener is set again after every adapter swap.
        listView.setOnScrollListener(this);
    }

    /**
     * 【上传照片】
     */
    protected void toUploadPicture() {
        // Uploads go through the local picture selector with request code 101, carrying the
        // destination album's id and name. Subclasses can block this by overriding isCanUpload.
        if (!isCanUpload()){
            OPOToast.show(R.drawable.ic_warning, R.string.is_can_not_upload);
        }else {
            Bundle data = new Bundle();
            data.putString("destAlbumId", album.id);
            data.putString("albumName", album.name);
            LocalPictureSelectorActivity.start(this, 101, data);
            enterAnim();
        }
    }

    /**
     * Opens the gallery at the doc's index in the flat list, passing the whole flat list and the
     * album. The index is -1 when the id is not loaded.
     */
    public void onClickAlbumDayDoc(final String docId) {
        int clickPos = getAlbumDayDocPosition(docId);
        Intent i = new Intent(this, GalleryActivity.class);
        i.putExtra("position", clickPos);
        i.putExtra("pic_list", (Serializable) lstAllAlbumDayDoc);
        i.putExtra("album", album);
        startActivityForResult(i, 110);
        enterAnim();
    }

    public void onClickAlbumMonthDoc(final AlbumMonthDoc doc) {
        setListState(ListState.DAY_STATE, doc);
    }

    private AfterCaputreHandler afterCaputreHandler;

    /**
     * An AfterCaputreHandler processes capture results, and its onSuccess opens the upload screen.
     * Results 130, 128, 150 and 156 each bring back a replacement album; the branches differ in
     * whether they also take a new theme and refresh the list adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPOTools.REQUEST_CODE_CAPTURE && resultCode == RESULT_OK) {
            afterCaputreHandler = new AfterCaputreHandler(this) {
                @Override
                protected void onSuccess() {
                    // The upload screen is opened with isCanAddPic false and the same target album
                    // id and name as the picker route.
                    Intent i = new Intent(act, UploadActivity.class);
                    i.putExtra("request", 101);
                    i.putExtra("isCanAddPic", false);
                    i.putExtra("pic_list", (Serializable) imageList);
                    i.putExtra("destAlbumId", album.id);
                    i.putExtra("albumName", album.name);
                    startActivity(i);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            };
            afterCaputreHandler.execute();
        } else if (requestCode == 130 && resultCode == RESULT_OK) {
            // Replaces both album and theme, then refreshes the current adapter, the page info and
            // the theme so that the header and menu use the new values.
            String themeId = album.themeId;
            album = (Album) data.getSerializableExtra("album");
            objTheme = (AlbumTheme) data.getSerializableExtra("theme");
            if (currState == ListState.DAY_STATE) {
                dayListAdapter.notifyDataSetChanged();
            } else {
                monthListAdapter.notifyDataSetChanged();
            }
            refreshPageInfo();
            refreshTheme();
        } else if (requestCode == 128 && resultCode == RESULT_OK) {
            album = (Album) data.getSerializableExtra("album");
            refreshPageInfo();
        } else if (requestCode == 150 && resultCode == RESULT_OK) {
            album = (Album) data.getSerializableExtra("album");
            refreshPageInfo();
        } else if (requestCode == 156 && resultCode == RESULT_OK) {
            // Besides the page info, the adapter on screen is also notified.
            album = (Album) data.getSerializableExtra("album");
            refreshPageInfo();
            if (currState == ListState.DAY_STATE) {
                dayListAdapter.notifyDataSetChanged();
            } else {
                monthListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 【拍照】
     */
    protected void toTakePhoto(){
        // Uses the same upload check as toUploadPicture. The photo is written to the capture file,
        // and onActivityResult treats OPOTools.REQUEST_CODE_CAPTURE with RESULT_OK as a finished
        // capture.
        if (! isCanUpload()){
            OPOToast.show(R.drawable.ic_warning, R.string.is_can_not_upload);
        }else {
            OPOTools.pickFromCapture(this, FileMgr.getCaputurePicFile(this));
        }
    }

    /**
     * Default allows uploads; when this returns false, both upload entry points show a warning
     * toast instead.
     */
    protected boolean isCanUpload(){
        return true;
    }

    /**
     * Redraws everything that depends on objTheme, so callers must set objTheme first.
     */
    protected void refreshTheme() {
        if (!TextUtils.isEmpty(objTheme.bg)) {
            // A value starting with "#" is parsed as a color such as "#336699"; anything else
            // names an image file in the theme folder. An empty value leaves the background
            // unchanged.
            if (objTheme.bg.startsWith("#")) {
                background.setBackgroundColor(Color.parseColor(objTheme.bg));
            } else {
                ImageLoader.getInstance().displayImage(getThemeResFile(objTheme.bg), background);
            }
        }

        // Setting the color replaces the background, so the saved scroll alpha is applied again to
        // keep the fade state.
        titleBarParent.setBackgroundColor(objTheme.titleBarColor);
        titleBarParent.getBackground().setAlpha(currAlpha);
        String backIconPath = getThemeResFile(objTheme.backIcon);
        ImageLoader.getInstance().displayImage(backIconPath, backBtn, options, String.valueOf(backIconPath.hashCode()));
        String settingIconPath = getThemeResFile(objTheme.settingIcon);
        ImageLoader.getInstance().displayImage(settingIconPath, settingBtn, options, String.valueOf(settingIconPath.hashCode()));
        refreshMenu();
    }

    protected final String getThemeResFile(final String fileName) {
        String path = ImageDownloader.Scheme.FILE.wrap(FileMgr.getThemePath(this, objTheme.id) + File.separator + fileName);
        return path;
    }

    /**
     * Binds a menu cell to its index in the theme's item list, and onClickMenu receives that
     * index.
     */
    private class MenuOnClickListener implements View.OnClickListener {
        private int pos;

        public MenuOnClickListener(final int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            onClickMenu(pos);
        }
    }

    /**
     * Rebuilds the bottom menu on each theme refresh; old cells are removed first so that repeated
     * calls do not stack up.
     */
    private void refreshMenu() {
        bottomMenuParent.removeAllViews();
        bottomMenuParent.setBackgroundColor(objTheme.bottomBarColor);
        List<AlbumTheme.MenuItem> lstMenu = objTheme.lstMenuItem;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        for (int i = 0; i < lstMenu.size(); i++) {
            // Only the first getBottomMenuCount items are shown, each weighted 1 so they share the
            // width equally; with five items and a count of 3, three cells each take a third.
            if (i < getBottomMenuCount()) {
                AlbumTheme.MenuItem menu = lstMenu.get(i);

                View v = LayoutInflater.from(this).inflate(R.layout.album_menu_item, null);
                ImageView ic = (ImageView) v.findViewById(R.id.item_ic);
                String path = getThemeResFile(menu.ic);
                ImageLoader.getInstance().displayImage(path, ic, options, String.valueOf(path.hashCode()));
                TextView text = (TextView) v.findViewById(R.id.item_txt);
                text.setTextColor(menu.textColor);
                text.setText(menu.text);
                bottomMenuParent.addView(v, params);
                v.setOnClickListener(new MenuOnClickListener(i));
            }
        }
    }

    /**
     * Cancels pending requests before the lists are cleared, and unregisters the receiver only if
     * initReceiver created it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
        clearDayAlbumData();
        clearMonthAlbumData();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    protected void onClickChangeStateBtn() {
        if (currState == ListState.DAY_STATE) {
            setListState(ListState.MONTH_STATE, null);
        } else {
            setListState(ListState.DAY_STATE, null);
        }
    }

    /**
     * The title bar and the pinned state bar also route here and fall to default; having a click
     * listener makes them take taps without acting.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_state_btn:
                onClickChangeStateBtn();
                break;
            case R.id.title_return_btn:
                onClickBack();
                break;
            case R.id.album_setting_btn:
                albumSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Applies album changes broadcast by other screens to this screen's lists.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A general refresh reloads the day view starting at the given album id and time,
            // wrapped in a month doc.
            if (action.equals("act.album.refresh")) {
                AlbumMonthDoc doc = new AlbumMonthDoc();
                doc.id = intent.getStringExtra("albumId");
                doc.time = intent.getIntExtra("time", 0);
                reloadDayList(doc);
            } else if (action.equals(album.removeAction)) {
                // Removal takes the doc out of the flat list and rebuilds the day display list
                // from the remaining docs. It also drops the month data, so that view reloads when
                // shown. An unknown id changes nothing.
                String docId = intent.getStringExtra("docId");
                int position = getAlbumDayDocPosition(docId);
                if (position != -1 && position < lstAllAlbumDayDoc.size()) {
                    album.docNum--;
                    refreshPageInfo();
                    lstAllAlbumDayDoc.remove(position);
                    // Rebuilding with an empty order runs the append merge over the whole flat
                    // list, which may again withhold a last single doc.
                    lstAlbumDayDisplayData.clear();
                    if (lstAllAlbumDayDoc.size() > 0) {
                        mergeAlbumDayDocList("", lstAllAlbumDayDoc);
                        nonePhotoTips.setVisibility(View.INVISIBLE);
                    } else {
                        nonePhotoTips.setVisibility(View.VISIBLE);
                    }

                    // The album header goes back on top only when album.idS is empty, the same
                    // rule the page loads use for the top of the list.
                    if (TextUtils.isEmpty(album.idS)) {
                        lstAlbumDayDisplayData.add(0, album);
                    }
                    dayListAdapter.notifyDataSetChanged();

                    clearMonthAlbumData();
                    lstAlbumMonthDisplayData.add(album);
                }
            } else if (action.equals(album.setTopAction)) {
                // Set-top reloads the day view from the top.
                reloadDayList(null);
            } else if (action.equals(album.editPicAction)) {
                // An edited doc replaces the doc with the same id at the same position, then the
                // day display list is rebuilt; the month data is kept.
                AlbumDoc doc = (AlbumDoc) intent.getSerializableExtra("pic");
                int position = doc == null ? -1 : getAlbumDayDocPosition(doc.docId);
                if (position != -1 && position < lstAllAlbumDayDoc.size()) {
                    if (doc != null) {
                        lstAllAlbumDayDoc.remove(position);
                        lstAllAlbumDayDoc.add(position, doc);
                        lstAlbumDayDisplayData.clear();
                        mergeAlbumDayDocList("", lstAllAlbumDayDoc);

                        if (TextUtils.isEmpty(album.idS)) {
                            lstAlbumDayDisplayData.add(0, album);
                        }

                        dayListAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals(album.setCoverAction)) {
                // Only the album's cover field changes; nothing is redrawn here.
                album.cover = (Picture) intent.getSerializableExtra("cover");
            }
        }
    }

    /**
     * Runs on every scroll event. It is final, so subclasses cannot replace the fade and pinning.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        fadeTitleBar();
        pinnedListStateBar();
    }

    /**
     * Paging starts only when scrolling stops. At the bottom, the view on screen loads older items
     * from its end cursor; at the top, the day view loads newer items from album.idS. A sent
     * bottom request sets isRefreshing, so when both edges are visible the top check then fails;
     * if the bottom request returned early for lack of a cursor, the top one can still run.
     */
    @Override
    public final void onScrollStateChanged(AbsListView view, int state) {
        if (state == SCROLL_STATE_IDLE) {
            if (listView.isLastItemVisible() && (!isRefreshing)) {
                if (currState == ListState.DAY_STATE) {
                    albumDayRequest("desc", album.idE, album.timeE, 0, false, false);
                } else {
                    albumMonthRequest("desc", monthTimeE, monthDocIdE, false);
                }
            }

            if (listView.isFirstItemVisible() && (!isRefreshing) && currState == ListState.DAY_STATE) {
                albumDayRequest("asc", album.idS, album.timeS, 0, false, false);
            }
        }
    }

    /**
     * Height is the width divided by AppInfoMgr.COVER_RATIO, truncated; a 1080-pixel-wide screen
     * with a ratio of 1.5 gives a 1080 x 720 cover.
     */
    private Point getCoverSize() {
        int width = AppInfoMgr.get().screenWidth;
        int height = (int) (width / AppInfoMgr.COVER_RATIO);
        Point s = new Point(width, height);
        return s;
    }

    /**
     * 获取当前显示的头部照片的ID
     *
     * @return
     */
    public String getCurrIds() {
        // Returns the start cursor of the view on screen: album.idS in the day view, monthDocIdS
        // in the month view.
        String idS;
        if (currState == ListState.DAY_STATE) {
            idS = album.idS;
        } else {
            idS = monthDocIdS;
        }
        return idS;
    }

    /**
     * 根据页面滚动距离，修改标题栏背景的透明度
     */
    private void fadeTitleBar() {
        // Alpha follows how far the header's cover has scrolled up, measured against the cover
        // height minus the title bar height. Once the header is no longer the first child, the bar
        // is fully opaque. The value is kept in currAlpha for refreshTheme.
        if (titleBarParent.getBackground() != null) {
            View v = listView.getChildAt(0);
            int alpha;
            if (v != null && v instanceof AlbumListHeaderView) {
                AlbumListHeaderView headerView = (AlbumListHeaderView) v;
                // A 600-pixel cover under a 150-pixel title bar gives 450; a cover 225 pixels
                // above its resting spot gives 225 / 450 * 255 = 127.
                int totalHeight = headerView.getCoverParentHeight() - titleBarParent.getHeight();

                int dist = -headerView.getCoverParentY();
                // Below KitKat the header's Y includes the status bar height, so that height is
                // removed before measuring.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    dist = -(headerView.getCoverParentY() - getStatusBarHeight());
                }

                // A cover still below its resting spot gives a negative distance and a transparent
                // bar; anything past totalHeight is clamped to 255.
                if (dist >= 0) {
                    alpha = (int) ((float) dist / totalHeight * 255);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                } else {
                    alpha = 0;
                }
            } else {
                alpha = 255;
            }

            currAlpha = alpha;
            titleBarParent.getBackground().setAlpha(alpha);
        }
    }

    /**
     * Shows the pinned state bar once the header's own state bar reaches the title bar's bottom
     * edge, and also whenever the header has scrolled off.
     */
    private void pinnedListStateBar() {
        View v = listView.getChildAt(0);
        if (v != null && v instanceof AlbumListHeaderView) {
            AlbumListHeaderView headerView = (AlbumListHeaderView) v;
            int y = headerView.getAlbumStateBarY();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                y -= getStatusBarHeight();
            }

            // With a 150-pixel title bar, a state bar at Y 140 shows the pinned copy and one at Y
            // 160 hides it.
            if (titleBarParent.getHeight() >= y) {
                albumHideStateBar.setVisibility(View.VISIBLE);
            } else {
                albumHideStateBar.setVisibility(View.INVISIBLE);
            }
        } else {
            albumHideStateBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 日视图请求网络
     *
     * @param order           请求顺序,""首次或刷新请求，asc向上请求，desc向下请求
     * @param nextId          时间辍id
     * @param time            时间辍
     * @param firstPage       相册封面或头栏显示为动态，即首页,0 不是，1是
     * @param showProgress    是否显示进度
     * @param isTurnOverReset 是否在点击月份，月份.翻转到日列表中，再翻页请求历史照片
     */
    private void albumDayRequest(final String order, final String nextId, final int time, final int firstPage, final boolean showProgress, final boolean isTurnOverReset) {
        // A paging request (non-empty order) with no cursor means that end is fully loaded. It
        // only closes any dialog and returns, without touching isRefreshing.
        if (TextUtils.isEmpty(nextId) && !TextUtils.isEmpty(order)) {
            progressDialog.dismiss();
            return;
        }

        // The dialog is skipped while the pull-to-refresh bar is showing.
        if (showProgress && titlePb.getVisibility() != View.VISIBLE) {
            progressDialog.show();
        }
        // Only one page request runs at a time: any pending day or month request under this TAG is
        // cancelled before this one is marked in flight.
        cancelRequest();
        isRefreshing = true;

        // order, firstPage and isTurnOverReset are final because the callbacks read them when the
        // response arrives.
        final AlbumDayRH rh = getAlbumDayRH(order, nextId, time, firstPage);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(final RequestHandler response) {
                // On failure the reason is shown and the lists stay as they were.
                titlePb.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(rh.failReason)) {
                    progressDialog.dismiss();
                    isRefreshing = false;
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    // After a month tap with more days above, the dialog stays open for the
                    // follow-up request sent below.
                    if (!isTurnOverReset || TextUtils.isEmpty(rh.idS)) {
                        progressDialog.dismiss();
                    }

                    // Newer page: the response's end cursor becomes the new top cursor. The held
                    // "asc" doc goes first in the batch, and each doc is inserted at index 0. So
                    // with flat list [D, E], a held X and batch [C, B, A], the result is [A, B, C,
                    // X, D, E].
                    if (order.equals("asc")) {
                        album.idS = rh.idE;
                        album.timeS = rh.timeE;
                        if (mapAlbumDayDocWait.containsKey("asc")) {
                            rh.lstAlbumDoc.add(0, mapAlbumDayDocWait.remove("asc"));
                        }

                        for (int i = 0; i < rh.lstAlbumDoc.size(); i++) {
                            AlbumDoc doc = rh.lstAlbumDoc.get(i);
                            lstAllAlbumDayDoc.add(0, doc);
                        }
                    } else if (order.equals("desc")) {
                        // Older page: the held "desc" doc, cut from the flat list's tail, rejoins
                        // in front of the new batch, and the end cursor advances.
                        if (mapAlbumDayDocWait.containsKey("desc")) {
                            rh.lstAlbumDoc.add(0, mapAlbumDayDocWait.remove("desc"));
                        }

                        album.idE = rh.idE;
                        album.timeE = rh.timeE;
                        lstAllAlbumDayDoc.addAll(rh.lstAlbumDoc);
                    } else {
                        clearDayAlbumData();
                        album.idS = rh.idS;
                        album.idE = rh.idE;
                        album.timeS = rh.timeS;
                        album.timeE = rh.timeE;

                        lstAllAlbumDayDoc.addAll(rh.lstAlbumDoc);
                        // Reached after tapping a month: the list was loaded from that month down.
                        // When more items exist above, the first display item is kept as
                        // albumGroupWait. If the first row holds only one doc, that row is
                        // removed, its doc is held under "asc", and daySelection becomes 1 to
                        // account for the removed row. An "asc" request then fills the area above.
                        // The early return skips the dismiss, so the progress dialog stays up
                        // until that response arrives. With nothing above (the newest month), the
                        // list is shown as a first load.
                        if (isTurnOverReset && !TextUtils.isEmpty(album.idS)) {
                            daySelection = 0;
                            mergeAlbumDayDocList(order, rh.lstAlbumDoc);

                            if (lstAlbumDayDisplayData.size() > 0) {
                                albumGroupWait = (AlbumGroup) lstAlbumDayDisplayData.remove(0);
                                if (lstAlbumDayDisplayData.size() > 0) {
                                    AlbumDoc[] firstRowDoc = (AlbumDoc[]) lstAlbumDayDisplayData.get(0);
                                    if (firstRowDoc[1] == null) {
                                        daySelection = 1;
                                        lstAlbumDayDisplayData.remove(0);
                                        AlbumDoc doc = lstAllAlbumDayDoc.remove(0);
                                        mapAlbumDayDocWait.put("asc", doc);
                                    }
                                }
                            }

                            daySelectionY = titleBarParent.getHeight() + getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                            isRefreshing = false;
                            albumDayRequest("asc", album.idS, album.timeS, 0, false, false);
                            return;
                        } else {
                            lstAlbumDayDisplayData.add(album);
                        }
                    }

                    refreshPageInfo();

                    // A response naming a different non-empty theme switches the album to that
                    // theme and redraws it.
                    if ((!TextUtils.isEmpty(rh.themeId)) && !rh.themeId.equals(album.themeId)) {
                        album.themeId = rh.themeId;
                        objTheme = generateObjTheme();
                        refreshTheme();
                    }

                    // The asc merge returns how many items it added above, less any row removed
                    // after a month tap; that number is the scroll target that keeps the previous
                    // top row in place. For example, 6 items added with 1 row removed gives 5, and
                    // 6 if the album header is then added on top.
                    if (lstAllAlbumDayDoc.size() > 0) {
                        nonePhotoTips.setVisibility(View.GONE);
                        daySelection = mergeAlbumDayDocList(order, rh.lstAlbumDoc) - daySelection;

                        if (order.equals("asc")) {
                            if (TextUtils.isEmpty(album.idS)) {
                                lstAlbumDayDisplayData.add(0, album);
                                daySelection++;
                            }
                        } else {
                            // For other orders, the album header is added only if the top is
                            // loaded and the header is not there yet.
                            if (TextUtils.isEmpty(album.idS)) {
                                if (!(lstAlbumDayDisplayData.get(0) instanceof Album)) {
                                    lstAlbumDayDisplayData.add(0, album);
                                }
                            }
                        }

                        dayListAdapter.notifyDataSetChanged();

                        // Scrolls only when rows were added above; the saved target is cleared
                        // either way.
                        if (daySelection > 0) {
                            listView.setSelectionFromTop(daySelection, daySelectionY);
                        }
                        daySelectionY = 0;
                        daySelection = 0;
                    } else {
                        // No docs: the tips show, and the header is restored if the display list
                        // is empty.
                        nonePhotoTips.setVisibility(View.VISIBLE);
                        if (lstAlbumDayDisplayData.size() == 0) {
                            lstAlbumDayDisplayData.add(0, album);
                            dayListAdapter.notifyDataSetChanged();
                        }
                    }

                    isRefreshing = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isRefreshing = false;
                titlePb.setVisibility(View.GONE);
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });

        GlobalXUtil.get().sendRequest(request, TAG);
    }

    /**
     * Turns a batch of docs into display rows. The subclass groups them; then the asc merge
     * inserts at the top and returns the number of items added, while any other order appends at
     * the bottom and returns 0.
     */
    private int mergeAlbumDayDocList(final String order, final List<AlbumDoc> lstDoc) {
        int selection = 0;
        final List<AlbumGroup> outLstKey = new ArrayList<>();
        final Map<AlbumGroup, List<AlbumDoc>> outMapDoc = new HashMap<>();

        albumDayListDivide(outLstKey, outMapDoc, lstDoc, order);

        if (outLstKey.size() > 0 && outMapDoc.size() > 0) {
            if (order.equals("asc")) {
                selection = albumDayAscMerge(outLstKey, outMapDoc);
            } else {
                albumDayDescMerge(outLstKey, outMapDoc);
            }
        } else {
            // If grouping gave nothing, a header withheld after a month tap is put back on top of
            // the rows unless a header is already there.
            if (lstAlbumDayDisplayData.size() > 0 && !(lstAlbumDayDisplayData.get(0) instanceof AlbumGroup)) {
                if (albumGroupWait != null) {
                    lstAlbumDayDisplayData.add(0, albumGroupWait);
                    albumGroupWait = null;
                }
            }
        }

        return selection;
    }

    /**
     * 日视图数据显示列表中，获取时间段起始时间对象
     *
     * @return
     */
    protected AlbumGroup getAlbumDayStartKey() {
        // Scans from the top for the first group header; null when the list has none.
        AlbumGroup group = null;
        for (int i = 0; i < lstAlbumDayDisplayData.size(); i++) {
            Object item = lstAlbumDayDisplayData.get(i);
            if (item instanceof AlbumGroup) {
                group = (AlbumGroup) item;
                break;
            }
        }

        return group;
    }

    /**
     * 日视图数据显示列表中，获取时间段结束时间对象
     *
     * @return
     */
    protected AlbumGroup getAlbumDayEndKey() {
        // Scans from the bottom for the last group header. It returns null when the list has none,
        // which makes the append merge add the first header too.
        AlbumGroup group = null;
        for (int i = lstAlbumDayDisplayData.size() - 1; i >= 0; i--) {
            Object item = lstAlbumDayDisplayData.get(i);
            if (item instanceof AlbumGroup) {
                group = (AlbumGroup) item;
                break;
            }
        }

        return group;
    }

    /**
     * Appends each group as a header followed by rows filled left to right; 7 docs in 3 columns
     * make ceil(7 / 3) = 3 rows, the last being [G, null, null].
     */
    private void albumDayDescMerge(final List<AlbumGroup> lstKey, final Map<AlbumGroup, List<AlbumDoc>> mapDoc) {
        final int column = dayListAdapter.getColumn();
        AlbumGroup endGroup = getAlbumDayEndKey();

        for (int i = 0; i < lstKey.size(); i++) {
            AlbumGroup group = lstKey.get(i);
            // When a batch's first group matches the last header on screen, it continues that
            // group without a second header.
            if (i != 0 || !group.equals(endGroup)) {
                lstAlbumDayDisplayData.add(group);
            }

            int size = mapDoc.get(group).size();
            int totalRow = (int) Math.ceil((float) size / column);

            for (int r = 0; r < totalRow; r++) {
                AlbumDoc[] docRow = new AlbumDoc[column];
                for (int c = 0; c < column; c++) {
                    int index = column * r + c;
                    AlbumDoc doc = null;
                    if (index < size) {
                        doc = mapDoc.get(group).get(index);
                    }
                    docRow[c] = doc;
                }
                lstAlbumDayDisplayData.add(docRow);
            }
        }

        // When more pages remain below and the last row holds a single doc (second cell empty),
        // that row and any header directly above it are removed. The flat list's last doc is then
        // held under "desc" for the next page.
        int size = lstAlbumDayDisplayData.size();
        if (((AlbumDoc[]) lstAlbumDayDisplayData.get(size - 1))[1] == null) {
            if (!TextUtils.isEmpty(album.idE)) {
                lstAlbumDayDisplayData.remove(size - 1);
                if (lstAlbumDayDisplayData.get(size - 2) instanceof AlbumGroup) {
                    lstAlbumDayDisplayData.remove(size - 2);
                }

                AlbumDoc doc = lstAllAlbumDayDoc.remove(lstAllAlbumDayDoc.size() - 1);
                mapAlbumDayDocWait.put("desc", doc);
            }
        }
    }

    /**
     * 时间向上合并
     *
     * @param lstKey
     * @param mapDoc
     * @return
     */
    private int albumDayAscMerge(final List<AlbumGroup> lstKey, final Map<AlbumGroup, List<AlbumDoc>> mapDoc) {
        // Builds rows for newer docs, inserting each group's rows and then its header at index 0.
        // Cells fill from the right, so docs [a, b, c, d] in 3 columns become header, [null, null,
        // d], [c, b, a] at the top.
        final int column = dayListAdapter.getColumn();
        final int befSize = lstAlbumDayDisplayData.size();

        for (int i = 0; i < lstKey.size(); i++) {
            AlbumGroup group = lstKey.get(i);
            // A header withheld after a month tap is restored above the current top rows when the
            // first new group is a different group.
            if (albumGroupWait != null) {
                if (!group.equals(albumGroupWait) && i == 0) {
                    if (lstAlbumDayDisplayData.size() > 0 && !(lstAlbumDayDisplayData.get(i) instanceof AlbumGroup)) {
                        lstAlbumDayDisplayData.add(0, albumGroupWait);
                        albumGroupWait = null;
                    }
                }
            }

            int size = mapDoc.get(group).size();
            int totalRow = (int) Math.ceil((float) size / column);

            for (int r = 0; r < totalRow; r++) {
                AlbumDoc[] docRow = new AlbumDoc[column];
                for (int c = column - 1; c >= 0; c--) {
                    int index = column * r + (column - 1 - c);
                    AlbumDoc doc = null;
                    if (index < size) {
                        doc = mapDoc.get(group).get(index);
                    }
                    docRow[c] = doc;
                }

                lstAlbumDayDisplayData.add(0, docRow);
            }

            lstAlbumDayDisplayData.add(0, group);
        }

        // Index 0 is now a header and index 1 its first row. With more pages above, the top header
        // is dropped, since each asc merge adds a header for every group it inserts.
        AlbumDoc[] rowDoc = (AlbumDoc[]) lstAlbumDayDisplayData.get(1);
        if (!TextUtils.isEmpty(album.idS)) {
            //水平第一个为空，就删除,其他的暂时保留,与下一次合并
            lstAlbumDayDisplayData.remove(0);
            if (rowDoc[0] == null) {
                lstAlbumDayDisplayData.remove(0);
                AlbumDoc doc = lstAllAlbumDayDoc.remove(0);
                mapAlbumDayDocWait.put("asc", doc);
            }
        }

        // Net growth of the display list after removals; albumDayRequest uses it as the scroll
        // target.
        return lstAlbumDayDisplayData.size() - befSize;
    }

    /**
     * 月视图请求网络
     *
     * @param order        下翻时 desc
     * @param reqDayFormat 时间辍
     * @param nextId       时间id
     * @param showProgress 是否显示进度条
     */
    private void albumMonthRequest(final String order, final int reqDayFormat, final String nextId, final boolean showProgress) {
        // A paging request with an end cursor of -1 has nothing more to load and returns at once.
        if (reqDayFormat == -1 && !TextUtils.isEmpty(order)) {
            progressDialog.dismiss();
            return;
        }
        if (showProgress && titlePb.getVisibility() != View.VISIBLE) {
            progressDialog.show();
        }
        cancelRequest();
        isRefreshing = true;
        final AlbumMonthRH rh = getAlbumMonthRH(order, reqDayFormat, nextId);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(final RequestHandler response) {
                // Unlike the day request, the busy flag and progress are cleared before the
                // failure check.
                isRefreshing = false;
                progressDialog.dismiss();
                titlePb.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    // Newer months only move the start cursors.
                    if (order.equals("asc")) {
                        monthTimeS = rh.timeE;
                        monthDocIdS = rh.idS;
                    } else if (order.equals("desc")) {
                        // Held docs of the previous partial last row go back in front of the batch
                        // in their original order: held [x, y] and batch [a, b] become [x, y, a,
                        // b]. The wait list is then cleared so the merge can refill it.
                        for (int i = lstAlbumMonthDocWait.size() - 1; i >= 0; i--) {
                            rh.lstAlbumMonthDocs.add(0, lstAlbumMonthDocWait.get(i));
                        }
                        lstAlbumMonthDocWait.clear();

                        monthTimeE = rh.timeE;
                        monthDocIdE = rh.idE;
                        lstAllAlbumMonthDoc.addAll(rh.lstAlbumMonthDocs);
                    } else {
                        // An empty order replaces the month data, the header and all four month
                        // cursors.
                        lstAlbumMonthDocWait.clear();
                        lstAllAlbumMonthDoc.clear();
                        lstAlbumMonthDisplayData.clear();

                        lstAllAlbumMonthDoc.addAll(rh.lstAlbumMonthDocs);
                        lstAlbumMonthDisplayData.add(album);
                        monthTimeE = rh.timeE;
                        monthTimeS = rh.timeS;
                        monthDocIdE = rh.idE;
                        monthDocIdS = rh.idS;
                    }

                    // The batch, including any re-added held docs, is merged into rows.
                    mergeAlbumMonthDocList(rh.lstAlbumMonthDocs);
                    monthListAdapter.notifyDataSetChanged();

                    if (lstAllAlbumMonthDoc.size() == 0) {
                        nonePhotoTips.setVisibility(View.VISIBLE);
                    } else {
                        nonePhotoTips.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                isRefreshing = false;
                titlePb.setVisibility(View.GONE);
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }
        });
        GlobalXUtil.get().sendRequest(request, TAG);
    }

    /**
     * 月视图Doc数据，按月格式化显示
     *
     * @param lstDoc 网络请求返回的数据
     */
    private void mergeAlbumMonthDocList(final List<AlbumMonthDoc> lstDoc) {
        // Groups docs by the "yyyy-MM" string of their time, keeping first-seen order; grouping
        // relies on AlbumMonthGroup's equality as a map key.
        final List<AlbumMonthGroup> outLstKey = new ArrayList<>();
        final Map<AlbumMonthGroup, List<AlbumMonthDoc>> outMapDoc = new HashMap<>();

        for (int i = 0; i < lstDoc.size(); i++) {
            AlbumMonthDoc doc = lstDoc.get(i);
            AlbumMonthGroup group = new AlbumMonthGroup();
            group.time = OPOTools.convertTimeStamp2TimeStr(doc.time, "yyyy-MM");
            if (!outMapDoc.containsKey(group)) {
                outLstKey.add(group);
                outMapDoc.put(group, new ArrayList<AlbumMonthDoc>());
            }

            outMapDoc.get(group).add(doc);
        }

        if (outLstKey.size() > 0 && outMapDoc.size() > 0) {
            albumMonthDescMerge(outLstKey, outMapDoc);
        }
    }

    /**
     * 获取月视图已显示数据中最后一个月份组Group
     *
     * @return 最后一个月份组Group
     */
    private AlbumMonthGroup getAlbumMonthEndKey() {
        // Last month header in the display list, or null if there is none.
        AlbumMonthGroup group = null;
        for (int i = lstAlbumMonthDisplayData.size() - 1; i >= 0; i--) {
            Object item = lstAlbumMonthDisplayData.get(i);
            if (item instanceof AlbumMonthGroup) {
                group = (AlbumMonthGroup) item;
                break;
            }
        }

        return group;
    }

    /**
     * Appends month rows like the day append merge, but withholds the whole partial last row, not
     * only a single-doc row.
     */
    private void albumMonthDescMerge(final List<AlbumMonthGroup> outLstKey, final Map<AlbumMonthGroup, List<AlbumMonthDoc>> outMapDoc) {
        final int column = monthListAdapter.getColumn();
        AlbumMonthGroup endGroup = getAlbumMonthEndKey();

        for (int i = 0; i < outLstKey.size(); i++) {
            AlbumMonthGroup group = outLstKey.get(i);
            // When a batch's first month matches the last header on screen, it continues that
            // month without a second header.
            if (i != 0 || !group.equals(endGroup)) {
                lstAlbumMonthDisplayData.add(group);
            }

            int size = outMapDoc.get(group).size();
            int totalRow = (int) Math.ceil((float) size / column);

            for (int r = 0; r < totalRow; r++) {
                AlbumMonthDoc[] docRow = new AlbumMonthDoc[column];
                for (int c = 0; c < column; c++) {
                    int index = column * r + c;
                    AlbumMonthDoc doc = null;
                    if (index < size) {
                        doc = outMapDoc.get(group).get(index);
                    }
                    docRow[c] = doc;
                }
                lstAlbumMonthDisplayData.add(docRow);
            }
        }

        //最后一行未满时暂存，与下一次合并
        int size = lstAlbumMonthDisplayData.size();
        // Collects the last row's docs; a full row yields column docs.
        AlbumMonthDoc[] lastRowDoc = (AlbumMonthDoc[]) lstAlbumMonthDisplayData.get(size - 1);

        for (int i = 0; i < lastRowDoc.length; i++) {
            if (lastRowDoc[i] != null) {
                lstAlbumMonthDocWait.add(lastRowDoc[i]);
            }
        }

        // When more pages remain, a row with fewer than column docs is withheld: it and any header
        // directly above it leave the display, and the same number of docs leave the flat list's
        // tail. With 4 columns, a last row [p, q, null, null] holds back p and q. Otherwise the
        // wait list is emptied.
        if (lstAlbumMonthDocWait.size() < column && monthTimeE != -1) {
            lstAlbumMonthDisplayData.remove(size - 1);
            if (lstAlbumMonthDisplayData.get(size - 2) instanceof AlbumMonthGroup) {
                lstAlbumMonthDisplayData.remove(size - 2);
            }

            for (int i = 0; i < lstAlbumMonthDocWait.size(); i++) {
                lstAllAlbumMonthDoc.remove(lstAllAlbumMonthDoc.size() - 1);
            }
        } else {
            lstAlbumMonthDocWait.clear();
        }
    }

    /**
     * Resets the busy flag and cancels every pending request sent under this activity's TAG.
     */
    private void cancelRequest() {
        isRefreshing = false;
        GlobalXUtil.get().cancelRequest(TAG);
    }

    /**
     * Returns the album, with any counts and cover changed here, to the caller as RESULT_OK before
     * the base back handling.
     */
    @Override
    public void onClickBack() {
        Intent i = new Intent();
        i.putExtra("album", album);
        setResult(RESULT_OK, i);
        super.onClickBack();
    }
}
