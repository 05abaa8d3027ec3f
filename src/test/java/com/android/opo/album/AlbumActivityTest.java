/*
 * Exercises the life and group album screens end to end under Robolectric. Each test signs in,
 * seeds server data through request handlers and the upload manager, then opens home and taps an
 * album row. It checks what the album list shows and how it pages, refreshes, switches to the
 * month view, pops notices, applies themes and reacts to broadcasts. The helpers form the path:
 * upload and newGroupAlbum prepare data, open taps a home row and follows to the album screen, and
 * drag and scrollToEnd feed synthetic touch sequences to the list. sections and headerText read
 * back what the adapter holds, and back hands the album's result to home as a real return would.
 */
package com.android.opo.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumDoc;
import com.android.opo.album.group.GroupAlbumGroup;
import com.android.opo.album.group.GroupAlbumNoticeDialog;
import com.android.opo.album.group.GroupAlbumNoticeSetRH;
import com.android.opo.album.group.GenInvitedCodeRH;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.album.life.LifeAlbumDoc;
import com.android.opo.album.life.LifeAlbumGroup;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.gallery.GalleryActivity;
import com.android.opo.gallery.ModifyPhotoRH;
import com.android.opo.gallery.RemoveRH;
import com.android.opo.gallery.SetCoverRH;
import com.android.opo.gallery.SetTopRH;
import com.android.opo.home.HomeActivity;
import com.android.opo.home.Picture;
import com.android.opo.home.JoinAlbumRH;
import com.android.opo.login.UserMgr;
import com.android.opo.setting.DownLoadTheme;
import com.android.opo.setting.PostUseThemeRH;
import com.android.opo.setting.Theme;
import com.android.opo.setting.ThemeListRH;
import com.android.opo.stubserver.StandInServer;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.upload.UploadPhotoRH;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album screens opened from the home list, against the stand-in server. */
public class AlbumActivityTest extends AppTest {

