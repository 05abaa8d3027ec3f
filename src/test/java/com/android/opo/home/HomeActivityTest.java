/*
 * Drives the home screen through the flows a user follows: the album list with paging,
 * pull-to-refresh and refresh broadcasts, theme intents, the find, self and message tabs, creating
 * a group album from the more menu, and the upgrade check and download. Each test signs in and
 * seeds server data by passing request handlers to send. It then starts HomeActivity and reaches
 * into its tab container by child index. The static helpers therefore assume the home_parent
 * children are ordered album list, messages, find, self. Screens opened from home are followed,
 * and their results are passed back by hand through back before home is checked.
 */
package com.android.opo.home;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.Device;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumDescSettingActivity;
import com.android.opo.album.group.GroupAlbumInfoSetRH;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.creator.AlbumCreateSucActivity;
import com.android.opo.creator.AlbumCreatorActivity;
import com.android.opo.creator.CreateAlbumAuthSettingActivity;
import com.android.opo.creator.CreateAlbumNameSettingActivity;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.find.PublicGroupAlbumActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.setting.AboutUsActivity;
import com.android.opo.setting.MyDetailsActivity;
import com.android.opo.setting.PostUseThemeRH;
import com.android.opo.stubserver.StandInServer;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.upgrade.OPOService;
import com.android.opo.upload.UploadPhotoRH;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {

    /**
     * Returns the i-th child of home_parent. Tests use 0 for the album list, 1 for messages, 2 for
     * find and 3 for self, matching the menu that made each one visible.
     */
    private static ViewGroup tab(HomeActivity home, int i) {
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_parent)).getChildAt(i);
    }

    /**
     * Assumes the tab at i is a PullToRefreshBase wrapping a ListView. Any other child type fails
     * here with a ClassCastException.
     */
    private static ListView list(HomeActivity home, int i) {
        return ((PullToRefreshBase<ListView>) tab(home, i)).getRefreshableView();
    }

    /**
     * Builds a fresh row view from the adapter with no convertView. The text read from it reflects
     * the adapter's current data, even for rows that are scrolled off screen or not yet laid out.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Creates each album through CreateAlbumRH on a throwaway BaseActivity, in argument order. The
     * last name given is the newest album, and it shows directly after the list's leading row.
     */
    private static void newAlbums(String... names) {
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (String name : names) {
            send(new CreateAlbumRH(act, name, "", 1));
        }
    }

    /** Leaves the screen (pressing back unless it closed itself) and hands its result to the screen that opened it. */
    private static void back(BaseActivity from, Activity to) {
        // Presses back only when the screen has not already finished itself. A screen that called
        // finish after saving is then not closed a second time.
        if (!from.isFinishing()) from.onClickBack();
        // Replays the result on the caller with the callee's launch intent, result code and data.
        // run(0) then lets work posted from that callback execute before the test checks anything.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        run(0);
    }

    /** A finger moves over the view from y0 to y1 in 100 ms. */
    private static void drag(View v, int y0, int y1) {
        // All events share the down time t; moves are 10 ms apart and the up lands at t+110.
        // Example: y0=10, y1=300 gives move positions 39, 68, and so on up to 300, in steps of 29
        // from integer division.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + i * (y1 - y0) / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y1, 0));
        // Gives the list time to settle after the fling and to fire any load-more or refresh
        // callback before the caller checks.
        run(1000);
    }

    /** The user flicks the list up until its end shows. */
    private static void flickToEnd(ListView list) {
        // Stops after 20 drags even if the end never shows, so a list that cannot scroll further
        // cannot hang the test. Each drag goes from 10 px above the bottom to 10 px from the top.
        for (int n = 0; n < 20 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
            drag(list, list.getHeight() - 10, 10);
        }
    }

    @Test
    public void myAlbumsLoadPageAndReopenedAlbumUpdatesItsRow() {
        signIn();
        // Twenty-one albums are one more than the first page brings. The oldest one, 相册0, only
        // arrives with the second page.
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) names[i] = "相册" + i;
        newAlbums(names);
        HomeActivity home = start(HomeActivity.class);
        ListView list = list(home, 0);
        // The 21 rows are one leading row of type 1 plus the 20 newest created albums.
        until(() -> list.getAdapter().getCount() == 21);
        assertEquals(1, ((Album) list.getAdapter().getItem(0)).type);
        assertFalse(text(row(list, 0), R.id.text_name).isEmpty());
        View newest = row(list, 1);
        assertEquals("相册20", text(newest, R.id.text_name));
        assertEquals("0", text(newest, R.id.text_photo_count));
        assertEquals("1", text(newest, R.id.text_member_count));

        // a refused page is asked for again at the next scroll to the end
        refused(() -> flickToEnd(list));
        // The count staying at 21 shows the refused request added nothing. The list is moved back
        // to the top so the next flick reaches the end again and asks for the page anew.
        assertEquals(21, list.getAdapter().getCount());
        list.setSelection(0);
        run(100);
        flickToEnd(list);
        until(() -> list.getAdapter().getCount() == 22);
        assertEquals("相册0", text(row(list, 21), R.id.text_name));

        // a second start shows the cached list before the server answers
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals(22, list(again, 0).getAdapter().getCount());

        // Row 1 is the newest album, 相册20. Its new name must travel back from the description
        // screen to the album screen and then to home, which has to update that row.
        row(list, 1).performClick();
        GroupAlbumActivity album = follow(GroupAlbumActivity.class);
        album.findViewById(R.id.desc_parent).performClick();
        GroupAlbumDescSettingActivity desc = follow(GroupAlbumDescSettingActivity.class);
        ((EditText) desc.findViewById(R.id.album_name)).setText("新名字");
        ((EditText) desc.findViewById(R.id.edit_text)).setText("简介");
        desc.findViewById(R.id.title_right_txt).performClick();
        // Saving goes to the server first, and the result intent is only set afterwards. back must
        // wait for it, or an empty result would be handed on.
        until(() -> shadowOf(desc).getResultIntent() != null);
        back(desc, album);
        back(album, home);
        assertEquals("新名字", text(row(list, 1), R.id.text_name));
    }

    @Test
    public void pullToRefreshAndTheRefreshBroadcastReloadTheList() {
        signIn();
        newAlbums("旧名");
        HomeActivity home = start(HomeActivity.class);
        ListView list = list(home, 0);
        until(() -> list.getAdapter().getCount() == 2);
        // Row 1 is the single created album, after the leading row.
        GroupAlbum album = (GroupAlbum) list.getAdapter().getItem(1);
        // The rename is made on the server only. The row can change only if the pull reloads the
        // list.
        send(new GroupAlbumInfoSetRH(home, album.id, "新名", "简介"));
        // Dragging the tab container down by 290 px from near its top is the pull gesture.
        drag(tab(home, 0), 10, 300);
        until(() -> "新名".equals(text(row(list, 1), R.id.text_name)));

        newAlbums("又一个");
        // The action string must match what HomeActivity listens for. The list growing to 3 rows
        // shows that it reloaded.
        home.sendBroadcast(new Intent("act.home.album.refresh"));
        until(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void themeBroadcastReopensTheAlbumWithItsNewTheme() {
        signIn();
        newAlbums("主题相册");
        // The controller is kept so that newIntent can deliver the theme intent to this same
        // activity.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = list(c.get(), 0);
        until(() -> list.getAdapter().getCount() == 2);
        String id = ((Album) list.getAdapter().getItem(1)).id;
        // The theme is recorded on the server before the intent arrives. The album passed to
        // GroupAlbumActivity must then carry the same id and theme id.
        send(new PostUseThemeRH(c.get(), id, "20001", 2));
        c.newIntent(new Intent("act.album.settheme").putExtra("albumId", id).putExtra("versionName", "20001"));
        GroupAlbumActivity album = follow(GroupAlbumActivity.class);
        Album opened = (Album) album.getIntent().getSerializableExtra("album");
        assertEquals(id, opened.id);
        assertEquals("20001", opened.themeId);
    }

    @Test
    public void findListsOthersPublicAlbumsAndOpensThemReadOnly() {
        // The owner is kept so that their life album can be told apart from other users' albums in
        // the find list.
        UInfo owner = signIn();
        newAlbums("公开相册");
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // One photo document is uploaded with the mood text. The first tokenArray entry's two
        // values are handed to the upload manager's put, whose callback only flags completion.
        UploadPhotoRH up = send(new UploadPhotoRH(act, new ArrayList<>(List.of(new AlbumDoc())), null, "心情"));
        boolean[] stored = {false};
        GlobalXUtil.get().getUploadMgr().put(OPOTools.Bitmap2Bytes(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 90),
                up.tokenArray.get(0)[0], up.tokenArray.get(0)[1], (key, info, res) -> stored[0] = true, null);
        until(() -> stored[0]);
        // Signing in again after logout gives another user, so the find tab lists the first user's
        // public albums as someone else's.
        UserMgr.get().logout();
        signIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.find_menu).performClick();
        assertEquals(View.VISIBLE, tab(home, 2).getVisibility());
        ListView list = list(home, 2);
        until(() -> list.getAdapter().getCount() > 1);
        // Rows are found by scanning rather than by fixed index. Neither loop has an upper bound,
        // so both rows must be present.
        int group = 0, life = 0;
        while (!"公开相册".equals(((Album) list.getAdapter().getItem(group)).name)) group++;
        while (!(list.getAdapter().getItem(life) instanceof LifeAlbum)
                || !owner.userId.equals(((LifeAlbum) list.getAdapter().getItem(life)).member.userId)) life++;
        assertEquals("1", text(row(list, group), R.id.text_member_count));
        row(list, group).performClick();
        PublicGroupAlbumActivity album = follow(PublicGroupAlbumActivity.class);
        // A public album opened by a user who is not its owner hides its settings button.
        assertEquals(View.GONE, album.findViewById(R.id.album_setting_btn).getVisibility());
        row(list, life).performClick();
        follow(LifeAlbumActivity.class);
    }

    @Test
    public void selfTabShowsMeAndOpensItsRows() {
        UInfo me = signIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.self_menu).performClick();
        ViewGroup self = tab(home, 3);
        assertEquals(View.VISIBLE, self.getVisibility());
        assertEquals(me.name, text(self, R.id.selfview_name));
        // Only the suffix is checked, so any prefix the view puts before the numeric id is
        // tolerated.
        assertTrue(text(self, R.id.selfview_id).endsWith(String.valueOf(me.incrId)));
        self.findViewById(R.id.selfview_user).performClick();
        follow(MyDetailsActivity.class);
        self.findViewById(R.id.selfview_about_us).performClick();
        follow(AboutUsActivity.class);
    }

    @Test
    public void messageTabShowsTheMessageList() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        TextView badge = home.findViewById(R.id.msg_menu).findViewById(R.id.item_flag);
        until(() -> badge.getVisibility() == View.VISIBLE);
        // A freshly signed-in user has one unread message. Opening the tab loads it and hides the
        // badge.
        assertEquals("1", badge.getText().toString());
        home.findViewById(R.id.msg_menu).performClick();
        ViewGroup msg = tab(home, 1);
        assertEquals(View.VISIBLE, msg.getVisibility());
        ListView list = ((PullToRefreshBase<ListView>) msg.findViewById(R.id.msg_list_view)).getRefreshableView();
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void createAGroupAlbumThenShareItsCodeAndUpload() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.more_menu).performClick();
        // The more menu opens a popup window, and its menu_3 entry leads to AlbumCreatorActivity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_3).performClick();
        AlbumCreatorActivity creator = follow(AlbumCreatorActivity.class);
        creator.findViewById(R.id.create_btn).performClick();
        // Pressing create with no name yields the empty-name toast. Because of that, a name must
        // be set on the name screen first.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_album_name), lastToast());

        creator.findViewById(R.id.album_name_parent).performClick();
        CreateAlbumNameSettingActivity name = follow(CreateAlbumNameSettingActivity.class);
        ((EditText) name.findViewById(R.id.edit_text)).setText("家人");
        name.findViewById(R.id.title_right_txt).performClick();
        // The name and auth screens report back through back, which replays their result into the
        // creator. Only then do the creator's rows show the chosen values.
        back(name, creator);
        creator.findViewById(R.id.album_auth_parent).performClick();
        CreateAlbumAuthSettingActivity auth = follow(CreateAlbumAuthSettingActivity.class);
        auth.findViewById(R.id.permission_setting_secrecy_rl).performClick();
        back(auth, creator);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privary),
                text(creator.findViewById(R.id.album_auth_parent), R.id.content));
        creator.findViewById(R.id.create_btn).performClick();
        // The creator sets its result only after the server creates the album. Passing that result
        // to home opens the success screen and reloads the list, which then holds the leading row
        // and 家人.
        until(() -> shadowOf(creator).getResultIntent() != null);
        back(creator, home);
        AlbumCreateSucActivity suc = follow(AlbumCreateSucActivity.class);
        ListView list = list(home, 0);
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("家人", ((Album) list.getAdapter().getItem(1)).name);

        suc.findViewById(R.id.invite_wx_friend).performClick();
        // The share outcome arrives after the click, so the test waits for the success toast
        // rather than checking at once.
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.share_success).equals(lastToast()));
        suc.findViewById(R.id.upload_pic_btn).performClick();
        back(suc, home);
        // Upload on the success screen closes it, and home then opens the local picture selector,
        // which must still be running.
        LocalPictureSelectorActivity picker = follow(LocalPictureSelectorActivity.class);
        assertFalse(picker.isFinishing());
    }

    /**
     * True only when the latest dialog is showing, has the confirm button, and shows
     * new_version_tips as its content. Only the latest dialog is examined, so any earlier dialog
     * is ignored.
     */
    private static boolean upgradeOffered() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.sec_commit_right_btn) != null
                && RuntimeEnvironment.getApplication().getString(R.string.new_version_tips)
                .equals(text(d.findViewById(android.R.id.content), R.id.sec_commit_content));
    }

    @Test
    public void equalVersionSaysNothing() {
        // Version code 1 named 1.0 is the equal case. After 1.5 s no upgrade dialog may be
        // showing.
        StandInServer.publishVersion(1, "1.0", new byte[]{1});
        signIn();
        start(HomeActivity.class);
        run(1500);
        assertFalse(upgradeOffered());
    }

    @Test
    public void newerVersionIsDownloadedWithItsProgressAndOfferedForInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed seed of 2 makes the 400000-byte payload reproducible. The saved file is compared
        // against it byte for byte.
        byte[] apk = new byte[400000];
        new Random(2).nextBytes(apk);
        StandInServer.publishVersion(2, "2.0", apk);
        try {
            Device.install();
            // The service is built from the next service intent the app started, and it is run
            // with startCommand before the home screen checks the version.
            Robolectric.buildService(OPOService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            signIn();
            start(HomeActivity.class);
            until(HomeActivityTest::upgradeOffered);
            // Confirming the dialog starts the download, whose progress appears in notification 1.
            ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();

            NotificationManager nm = app.getSystemService(NotificationManager.class);
            int shown = -1;
            // Runs main-looper tasks one at a time, for up to 15 s of wall time, until an activity
            // is started. It samples notification 1's progress bar after each step and sleeps 2 ms
            // when the looper is idle, so background work can advance.
            long end = System.currentTimeMillis() + 15000;
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                } else {
                    Thread.sleep(2);
                }
                Notification n = shadowOf(nm).getNotification(1);
                if (n != null) {
                    ProgressBar bar = n.contentView.apply(app, null).findViewById(R.id.notification_progressbar);
                    // Only the highest progress seen is kept, so 100 must be observed at least
                    // once before the notification disappears.
                    shown = Math.max(shown, bar.getProgress());
                }
            }
            assertEquals(100, shown);
            // When the download is done, notification 1 is gone. The started activity is an
            // ACTION_VIEW intent for an APK whose path holds exactly the published bytes.
            assertNull(shadowOf(nm).getNotification(1));
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        } finally {
            // Version 1 is restored even if the test fails, so later tests are not offered this
            // upgrade.
            StandInServer.publishVersion(1, "1.0", new byte[]{1});
        }
    }

    @Test
    public void aDownloadThatKeepsFailingGivesUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install();
        Robolectric.buildService(OPOService.class).create().startCommand(0, 1);
        // The broadcast names an APK that the server does not serve, with a target path in the
        // cache dir. The outcome must be the download_error toast, with no installer started.
        app.sendBroadcast(new Intent("act.upgrade").putExtra("url", "http://api.example/opo_none.apk")
                .putExtra("filePath", new File(app.getCacheDir(), "opo_none.apk").getPath()));
        until(() -> app.getString(R.string.download_error).equals(lastToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
