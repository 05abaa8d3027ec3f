/*
 * A full-screen, swipeable viewer for one album's documents. The list, the album and a start index
 * arrive as intent extras, and each document is shown on a page of a view pager. The top bar shows
 * the page's date, uploader name and avatar, and the bottom menu shows like and comment counts.
 * Per-photo details are fetched lazily over the network and cached in maps keyed by docId; local
 * like markers cover the gap until details arrive. Menu actions all act on the document at currPos
 * and report through toasts and album broadcasts. Every request is sent under TAG, so cancelling a
 * progress dialog or destroying the activity cancels them together.
 */
package com.android.opo.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumDoc;
import com.android.opo.album.group.GroupAlbumMember;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.home.Picture;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.login.WebActivity;
import com.android.opo.net.OPODownloader;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.sharesdk.PlatformActionUIHandler;
import com.android.opo.sharesdk.WeChatUtil;
import com.android.opo.stat.ActionStat;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.photo.HackyViewPager;
import com.android.opo.ui.widget.photo.SimpleOnPageChangeListener;
import com.android.opo.upload.UploadActivity;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册浏览界面
 */
public class GalleryActivity extends BaseActivity {

    /**
     * Counts above this are shown as a capped label: 150 displays as "99+", while 99 displays as
     * "99".
     */
    private final int MAX_COUNT = 99;
    /**
     * Its tag field holds the docId of the page currently shown. It is set in refreshTopBarUI and
     * read by the detail response to decide whether the bottom bar needs redrawing.
     */
    private BottomBarControler bottomCtrler;
    private TopBarControler topBarCtrler;
    private HackyViewPager viewPager = null;
    private ViewPageAdapter adapter;
    /**
     * Dates falling in this year are shown without the year.
     */
    private int currYear;
    /**
     * Index into lstDoc of the visible page. The page-change listener keeps it in sync, and it
     * survives recreation through onSaveInstanceState.
     */
    private int currPos;

    /**
     * One dialog is shared by every action. Its current message also acts as a marker that
     * onResume checks.
     */
    private OPOProgressDialog progressDialog;
    /**
     * The list passed in by the caller. Entries are replaced in place after edits and removed
     * after deletion, so indices can shift while the viewer is open.
     */
    private List<AlbumDoc> lstDoc;
    private Album album;

    // 头像图片参数
    private DisplayImageOptions headerOptions;

    // 不同类型的相册，点赞等功能没有区别，但是菜单不一样，需要区分这一点
    private BaseMenu menu;

    /**
     * DocIds with a detail request in flight, so at most one is sent per document. An entry
     * removed meanwhile makes the late response be ignored.
     */
    private Map<String, Boolean> mapRequest = new HashMap<>();
    /**
     * In-memory cache of fetched details. A hit here skips the network in getPhotoDetail.
     */
    private Map<String, PhotoDetails> mapPhotoDetail = new HashMap<>();
    /**
     * DocIds liked locally before their details were loaded. The marker is merged into the details
     * when they arrive and is then dropped.
     */
    private Map<String, Boolean> mapHasLike = new HashMap<>();
    /**
     * Like mapHasLike but for favourites; it is consulted and cleared when details arrive.
     */
    private Map<String, Boolean> mapHasCollect = new HashMap<>();
    /**
     * Slide links per docId, so a second share or play of the same document skips the link
     * request.
     */
    private Map<String, String> slideIdLinkMap = new HashMap<>();

    /**
     * Item positions map to targets: 0 is WeChat chat, 1 is WeChat Moments, 2 is sharing into
     * another album.
     */
    private SelSharePlatDialog selSharePlatDialog;

