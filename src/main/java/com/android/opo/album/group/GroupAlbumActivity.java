/*
 * Shows a group album, extending the shared album screen with a notice (announcement) feature,
 * upload permissions based on the member's role, and a day list grouped by uploader. onCreate
 * builds the notice dialog and then fetches the latest notice; the response updates the shared
 * GroupAlbum held in the inherited album field, and refreshNotice pushes that text into the
 * dialog. The inherited loading code calls the overridden hooks to get request handlers, split the
 * day list into per-uploader groups, and pick the group-specific theme and adapter. The settings,
 * member, notice and description screens are opened with their own request codes.
 */
package com.android.opo.album.group;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumActivity;
import com.android.opo.album.AlbumDayListAdapter;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.AlbumGroup;
import com.android.opo.album.AlbumMonthRH;
import com.android.opo.album.AlbumTheme;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.setting.Theme;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupAlbumActivity extends AlbumActivity {
    /**
     * Built once in onCreate; it is shown by the notice button or automatically when a new notice
     * arrives.
     */
    private GroupAlbumNoticeDialog noticeDialog;

    /**
     * Tag for the notice request, so onDestroy can cancel it if it is still pending.
     */
    private final String NOTICE_REQUEST_TAG = "notice_tag";

    /**
     * Notice text passed in by the launching screen; a fetched notice equal to it is treated as
     * already seen and does not pop up the dialog.
     */
    private String oldNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getAlbumNotice, whose response compares against this value.
        oldNotice = getIntent().getStringExtra("annoucement");

        noticeBtn.setOnClickListener(this);
        noticeBtn.setVisibility(View.VISIBLE);


        // The edit action opens the notice screen, and the window is pinned to the top-left corner
        // instead of the dialog's default placement.
        noticeDialog = new GroupAlbumNoticeDialog(this){
            @Override
            protected void toEditNotice() {
                toNoticeActivity();;
            }

            @Override
            protected void setWindowParams(WindowManager.LayoutParams params) {
                super.setWindowParams(params);
                params.gravity = Gravity.TOP | Gravity.LEFT;
            }
        };

        // Runs last, so the response listener finds noticeDialog and oldNotice already set.
        getAlbumNotice();

    }

    private void refreshNotice() {
        // Either field may still be unset when the inherited setup calls refreshPageInfo before
        // this subclass has built its dialog.
        if(album != null && noticeDialog != null) {
            GroupAlbum ga = (GroupAlbum)album;
            noticeDialog.setContent(ga.notice);
        }
    }

    protected boolean isAlwayHideNotice() {
        return false;
    }

    @Override
    protected AlbumDayListAdapter getDayListAdapter() {
        return new GroupAlbumDayListAdapter(this);
    }

    protected int getUserType() {
        return ((GroupAlbum)album).userType;
    }

    @Override
    protected void albumSetting() {
        Intent i = new Intent(this, GroupAlbumSettingActivity.class);
        i.putExtra("album", album);
        i.putExtra("theme", objTheme);
        // Request code 130 identifies the settings result when it comes back.
        startActivityForResult(i, 130);
        enterAnim();
    }

    @Override
    protected boolean isCanUpload() {
        boolean isCan = false;
        GroupAlbum groupAlbum = (GroupAlbum)album;
        // Admins can always upload; other members can upload only when upload is exactly 1, so any
        // other value denies it.
        if (groupAlbum.isAdmini()) {
            isCan = true;
        }else {//普通用户上传权限根据admin的控制
            if (groupAlbum.upload == 1) {
                isCan = true;
            }
        }
        return isCan;
    }

    @Override
    protected void refreshTheme() {
        super.refreshTheme();

        GroupAlbumTheme theme = (GroupAlbumTheme)objTheme;

        ImageLoader.getInstance().displayImage(getThemeResFile(theme.noticeIcon),
                noticeBtn);
    }

    @Override
    protected AlbumTheme generateObjTheme() {

        String configFile = FileMgr.getThemeConfFile(this, album.themeId);
        GroupAlbumTheme theme = OPOTools
                .readOPONodeFromDiskCache(configFile, GroupAlbumTheme.class);
        // Falls back to the default theme config when the album's own theme is not present
        // locally.
        if(!theme.exist(this)) {//读取本地默认主题失败，再尝试读取内置主题
            configFile = FileMgr.getThemeConfFile(this,
                    Theme.DEFAULT_VERSION_NAME);
            theme = OPOTools.readOPONodeFromDiskCache(configFile,
                    GroupAlbumTheme.class);
        }
        return theme;

    }

    @Override
    protected void onClickMenu(int pos) {
        // Positions 0 to 2 match the three entries reported by getBottomMenuCount; any other
        // position does nothing.
        switch (pos) {
            case 0:
                toUploadPicture();
                break;
            case 1:
                toTakePhoto();
                break;
            case 2:
                toAddMember();
                break;
            default:
                break;
        }
    }

    @Override
    protected AlbumDayRH getAlbumDayRH(String order, String nextId, int time, int firstPage) {
        // Thumbnails are requested at half the screen size, 20 items per page; the time argument
        // is not used.
        Point size = new Point(AppInfoMgr.get().screenWidth / 2, AppInfoMgr.get().screenHeight / 2);
        return new GroupAlbumDayRH(this, size, nextId, 20, order, firstPage, album);
    }

    /**
     * Returns the index of the first key for ascending loads or the last key otherwise, so new
     * groups keep numbering on from the groups already listed; 0 when there is none.
     */
    private int getStartKeyIndex(String order) {
        int startIdx = 0;
        AlbumGroup group;
        if(order.equals("asc")) {
            group = getAlbumDayStartKey();
        } else {
            group = getAlbumDayEndKey();
        }

        if(group != null) {
            startIdx = ((GroupAlbumGroup)group).index;
        }

        return startIdx;
    }

    @Override
    protected void albumDayListDivide(List<AlbumGroup> outListKey, Map<AlbumGroup, List<AlbumDoc>> outMapDoc, List<AlbumDoc> lstDoc, String order) {
        outListKey.clear();
        outMapDoc.clear();

        int startIdx = getStartKeyIndex(order);

        // Only adjacent documents can share a group, since each doc is compared with the last key
        // only; the same uploader on non-adjacent docs starts a new group.
        for(int i = 0; i < lstDoc.size(); i++) {
            GroupAlbumDoc doc = (GroupAlbumDoc)lstDoc.get(i);
            GroupAlbumGroup group = new GroupAlbumGroup();

            //赋值
            group.time = OPOTools.convertTimeStamp2TimeStr(doc.time, "yyyy-MM-dd");
            group.header = doc.header;
            group.userId = doc.userId;
            group.username = doc.username;

            int size = outListKey.size();
            int index;

            // the index of the previous group is used for the comparison,
            // a newly added group gets the next index
            if(order.equals("asc")) {
                // Example: ascending with startIdx 5. The first doc gets index 5. The next doc
                // gets a tentative index of 5 - 1 + 1 = 5, the same as the previous group. If it
                // starts a new group instead, that group gets 4. Descending numbering rises
                // instead: 5, then 6.
                index = startIdx - size;
                group.index = index + 1;
            } else {
                index = startIdx + size;
                group.index = index - 1;
            }

            // The containsKey check also requires the map lookup to find the group, so a match
            // against the last key alone is not enough.
            if(size > 0 && group.equals(outListKey.get(size - 1))
                    && outMapDoc.containsKey(group)) {//相等且列表中已经存在
                outMapDoc.get(group).add(doc);
            } else {
                // Replaces the tentative index, which only served the comparison, with this new
                // group's own slot.
                group.index = index;
                outListKey.add(group);
                outMapDoc.put(group, new ArrayList<AlbumDoc>());
                outMapDoc.get(group).add(doc);
            }
        }
    }

    @Override
    protected AlbumMonthRH getAlbumMonthRH(String order, int dayFormat, String nextId) {
        // Month pages use the adapter's picture size and 30 items per page.
        Point size = monthListAdapter.getPictureSize();
        return new GroupAlbumMonthRH(this, size, dayFormat, 30, order,
                album.id, "", nextId);
    }

    @Override
    protected void refreshPageInfo() {
        GroupAlbum groupAlbum = (GroupAlbum)album;
        memberCountText.setText(String.valueOf(groupAlbum.userNum));
        photoCountText.setText(String.valueOf(groupAlbum.docNum));
        refreshNotice();
        titleTex.setText(groupAlbum.name);
    }

    @Override
    protected int getBottomMenuCount() {
        return 3;
    }

    private void toAddMember() {
        Intent i = new Intent(this, GroupAlbumListActivity.class);
        i.putExtra("album", album);
        startActivityForResult(i, 128);
        enterAnim();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.notice_parent:
                //跳转到相册公告
                toNoticeActivity();
                break;
            case R.id.group_album_notice_btn:
                noticeDialog.show();
                break;
            default:
                break;
        }
    }

    private void toNoticeActivity() {
        Intent i = new Intent(this, GroupAlbumNoticeActivity.class);
        i.putExtra("album", album);
        startActivityForResult(i, 150);
        enterAnim();
    }

    /**
     * 获取最新的相册公告
     */
    private void getAlbumNotice() {
        // Success with a non-empty failReason only shows a toast; network errors show the generic
        // network message.
        final GroupAlbumNoticeRH rh = new GroupAlbumNoticeRH(this, album.id);
        OPORequest request = new OPORequest(rh,
                new Response.Listener<RequestHandler>() {
                    @Override
                    public void onResponse(RequestHandler response) {
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning,
                                    rh.failReason);
                        } else {
                            GroupAlbum groupAlbum = (GroupAlbum)album;
                            // Only a changed notice updates the album and the dialog, so repeated
                            // fetches of the same text do nothing.
                            if(!groupAlbum.notice.equals(rh.notice)) {
                                groupAlbum.notice = rh.notice;
                                refreshNotice();
                                // The dialog pops up only if it is not hidden, the text is
                                // non-empty and it differs from the notice given at launch;
                                // otherwise an open dialog is closed.
                                if(!isAlwayHideNotice() && !TextUtils.isEmpty(groupAlbum.notice)
                                        && !groupAlbum.notice.equals(oldNotice)) {
                                    noticeDialog.show();
                                } else {
                                    noticeDialog.dismiss();
                                }
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                OPOToast.show(R.drawable.ic_warning,
                        R.string.net_error);
            }
        });
        GlobalXUtil.get().sendRequest(request, NOTICE_REQUEST_TAG);
    }

    @Override
    protected void descSetting() {
        // A user type of -1 opens nothing, so those users cannot edit the description.
        if (getUserType() != -1 ) {
            Intent i = new Intent(this, GroupAlbumDescSettingActivity.class);
            i.putExtra("album", album);
            startActivityForResult(i, 156);
            enterAnim();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalXUtil.get().cancelRequest(NOTICE_REQUEST_TAG);
    }
}