    /**
     * Every call builds and sets up a new activity, used only as the context that request handlers
     * are constructed with.
     */
    private static BaseActivity host() {
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** Uploads n photos with a mood text into the album (null: the life album), as the upload screen does. */
    private static String upload(String albumId, String desc, int n) {
        // One empty AlbumDoc per photo. tokenArray is read at indexes 0 to n-1 below, so n must be
        // at least 1 or the return reads index -1.
        List<AlbumDoc> docs = new ArrayList<>();
        for (int i = 0; i < n; i++) docs.add(new AlbumDoc());
        // After send, tokenArray holds one String[] per photo. Slots 0 and 1 go to the upload
        // manager and slot 2 of the last photo is returned.
        UploadPhotoRH rh = send(new UploadPhotoRH(host(), docs, albumId, desc));
        // This is a one-element array so the completion lambda can decrement it, since a captured
        // local must be effectively final.
        final int[] left = {n};
        for (int i = 0; i < n; i++) {
            Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            // The red channel is 30*i, so each photo differs in content. For example, i=0 gives
            // rgb(0,120,200) and i=8 gives rgb(240,120,200).
            b.eraseColor(Color.rgb(30 * i, 120, 200));
            // The bitmap is compressed at quality 90. The callback decrements left on every
            // completion whatever res holds, so the wait below ends once each put has reported
            // back.
            GlobalXUtil.get().getUploadMgr().put(OPOTools.Bitmap2Bytes(b, 90), rh.tokenArray.get(i)[0],
                    rh.tokenArray.get(i)[1], (key, info, res) -> left[0]--, null);
        }
        // This blocks until all n callbacks have fired, so the photos exist on the server before
        // the caller opens the album.
        until(() -> left[0] == 0);
        return rh.tokenArray.get(n - 1)[2];
    }

    private static String newGroupAlbum(String name) {
        send(new CreateAlbumRH(host(), name, "", 0));
        // Index 1 is taken because row 0 of the home list is the life album, which every test
        // opens at row 0. With one group album created, that album sits at index 1.
        return send(new HomeAlbumRH(host(), 0, 100, 100, 0)).lstAlbum.get(1).id;
    }

    @SuppressWarnings("unchecked")
    private static ListView homeList(HomeActivity home) {
        // The first child of home_parent is the pull-to-refresh wrapper. getRefreshableView gives
        // its inner ListView, whose adapter holds Album rows. The cast is unchecked, hence the
        // suppression above.
        return ((PullToRefreshBase<ListView>) ((ViewGroup) home.findViewById(R.id.home_parent)).getChildAt(0)).getRefreshableView();
    }

    /** Taps row i of the home album list and waits for the album screen's first page. */
    private static <T extends AlbumActivity> T open(HomeActivity home, int i, Class<T> cls) {
        ListView list = homeList(home);
        // The home list fills asynchronously, so row i must exist before a view for it is built.
        until(() -> list.getAdapter().getCount() > i);
        // This clicks a row view built straight from the adapter with no convertView, rather than
        // one laid out on screen.
        list.getAdapter().getView(i, null, list).performClick();
        T a = follow(cls);
        // Row 0 is the header, so a count above 1 means photo rows have arrived. The tips check
        // keeps an empty album from stalling the wait.
        until(() -> a.listView.getAdapter().getCount() > 1 || a.nonePhotoTips.getVisibility() == View.VISIBLE);
        return a;
    }

    /** Presses back on the album screen; its result reaches the home screen. */
    private static void back(AlbumActivity a, Activity home) {
        a.onClickBack();
        // The album's own intent stands in as the request, and its result code and intent are
        // delivered to home. run(0) then lets home process them.
        shadowOf(home).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        run(0);
    }

    private static void drag(ListView list, int fromY, int toY) {
        // All events share down time t, and each move is stamped |y-fromY| ms later. For example,
        // 100 to 700 sends moves at 140, 180 and so on up to 700, fifteen in all, timed 40 to 600
        // ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        int step = toY > fromY ? 40 : -40;
        // The loop condition follows the direction of the step. If the distance is not a multiple
        // of 40, the last move stops short and the UP event carries toY.
        for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(y - fromY), MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
        // This lets the list settle and lets any load or refresh started by the gesture run before
        // the caller checks.
        run(1500);
    }

    /** The user scrolls the album list to its end. */
    private static void scrollToEnd(AlbumActivity a) {
        // The loop makes at most 30 near-full-height upward swipes and stops as soon as the last
        // item is visible. If 30 are not enough it simply ends, and the caller's wait decides.
        for (int i = 0; i < 30 && !a.listView.isLastItemVisible(); i++) {
            drag(a.listView, a.listView.getHeight() - 20, 20);
        }
    }

    /** The day sections top to bottom: the mood text (life album) or the uploader (group album). */
    private static List<String> sections(AlbumActivity a) {
        List<String> out = new ArrayList<>();
        // Only section rows are collected. The header and the AlbumDoc[] photo rows match neither
        // instanceof and are skipped.
        for (int i = 0; i < a.listView.getAdapter().getCount(); i++) {
            Object item = a.listView.getAdapter().getItem(i);
            if (item instanceof LifeAlbumGroup) out.add(((LifeAlbumGroup) item).desc);
            if (item instanceof GroupAlbumGroup) out.add(((GroupAlbumGroup) item).userId);
        }
        return out;
    }

    private static String headerText(AlbumActivity a, int id) {
        // Row 0 is built fresh from the adapter, so it reflects the current counts without any
        // scrolling.
        View header = a.listView.getAdapter().getView(0, null, a.listView);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void lifeAlbumShowsTipsThenDaysPagesOlderAndPullsNewer() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        // A life album with no photos shows the tips view instead of photo rows.
        assertEquals(View.VISIBLE, a.nonePhotoTips.getVisibility());
        back(a, home);

        // The three uploads hold 9 + 9 + 7 = 25 photos, which is the header count checked below.
        upload(null, "海边", 9);
        upload(null, "海边", 9);
        upload(null, "山上", 7);
        LifeAlbumActivity b = open(home, 0, LifeAlbumActivity.class);
        assertEquals(View.GONE, b.nonePhotoTips.getVisibility());
        assertEquals("25", headerText(b, R.id.text_photo_count));
        // The newest upload heads the list, so its text 山上 is the first section.
        assertEquals("山上", sections(b).get(0));
        // The first page holds fewer than all 25 docs, so reaching the rest needs paging.
        assertTrue(b.lstAllAlbumDayDoc.size() < 25);

        scrollToEnd(b);
        // Once the last page is in, timeE is -1. The two 海边 uploads share one section, so three
        // uploads yield only two sections.
        until(() -> b.lstAllAlbumDayDoc.size() == 25);
        assertEquals(-1, b.album.timeE);
        assertEquals("[山上, 海边]", sections(b).toString());

        upload(null, "新的", 2);
        // The list is brought back to the top so the downward drag acts as a pull-to-refresh. The
        // refresh brings in 新的 first and raises the header count to 25 + 2 = 27.
        b.listView.setSelection(0);
        run(100);
        drag(b.listView, 100, 700);
        until(() -> "新的".equals(sections(b).get(0)));
        assertEquals("27", headerText(b, R.id.text_photo_count));
    }

    @Test
    public void atTheLastPageScrollingFurtherAsksNoMore() {
        signIn();
        upload(null, "海边", 3);
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        until(() -> a.lstAllAlbumDayDoc.size() == 3);
        // Three photos fit one page, so the paging markers are already at their end values: timeE
        // is -1 and idE is empty.
        assertEquals(-1, a.album.timeE);
        assertEquals("", a.album.idE);
        int rows = a.listView.getAdapter().getCount();
        AlbumDoc[] last = (AlbumDoc[]) a.listView.getAdapter().getItem(rows - 1);
        // The final photo row is not full, because its second cell is null.
        assertEquals(null, last[1]);
        // the list comes to rest at its end
        a.onScrollStateChanged(a.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        run(1000);
        // With no further page to ask for, coming to rest at the end must add no rows and no docs.
        assertEquals(rows, a.listView.getAdapter().getCount());
        assertEquals(3, a.lstAllAlbumDayDoc.size());
    }

    @Test
    public void monthViewListsDaysAndATapJumpsTheDayListThere() {
        signIn();
        upload(null, "第一天", 9);
        // passDays(1) between uploads puts each batch of 9 on its own day, giving three day cells
        // in the month view.
        StandInServer.passDays(1);
        upload(null, "第二天", 9);
        StandInServer.passDays(1);
        upload(null, "第三天", 9);
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        a.changeStateBtn.performClick();
        until(() -> a.listView.getAdapter() == a.monthListAdapter && a.monthListAdapter.getCount() > 2);
        List<AlbumMonthDoc> days = new ArrayList<>();
        int row = -1;
        for (int i = 0; i < a.monthListAdapter.getCount(); i++) {
            // Month rows that hold day cells are AlbumMonthDoc[] with null padding. row ends as
            // the last row that has a day, and days collects the cells in order.
            if (a.monthListAdapter.getItem(i) instanceof AlbumMonthDoc[]) {
                for (AlbumMonthDoc d : (AlbumMonthDoc[]) a.monthListAdapter.getItem(i)) {
                    if (d != null) {
                        days.add(d);
                        row = i;
                    }
                }
            }
        }
        assertEquals(3, days.size());
        assertEquals(9, days.get(2).count);
        View cells = a.monthListAdapter.getView(row, null, a.listView);
        // The cell picked is the last collected day: 3 % 4 == 3 selects item_pic_3, and any other
        // count selects item_pic_4.
        cells.findViewById(days.size() % 4 == 3 ? R.id.item_pic_3 : R.id.item_pic_4).performClick();
        // The tap switches back to the day list and loads all 27 docs, so the target day's rows
        // are present.
        until(() -> a.listView.getAdapter() == a.dayListAdapter && a.lstAllAlbumDayDoc.size() == 27);
        run(500);
        assertEquals("[第三天, 第二天, 第一天]", sections(a).toString());
        // This finds the adapter position of the 第一天 section row, the day that was tapped in the
        // month view.
        int day1 = 0;
        while (!(a.listView.getAdapter().getItem(day1) instanceof LifeAlbumGroup)
                || !"第一天".equals(((LifeAlbumGroup) a.listView.getAdapter().getItem(day1)).desc)) day1++;
        // The list must have scrolled away from the top, with the tapped day's section inside the
        // visible range.
        assertTrue(a.listView.getFirstVisiblePosition() > 1);
        assertTrue(a.listView.getFirstVisiblePosition() <= day1 && day1 <= a.listView.getLastVisiblePosition());

        // Toggling twice swaps adapters without reloading, so all 27 docs are still held
        // afterwards.
        a.changeStateBtn.performClick();
        assertEquals(a.monthListAdapter, a.listView.getAdapter());
        a.changeStateBtn.performClick();
        assertEquals(a.dayListAdapter, a.listView.getAdapter());
        assertEquals(27, a.lstAllAlbumDayDoc.size());
    }

    private static int noticesShown() {
        int n = 0;
        // getShownDialogs keeps every dialog shown during the test, so this count covers both
        // users' screens and only ever grows.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof GroupAlbumNoticeDialog) n++;
        }
        return n;
    }

    @Test
    public void groupAlbumShowsUploadersPinnedFirstAndANewNoticeOnce() {
        String admin = signIn().userId;
        String id = newGroupAlbum("同学");
        send(new GroupAlbumNoticeSetRH(host(), id, "周六聚会"));
        upload(id, "", 3);
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity a = open(home, 1, GroupAlbumActivity.class);
        // Newest photos come first, so index 2 of the three is the oldest, which is then pinned.
        String oldest = a.lstAllAlbumDayDoc.get(2).docId;
        send(new SetTopRH(a, 2, oldest));
        // The setTopAction broadcast makes the screen reload, after which the pinned doc comes
        // first.
        a.sendBroadcast(new Intent(a.album.setTopAction));
        until(() -> a.lstAllAlbumDayDoc.size() == 3 && a.lstAllAlbumDayDoc.get(0).docId.equals(oldest));
        String code = send(new GenInvitedCodeRH(a, id, 0)).code;
        // The admin signs out so a second user can join with the code and upload.
        UserMgr.get().logout();

        String member = signIn().userId;
        send(new JoinAlbumRH(host(), code));
        upload(id, "", 2);
        home = start(HomeActivity.class);
        GroupAlbumActivity b = open(home, 1, GroupAlbumActivity.class);
        // The total includes the notice dialog from the admin's earlier opening as well as this
        // one.
        until(() -> noticesShown() == 2);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("周六聚会", ((TextView) notice.findViewById(R.id.notice_content)).getText().toString());
        until(() -> b.lstAllAlbumDayDoc.size() == 5);
        // top is 1 on the pinned doc, which stays first even though two newer photos were added.
        assertEquals(1, ((GroupAlbumDoc) b.lstAllAlbumDayDoc.get(0)).top);
        // The pinned admin photo forms its own section ahead of the member's two uploads, followed
        // by the admin's other two. That gives three sections from two uploaders.
        assertEquals("[" + admin + ", " + member + ", " + admin + "]", sections(b).toString());
        assertEquals("2", headerText(b, R.id.text_member_count));

        notice.dismiss();
        // noticeBtn shows the same dialog instance again, so the earlier reference reports as
        // showing.
        b.noticeBtn.performClick();
        assertTrue(notice.isShowing());
        notice.dismiss();
        b.changeStateBtn.performClick();
        until(() -> b.monthListAdapter.getCount() == 3);
        // Every upload fell on one day, so the single day cell in row 2 counts all 5 photos.
        assertEquals(5, ((AlbumMonthDoc[]) b.monthListAdapter.getItem(2))[0].count);
        back(b, home);
        // This opens a fresh album screen for the same member. The total checked after it counts
        // every notice dialog of the test.
        open(home, 1, GroupAlbumActivity.class);
        run(1000);
        assertEquals(3, noticesShown());
    }

    private static int rgb(View v) {
        // The mask drops the alpha byte so colours compare as 0xRRGGBB. The background must be a
        // ColorDrawable or the cast fails.
        return ((ColorDrawable) v.getBackground()).getColor() & 0xffffff;
    }

    @Test
    public void theBundledThenADownloadedThemeColourTheAlbumScreen() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        assertEquals("20000", a.objTheme.id);
        assertEquals(0x2E9BD6, rgb(a.titleBarParent));
        assertEquals(0xFFFFFF, rgb(a.bottomMenuParent));
        assertEquals(2, a.bottomMenuParent.getChildCount());
        TextView menu = a.bottomMenuParent.getChildAt(0).findViewById(R.id.item_txt);
        assertEquals("上传照片", menu.getText().toString());

        Theme forest = null;
        // This picks the theme whose versionName is "20001" from the server list, passing an empty
        // list for the handler to fill.
        for (Theme t : send(new ThemeListRH(a, UserMgr.get().uInfo.token, "", new ArrayList<Theme>())).themes) {
            if (t.versionName.equals("20001")) forest = t;
        }
        final boolean[] done = {false};
        // An anonymous subclass flips done in onSuccess, which is what the wait below polls.
        new DownLoadTheme(a) {
            @Override
            protected void onSuccess() {
                done[0] = true;
            }
        }.download(forest.versionName, forest.url);
        until(() -> done[0]);
        // The server is told to use 20001, and the pull-to-refresh that follows makes the screen
        // pick it up.
        send(new PostUseThemeRH(a, "", "20001", 1));
        drag(a.listView, 100, 700);
        until(() -> "20001".equals(a.objTheme.id));
        assertEquals(0x2E7D32, rgb(a.titleBarParent));
        assertEquals(0xE8F5E9, rgb(a.bottomMenuParent));
        menu = a.bottomMenuParent.getChildAt(0).findViewById(R.id.item_txt);
        // The text colour is compared with its alpha byte, unlike the masked background checks.
        assertEquals(0xFF1B5E20, menu.getCurrentTextColor());
        assertTrue(new File(a.getThemeResFile(a.objTheme.backIcon).substring("file://".length())).exists());
    }