    /**
     * Saves currPos so that a recreated activity reopens on the same page rather than the intent's
     * start index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currPos);
    }

    /**
     * Setup order matters here: the menu must exist before the bottom controller takes it, the
     * adapter before the pager uses it, and currPos before setCurrentItem.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalXUtil.initShareSDK(this);

        // Unchecked cast of the caller's list; the activity works directly on this list object
        // from here on.
        lstDoc = (List<AlbumDoc>) getIntent().getSerializableExtra("pic_list");
        album = (Album) getIntent().getSerializableExtra("album");
        headerOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_header_loading)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // A saved position takes precedence over the intent's start index, so recreation keeps the
        // page the user was on.
        if (savedInstanceState != null) {
            currPos = savedInstanceState.getInt("position");
        } else {
            currPos = getIntent().getIntExtra("position", 0);
        }


        currYear = OPOTools.getCurrYear();
        setContentView(R.layout.hor_gallery);

        menu = getMenuWithType();


        viewPager = (HackyViewPager) findViewById(R.id.view_page);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.gallery_page_padding));

        topBarCtrler = new TopBarControler(this);
        bottomCtrler = new BottomBarControler(this, menu);
        progressDialog = new OPOProgressDialog(this);

        // The adapter's page callbacks are routed back here: detail loading, toggling both bars
        // together, and slide playback.
        adapter = new ViewPageAdapter(this, lstDoc, album){
            @Override
            public void getPhotoDetail(AlbumDoc doc) {
                GalleryActivity.this.getPhotoDetail(doc);
            }

            @Override
            public void toggleMenu() {
                topBarCtrler.toggle();
                bottomCtrler.toggle();
            }

            @Override
            public void playSlide(AlbumDoc doc) {
                toPlaySlide(doc);
            }
        };
        viewPager.addOnPageChangeListener(new SimpleOnPageChangeListener(viewPager) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // currPos must be updated first, because both refresh methods read the current
                // document through it.
                currPos = position;
                refreshTopBarUI();
                refreshBottomUI();
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currPos);
        // Called directly so the initial page gets its date, name and bottomCtrler.tag without
        // waiting for a page-change event.
        refreshTopBarUI();

        selSharePlatDialog = new SelSharePlatDialog(this){
            @Override
            public void onClickItem(int pos) {
                switch (pos) {
                    case 0:
                        prepareShareToPlat(Wechat.NAME);
                        break;
                    case 1:
                        prepareShareToPlat(WechatMoments.NAME);
                        break;
                    case 2:
                        shareToAlbum();
                        break;
                    default:break;
                }
                // The dialog closes after any tap, including positions that map to no action.
                dismiss();
            }
        };
    }

    /**
     * Returns the member only for a LifeAlbum, which may itself be null; every other album type
     * yields null.
     */
    private GroupAlbumMember getOtherLifeOwner() {
        return (album instanceof LifeAlbum)
                ? ((LifeAlbum)album).member : null;
    }

    /**
     * Returns "" rather than null when there is no owner, so the result can go straight into
     * requests and bundles. getMenuWithType treats "" as the LifeAlbumMenu case.
     */
    public String getOtherLifeOwnerId() {
        String userId = "";
        GroupAlbumMember member = getOtherLifeOwner();
        if (member != null) {
            userId = member.userId;
        }
        return userId;
    }

    /**
     * Shows the target picker; the chosen item is handled in the onClickItem override set up in
     * onCreate.
     */
    protected void showShareDialog()  {
        selSharePlatDialog.show();
    }

    /**
     * 根据相册类型不同获取不同的底部菜单
     */
    private BaseMenu getMenuWithType() {
        // Three cases are handled: a LifeAlbum with a non-empty owner id gets OtherLifeAlbumMenu,
        // any other LifeAlbum gets LifeAlbumMenu, and every other album gets GroupAlbumMenu.
        BaseMenu menu;
        if (album instanceof LifeAlbum) {
            String userId = getOtherLifeOwnerId();
            if (!TextUtils.isEmpty(userId)) {
                menu = new OtherLifeAlbumMenu(this);
            } else {
                menu = new LifeAlbumMenu(this);
            }
        } else {
            menu = new GroupAlbumMenu(this);
        }
        return menu;
    }