    @Test
    public void broadcastsOfGalleryAndUploadUpdateTheScreenAndBackUpdatesHome() {
        signIn();
        upload(null, "海边", 3);
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        AlbumDoc gone = a.lstAllAlbumDayDoc.get(0);
        // Each step changes the server first, then sends the broadcast the screen listens for.
        // run(0) delivers it.
        send(new RemoveRH(a, 1, gone.docId));
        a.sendBroadcast(new Intent(a.album.removeAction).putExtra("docId", gone.docId));
        run(0);
        assertEquals(2, a.lstAllAlbumDayDoc.size());
        assertEquals("2", headerText(a, R.id.text_photo_count));

        LifeAlbumDoc edited = (LifeAlbumDoc) a.lstAllAlbumDayDoc.get(1);
        send(new ModifyPhotoRH(a, 1, edited.docId, "", "改过"));
        // The local copy is given the same text the server now holds, because the broadcast
        // carries the whole doc.
        edited.desc = "改过";
        a.sendBroadcast(new Intent(a.album.editPicAction).putExtra("pic", edited));
        run(0);
        // The edited photo leaves its 海边 day section and forms a 改过 section of its own.
        assertEquals("[海边, 改过]", sections(a).toString());

        Picture cover = send(new SetCoverRH(a, 1, edited.docId, 100, 100)).cover;
        a.sendBroadcast(new Intent(a.album.setCoverAction).putExtra("cover", cover));
        run(0);
        assertEquals(cover.fileId, a.album.cover.fileId);

        String newest = upload(null, "新的", 1);
        // The refresh broadcast carries slot 2 of the new photo's token as albumId, with time 0.
        a.sendBroadcast(new Intent("act.album.refresh").putExtra("albumId", newest).putExtra("time", 0));
        until(() -> a.lstAllAlbumDayDoc.size() == 3);
        run(500);
        // After the reload, row 0 is the Album header and the new upload's section comes first.
        assertTrue(a.listView.getAdapter().getItem(0) instanceof Album);
        assertEquals("[新的, 海边, 改过]", sections(a).toString());

        back(a, home);
        // back carries the changed album to home, so row 0 there shows the new cover.
        Album row = (Album) homeList(home).getAdapter().getItem(0);
        assertEquals(cover.fileId, row.cover.fileId);
    }

    @Test
    public void tappingAPhotoOpensTheGalleryAtIt() {
        signIn();
        upload(null, "海边", 3);
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity a = open(home, 0, LifeAlbumActivity.class);
        int row = 0;
        while (!(a.listView.getAdapter().getItem(row) instanceof AlbumDoc[])) row++;
        AlbumDoc tapped = ((AlbumDoc[]) a.listView.getAdapter().getItem(row))[1];
        // item_pic_2 is the cell for index 1, the doc held as tapped.
        a.listView.getAdapter().getView(row, null, a.listView).findViewById(R.id.item_pic_2).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(110, next.requestCode);
        List<?> pics = (List<?>) next.intent.getSerializableExtra("pic_list");
        // The gallery receives the whole list and a position, and that position must point at the
        // tapped doc.
        assertEquals(tapped.docId, ((AlbumDoc) pics.get(next.intent.getIntExtra("position", -1))).docId);
        assertEquals(a.album.id, ((Album) next.intent.getSerializableExtra("album")).id);
    }
}