    /**
     * 获取图片的详细信息
     */
    private void getPhotoDetail(AlbumDoc child) {
        // Already cached: any leftover in-flight marker is cleared and no request is made.
        if (mapPhotoDetail.containsKey(child.docId)) {
            mapRequest.remove(child.docId);
            return;
        }

        // A docId already marked in flight is skipped, so swiping back and forth does not queue
        // duplicate requests.
        if (!mapRequest.containsKey(child.docId)) {
            mapRequest.put(child.docId, true);
            // The owner id (empty when there is none) is sent with the docId and album type.
            PhotoDetailsRH rh = new PhotoDetailsRH(this, child.docId, album.type, getOtherLifeOwnerId());
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    // A response is applied only when it has no failure reason and the docId is
                    // still marked in flight. If the marker was cleared meanwhile, for example by
                    // a removal, the response is dropped.
                    if (TextUtils.isEmpty(rh.failReason) && mapRequest.containsKey(child.docId)) {
                        PhotoDetails photoDetail = rh.photoDetail;
                        // The docId is stamped onto the details from the request.
                        photoDetail.id = child.docId;

                        // The document object itself also takes the server counts, not just the
                        // cached details.
                        child.likeCount = photoDetail.like;
                        child.commentCount = photoDetail.comments;

                        // 提供一层无网络的缓冲
                        if (mapHasLike.containsKey(child.docId)) {
                            photoDetail.hasLike = true;
                        }

                        // 提供一层无网络的缓冲
                        if (mapHasCollect.containsKey(child.docId)) {
                            photoDetail.hasFav = true;
                        }

                        mapHasLike.remove(child.docId);
                        mapHasCollect.remove(child.docId);

                        // 内存缓存
                        mapPhotoDetail.put(child.docId, photoDetail);
                        // Only a response for the page now on screen redraws the bottom bar; a
                        // response for any other page is just cached.
                        if (bottomCtrler.tag.equals(child.docId)) {
                            refreshBottomUI();
                        }
                    }
                    // The marker is cleared after a failure reason too, so a later visit to that
                    // page sends a fresh request.
                    mapRequest.remove(child.docId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error also clears the marker, which allows a retry.
                    mapRequest.remove(child.docId);
                }
            });
            GlobalXUtil.get().sendRequest(request, TAG);
        }
    }

    /**
     * Without cached details, both counts stay 0, except that a local like marker yields a like
     * count of 1. With details, the server values are used: like=150 shows "99+". A zero count is
     * hidden as INVISIBLE, which keeps its layout space.
     */
    private void refreshBottomUI() {
        PhotoDetails detail = null;
        AlbumDoc child = getCurrChild();
        String title, desc;
        int commentCount = 0, likeCount = 0;
        if (child != null) {
            detail = mapPhotoDetail.get(child.docId);
            // isLike checks the local marker first, then the cached details.
            if (isLike(child.docId)) {
                menu.likeIcon.setImageResource(R.drawable.ic_like_focus);
            } else {
                menu.likeIcon.setImageResource(R.drawable.ic_like_2);
            }
            if (detail != null) {
                title = detail.title;
                desc = detail.desc;
                commentCount = detail.comments;
                likeCount = detail.like;
            } else {
                // No details yet, so only the local like is known and the count shows 1.
                if (child != null && mapHasLike.containsKey(child.docId)) {
                    likeCount++;
                }
            }
        }

        if (likeCount > 0) {
            menu.likeCountTxt.setVisibility(View.VISIBLE);
            String strLikeCount = String.valueOf(likeCount);
            if (likeCount > MAX_COUNT) {
                strLikeCount = MAX_COUNT + "+";
            }
            menu.likeCountTxt.setText(strLikeCount);
        } else {
            menu.likeCountTxt.setVisibility(View.INVISIBLE);
        }

        if (commentCount > 0) {
            menu.commentCountTxt.setVisibility(View.VISIBLE);
            String strCommentCount = String.valueOf(commentCount);
            if (commentCount > MAX_COUNT) {
                strCommentCount = MAX_COUNT + "+";
            }
            menu.commentCountTxt.setText(strCommentCount);
        } else {
            menu.commentCountTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the top bar for the current page and records its docId in bottomCtrler.tag. The
     * like-response check and refreshBottomUI's caller rely on that tag.
     */
    private void refreshTopBarUI() {
        AlbumDoc child = getCurrChild();
        if (child != null) {
            bottomCtrler.tag = child.docId;
            // date[1] is a zero-based month, hence the +1; a month index of 0 displays as 1.
            int[] date = OPOTools.getDate(child.time);
            String strTime;
            // The year appears only when it differs from currYear; otherwise the month-day format
            // is used.
            if (date[0] != currYear) {
                strTime = getString(R.string.format_y_m_d, date[0], date[1] + 1, date[2]);
            } else {
                strTime = getString(R.string.format_m_d, date[1] + 1, date[2]);
            }
            topBarCtrler.photoDate.setText(strTime);

            Picture header;
            // In group albums each document carries its own uploader. Otherwise the life album's
            // member is shown, or, when there is none, the logged-in user from UserMgr.
            if (album instanceof GroupAlbum) {
                GroupAlbumDoc photo = (GroupAlbumDoc) child;
                topBarCtrler.unameTxt.setText(photo.username);
                header = photo.header;
            } else {
                GroupAlbumMember member = getOtherLifeOwner();
                if (member != null) {
                    topBarCtrler.unameTxt.setText(member.name);
                    header = member.header;
                } else {
                    UInfo info = UserMgr.get().uInfo;
                    topBarCtrler.unameTxt.setText(info.name);
                    header = info.header;
                }
            }
            ImageLoader.getInstance().displayImage(header.url, topBarCtrler.header, headerOptions, header.fileId);
        }
    }

    /**
     * Returns null when currPos is not below the list size, for example when the list is empty.
     */
    protected AlbumDoc getCurrChild() {
        int size = lstDoc.size();
        AlbumDoc child = null;
        if (size > currPos) {
            child = lstDoc.get(currPos);
        }
        return child;
    }

    /**
     * Result codes match the screens started here: 108 is ModifyPhotoActivity, 109 is
     * AlreadyCommentActivity, 112 is UploadActivity, and 147 is PictureBeautifyActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 108 && resultCode == RESULT_OK) {
            AlbumDoc newChild = (AlbumDoc) data.getSerializableExtra("pic");
            // Removing then adding at currPos replaces the entry in place, so the pager stays on
            // the same index.
            lstDoc.remove(currPos);
            lstDoc.add(currPos, newChild);
            adapter.notifyDataSetChanged();
            // The edited document is broadcast on the album's edit action so that listeners of
            // that action get the new version.
            Intent i = new Intent(album.editPicAction);
            i.putExtra("pic", newChild);
            sendBroadcast(i);
        } else if (requestCode == 109 && resultCode == RESULT_OK) {
            if (data != null) {
                boolean needRefresh = data.getBooleanExtra("needRefresh", false);
                if (needRefresh) {
                    AlbumDoc child = getCurrChild();
                    // Both the cache entry and the in-flight marker are cleared, so getPhotoDetail
                    // neither returns early on the cache nor skips the request.
                    mapPhotoDetail.remove(child.docId);
                    mapRequest.remove(child.docId);
                    getPhotoDetail(child);
                }
            }
        } else if (requestCode == 112 && resultCode == RESULT_OK) {
            // 分享到相册的结果不做处理
        } else if (requestCode == 147 && resultCode == RESULT_OK) {
            // Same in-place replacement and broadcast as the 108 branch, here for the beautify
            // screen's result.
            AlbumDoc newChild = (AlbumDoc) data.getSerializableExtra("pic");
            lstDoc.remove(currPos);
            lstDoc.add(currPos, newChild);
            adapter.notifyDataSetChanged();
            Intent i = new Intent(album.editPicAction);
            i.putExtra("pic", newChild);
            sendBroadcast(i);    // 发送通知
        }
    }

    /**
     * 去评论列表
     */
    protected void toAlreadyCommentActivity() {
        // Only the docId and album type are passed; a needRefresh result comes back under 109.
        AlbumDoc child = getCurrChild();

        Intent i = new Intent(GalleryActivity.this,
                AlreadyCommentActivity.class);
        i.putExtra("docId", child.docId);
        i.putExtra("type", album.type);
        startActivityForResult(i, 109);
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /**
     * 修改图片信息
     */
    protected void toModifyInfoActivity() {
        // The whole document is passed. The edited copy returns under 108 and replaces this entry.
        AlbumDoc child = getCurrChild();

        Intent i = new Intent(GalleryActivity.this,
                ModifyPhotoActivity.class);
        i.putExtra("pic", child);
        i.putExtra("type", album.type);
        startActivityForResult(i, 108);
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /**
     * True when a local marker exists or the cached details have hasLike set. When details are not
     * loaded and there is no marker, it is false.
     */
    private boolean isLike(String docId) {
        boolean res = true;
        if (!mapHasLike.containsKey(docId)) {
            PhotoDetails photoDetail = mapPhotoDetail.get(docId);
            if (photoDetail == null || !photoDetail.hasLike) {
                res = false;
            }
        }
        return res;
    }

    /**
     * The like is shown at once, before the server answers: with details like=5, the label becomes
     * 6; without details, a marker is stored and 1 is shown. A failure reason or network error
     * only produces a toast.
     */
    protected void doLike() {
        AlbumDoc child = getCurrChild();
        if (isLike(child.docId)) {
            OPOToast.show(R.drawable.ic_warning, R.string.is_liked);
        } else {
            int count = 0;
            PhotoDetails photoDetail = mapPhotoDetail.get(child.docId);
            if (photoDetail != null) {
                photoDetail.hasLike = true;
                photoDetail.like++;
                count = photoDetail.like;
            } else {
                // This marker is merged into the details when getPhotoDetail's response arrives.
                mapHasLike.put(child.docId, true);
                count++;
            }
            menu.likeIcon.setImageResource(R.drawable.ic_like_focus);

            if (count > 0) {
                menu.likeCountTxt.setVisibility(View.VISIBLE);
                String strLikeCount = String.valueOf(count);
                if (count > MAX_COUNT) {
                    strLikeCount = MAX_COUNT + "+";
                }
                menu.likeCountTxt.setText(strLikeCount);
            } else {
                menu.likeCountTxt.setVisibility(View.INVISIBLE);
            }
            DoLikeRH rh = new DoLikeRH(this, album.type, child.docId);
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    if (!TextUtils.isEmpty(rh.failReason)) {
                        OPOToast.show(R.drawable.ic_warning, rh.failReason);
                    } else {
                        // Only the document's own likeCount is bumped on success. The cached
                        // details were already incremented above.
                        child.likeCount++;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    OPOToast.show(R.drawable.ic_warning, R.string.net_error);
                }
            });
            GlobalXUtil.get().sendRequest(request, TAG);
        }
    }

    /**
     * The dialog's cancel listener cancels every request under TAG, not only the report, and then
     * detaches itself.
     */
    protected void doReport() {
        final AlbumDoc child = getCurrChild();

        progressDialog.setMessage(R.string.report_loading).show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
                progressDialog.setOnCancelListener(null);
            }
        });

        ReportRH rh = new ReportRH(this, album.type, child.docId);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.report_success);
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

    /**
     * On success, the entry is taken out of lstDoc, the album's children disk cache is rewritten
     * from the remaining list, and the adapter is notified. The cached state for the docId is then
     * dropped and album.removeAction is broadcast with that docId.
     */
    protected void doRemove() {
        final AlbumDoc child = getCurrChild();

        progressDialog.setMessage(R.string.remove_loading).show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
                progressDialog.setOnCancelListener(null);
            }
        });

        RemoveRH rh = new RemoveRH(this, album.type, child.docId);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.remove_success);
                    // The id is read before the list changes, since currPos may point at another
                    // document afterwards.
                    String key = child.docId;
                    lstDoc.remove(currPos);
                    OPOTools.writeOPONodeList2DiskCache(lstDoc, FileMgr.getEventChildrenCachePath(getApplicationContext(), album.id));
                    adapter.notifyDataSetChanged();
                    // currPos is re-read from the pager after the data change rather than kept,
                    // because the list shrank under it.
                    currPos = viewPager.getCurrentItem();
                    mapHasLike.remove(key);
                    mapPhotoDetail.remove(key);
                    Intent i = new Intent(album.removeAction);
                    i.putExtra("docId", child.docId);
                    sendBroadcast(i);

                    // When no documents remain, the viewer closes through onClickBack, which also
                    // sets RESULT_OK.
                    if (lstDoc.size() > 0) {
                        refreshTopBarUI();
                        refreshBottomUI();
                    } else {
                        onClickBack();
                    }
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

    /**
     * Requires an SD card. The file is named from the docId's hashCode plus ".jpg", so downloading
     * the same document again targets the same path.
     */
    protected void doDownLoad() {
        if (!FileMgr.isExistSDCard()) {
            OPOToast.show(R.drawable.ic_warning, R.string.no_sdcard);
        } else {
            final AlbumDoc child = getCurrChild();
            if (child == null) return;

            final String path = FileMgr.getPictureDownPath()
                    + File.separator + child.docId.hashCode() + ".jpg";
            // The progress dialog is shown before the transfer and dismissed when it finishes,
            // whether or not it succeeded.
            OPODownloader downloader = new OPODownloader(child.downloadUrl, path) {
                @Override
                protected void onPreExecute() {
                    progressDialog.setMessage(R.string.download_loading).show();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    progressDialog.dismiss();
                    // Only a successful download is scanned into the media store. The success
                    // toast waits for the scan callback; a failed download shows no toast.
                    if (aBoolean) {
                        // 通知刷新本地图库
                        MediaScannerConnection.scanFile(GalleryActivity.this,
                                new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        progressDialog.dismiss();
                                        OPOToast.show(R.drawable.ic_succeed, R.string.download_success);
                                    }
                                });
                    }
                }
            };
            downloader.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This message is set in startShareToPlat for both WeChat platforms, so it identifies a
        // dialog left open by a WeChat share.
        if (progressDialog.getMessage().equals(getString(R.string.launch_wechat_client))) {   // 从微信客户端返回时隐藏进度条
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the link for the current page's document. The dialog and callback are handed to
     * GetSlideLink's request, and onSuccess receives the link.
     */
    private void getSlideLink(final GetSlideLink.CallBack cb) {
        final AlbumDoc child = getCurrChild();

        progressDialog.setMessage(R.string.loading_dialog_msg).show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
            }
        });

        GetSlideLink task = new GetSlideLink(this, child.docId, album.type);
        OPORequest request = task.getRequest(progressDialog, cb);
        GlobalXUtil.get().sendRequest(request, TAG);
    }

    protected void toPlaySlide(final AlbumDoc doc) {
        getSlideLink(new GetSlideLink.CallBack() {
            @Override
            public void onSuccess(String link) {
                // The link is cached under the document's id, so a later share of it in
                // prepareShareToPlat needs no second request.
                slideIdLinkMap.put(doc.docId, link);
                Intent i = new Intent(GalleryActivity.this, WebActivity.class);
                i.putExtra("title", getString(R.string.slide_title));
                i.putExtra("url", link);
                startActivity(i);
                enterAnim();
            }
        });
    }

    /**
     * Needs cached details; until they load, a toast is shown and nothing is shared. Empty titles
     * and descriptions get defaults. A type 1 document in a type 2 album uses the metre text,
     * other type 1 documents use the life text, and all other document types use the slide text.
     */
    protected void prepareShareToPlat(final String platformName) {
        final AlbumDoc child = getCurrChild();

        PhotoDetails detail = mapPhotoDetail.get(child.docId);
        if (detail == null) {
            OPOToast.show(R.drawable.ic_warning, R.string.picture_info_loading);
        } else {
            String title = detail.title;
            String desc = detail.desc;
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.share_title_default);
            }

            if (TextUtils.isEmpty(desc)) {
                if (child.type == 1) {
                    if (album.type == 2) {
                        desc = getString(R.string.metre_pic_share_desc_default);
                    } else {
                        desc = getString(R.string.life_pic_share_desc_default);
                    }
                } else {
                    desc = getString(R.string.slide_share_desc_default);
                }
            }

            final String link = slideIdLinkMap.get(child.docId);
            String imagePath = child.detailPic.url;
            // Moments gets the description appended to the title: title "A" and desc "B" become
            // "A--B".
            if (platformName.equals(WechatMoments.NAME)) {
                title += "--" + desc;
            }

            final String finalTitle = title;
            final String finalDesc = desc;
            // Type 1 documents share straight away; a missing link sends them down the watermark
            // path. Other types need a link, which is fetched and cached before sharing.
            if (child.type == 1 || link != null) {  // 分享图片 或者 已经获取到分享连接
                startShareToPlat(platformName, finalTitle, finalDesc, link, imagePath);
            } else {                                // 需要分享的是连接，但是还没有获取到分享连接
                getSlideLink(new GetSlideLink.CallBack() {
                    @Override
                    public void onSuccess(String link) {
                        slideIdLinkMap.put(child.docId, link);
                        startShareToPlat(platformName, finalTitle, finalDesc, link, imagePath); // 同时去分享
                    }
                });
            }
        }
    }

    /**
     * Shares through WeChatUtil. The dialog shows on start and closes on cancel, error or success;
     * only success shows a toast.
     */
    private void finalShare(String platformName, String title, String desc,
                            String link, String imagePath) {
        WeChatUtil.shareURL(platformName, title, desc, link, imagePath, new PlatformActionUIHandler() {
            @Override
            protected void onStart() {
                progressDialog.show();
            }

            @Override
            protected void onCancel(Object data) {
                progressDialog.dismiss();
            }

            @Override
            protected void onError(Object data) {
                progressDialog.dismiss();
            }

            @Override
            protected void onSuccess(Object data) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
            }
        });
    }

    /**
     * An empty platform name does nothing. A non-empty link records a statistic and is shared
     * directly. Without a link, a background task builds a watermarked copy of the cached detail
     * picture and shares that file instead.
     */
    private void startShareToPlat(final String platformName, final String title,
                                  final String desc, String link,final String imagePath) {
        if (!TextUtils.isEmpty(platformName)) {
            if (platformName.equals(WechatMoments.NAME) || platformName.equals(Wechat.NAME)) {
                // This message is what onResume matches to close the dialog when the user comes
                // back from WeChat.
                progressDialog.setMessage(R.string.launch_wechat_client);
            }

            if (!TextUtils.isEmpty(link)) {
                ActionStat.stat(this, 4);
                finalShare(platformName, title, desc, link, imagePath);
            } else {
                // 没有分享链接时，生成带水印的图片再分享
                AsyncTask<Void, Intent, String> task = new AsyncTask<Void, Intent, String>() {

                    @Override
                    protected String doInBackground(Void... voids) {
                        // The background task reads the current page again instead of taking a
                        // document parameter.
                        AlbumDoc child = getCurrChild();
                        // The cache key is "<fileId>_detailPic": fileId "f1" gives "f1_detailPic",
                        // and the file name is that key's hashCode.
                        String key = String.format("%s_%s", child.detailPic.fileId, "detailPic");
                        String filePath = FileMgr.getPictureCachePath(getApplicationContext()) + File.separator + key.hashCode();
                        Bitmap bitmap = OPOTools.decodeSampledBitmapFromResource(filePath, AppInfoMgr.get().screenWidth, 0);
                        String path = null;
                        // If the detail picture is not in the cache, no file is produced and the
                        // path stays null.
                        if (bitmap != null) {
                            // The adapter's generator draws the document's address, picture time
                            // and description onto the bitmap.
                            Bitmap finalBitmap = adapter.getGenerateNewBitmap().generate(bitmap, child.address, child.picTime, child.desc);
                            path = FileMgr.getWaterMarkPicFile(getApplicationContext());
                            FileMgr.writeFile(path, OPOTools.Bitmap2Bytes(finalBitmap, 100));
                            finalBitmap.recycle();
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // A null path ends the share silently; finalShare is never called.
                        if (s != null) {
                            finalShare(platformName, title, desc, link, s);
                        }
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Opens the upload screen with a one-item list holding the current document. It passes the
     * album's id, type and name, the owner id ("" when none) and the document's description. The
     * request code is also passed as the "request" extra.
     */
    protected void shareToAlbum() {
        AlbumDoc doc = getCurrChild();

        List<AlbumDoc> imageList  = new ArrayList<>();
        imageList.add(doc);

        String userId = getOtherLifeOwnerId();

        Bundle data = new Bundle();
        data.putSerializable("pic_list", (Serializable) imageList);
        data.putString("albumId", album.id);
        data.putInt("albumType", album.type);
        data.putString("albumName", album.name);
        data.putString("userId", userId);
        data.putString("desc", doc.desc);
        int requestCode = 112;
        Intent i = new Intent(this, UploadActivity.class); // 准备分享到
        i.putExtra("request", requestCode);
        i.putExtras(data);
        startActivityForResult(i, requestCode);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Counts pinned documents from the start of the list and stops at the first unpinned one: top
     * flags 1,1,0,1 give 2. Each entry is cast to GroupAlbumDoc, and the only caller is setTop,
     * under album.type == 2.
     */
    private int getTopCount() {
        int sum = 0;
        for (int i = 0; i < lstDoc.size(); i++) {
            GroupAlbumDoc child = (GroupAlbumDoc)lstDoc.get(i);
            if(child.top == 1) {
                sum = sum + 1;
            } else {
                break;
            }
        }
        return sum;
    }

    protected int getUserType() {
        // A type 2 album is cast to GroupAlbum for its userType; every other type yields -1.
        return (album.type == 2) ? ((GroupAlbum) album).userType : -1;
    }

    protected void setCover() {
        final AlbumDoc child = getCurrChild();

        progressDialog.setMessage(R.string.loading_dialog_msg).show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GlobalXUtil.get().cancelRequest(TAG);
                progressDialog.setOnCancelListener(null);
            }
        });
        Point size;
        // The cover size sent to the server depends on the album type: 1 uses the life-album size,
        // anything else uses the group size.
        if (album.type == 1) {
            size = AppInfoMgr.get().getLifeAlbumCoverSize();
        } else {
            size = AppInfoMgr.get().getGroupAlbumCoverSize();
        }

        final SetCoverRH rh = new SetCoverRH(this, album.type, child.docId, size.x, size.y);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(rh.failReason)) {
                    OPOToast.show(R.drawable.ic_warning, rh.failReason);
                } else {
                    OPOToast.show(R.drawable.ic_succeed, R.string.set_cover_success);
                    // The cover returned by the server is broadcast on the album's setCoverAction.
                    Intent i = new Intent(album.setCoverAction);
                    i.putExtra("cover", rh.cover);
                    sendBroadcast(i);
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

    protected void setTop() {
        // Only type 2 albums can pin. With 4 or more documents already pinned, a toast quoting the
        // count is shown instead: 4 pinned refuses, 3 pinned sends the request.
        if (album.type == 2) {
            int topCount = getTopCount();
            if (topCount >= 4) {
                OPOToast.show(R.drawable.ic_warning, getString(R.string.set_top_limit_tips, topCount));
            } else {
                final GroupAlbumDoc child = (GroupAlbumDoc)getCurrChild();
                progressDialog.setMessage(R.string.loading_dialog_msg).show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        GlobalXUtil.get().cancelRequest(TAG);
                        progressDialog.setOnCancelListener(null);
                    }
                });

                final SetTopRH rh = new SetTopRH(this, album.type, child.docId);
                OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                    @Override
                    public void onResponse(RequestHandler response) {
                        progressDialog.dismiss();
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning, rh.failReason);
                        } else {
                            // 设置置顶成功toast
                            OPOToast.show(R.drawable.ic_succeed, R.string.set_top_success);
                            // 修改本地痕迹
                            child.top = 1;
                            sendBroadcast(new Intent(album.setTopAction));
                            onClickBack();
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
        }
    }

    protected void unsetTop() {
        // Mirrors setTop without the limit check. The same setTopAction broadcast is sent after
        // unpinning.
        if (album.type == 2) {
            final GroupAlbumDoc child = (GroupAlbumDoc)getCurrChild();
            progressDialog.setMessage(R.string.loading_dialog_msg).show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    GlobalXUtil.get().cancelRequest(TAG);
                    progressDialog.setOnCancelListener(null);
                }
            });

            final UnsetTopRH rh = new UnsetTopRH(this, album.type, child.docId);
            OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
                @Override
                public void onResponse(RequestHandler response) {
                    progressDialog.dismiss();
                    if (!TextUtils.isEmpty(rh.failReason)) {
                        OPOToast.show(R.drawable.ic_warning, rh.failReason);
                    } else {
                        // 设置取消置顶成功toast
                        OPOToast.show(R.drawable.ic_succeed, R.string.unset_top_success);
                        // 修改本地痕迹
                        child.top = 0;
                        sendBroadcast(new Intent(album.setTopAction));
                        onClickBack();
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
    }

    protected void editPicture() {
        final AlbumDoc child = getCurrChild();
        if (child != null) {
            // Type 2 documents cannot be edited and get a toast. Other types go to the beautify
            // screen, whose result returns under 147.
            if (child.type == 2) {
                OPOToast.show(R.drawable.ic_warning, R.string.slide_can_not_edit);
            } else {

                Intent i = new Intent(GalleryActivity.this,
                        PictureBeautifyActivity.class);
                i.putExtra("pic", child);
                i.putExtra("album", album);
                startActivityForResult(i, 147);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    @Override
    public void onClickBack() {
        // RESULT_OK is set on every exit through this path, including after a removal, pin or
        // unpin.
        setResult(RESULT_OK);
        super.onClickBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any requests still pending under TAG as the activity goes away.
        GlobalXUtil.get().cancelRequest(TAG);
    }

}
