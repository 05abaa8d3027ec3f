/*
 * Exercises the theme store, the theme detail page and the My Themes list, including downloading,
 * using and deleting themes. The server offers four themes, 默认, 森林, 晚霞 and 夜空, which the
 * assertions tie to version names 20000, 20001, 20002 and 20003. Lists are read by building each
 * adapter row and keeping only rows that have a theme_name view, so rows, names, row and button
 * all share one filtered order. The user's themes on the server are checked through mine. Two
 * further tests check that a broken archive is not kept and that theme screens destroyed by the
 * system unregister their broadcast receivers.
 */
package com.android.opo.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.opo.upload.UploadHeaderRH;
import com.android.opo.util.FileMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.android.opo.setting.MyDetailsActivityTest.tap;
import static com.android.opo.setting.MyDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChoiceThemeActivityTest extends AppTest {

    /** The theme store, opened from the profile tab of the signed-in user's home screen. */
    private static ChoiceThemeActivity store(HomeActivity home) {
        // The profile tab has to be selected first so that the theme row can be clicked. The
        // method returns only once four named rows are listed, so callers can rely on the whole
        // first page.
        home.findViewById(R.id.self_menu).performClick();
        ChoiceThemeActivity act = tap(home, R.id.selfview_theme, ChoiceThemeActivity.class);
        until(() -> names(act.findViewById(R.id.list_view)).size() == 4);
        return act;
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // Builds a new view for every adapter position instead of reading on-screen children, so
        // rows scrolled out of view count too. Views without theme_name are left out, so an index
        // here is not an adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.theme_name) != null) rows.add(row);
        }
        return rows;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.theme_name)).getText().toString());
        return names;
    }

    private static View row(ListView list, String name) {
        // Looks a row up by its shown name. If the name is absent, indexOf gives -1 and get throws
        // IndexOutOfBoundsException, which fails the test.
        return rows(list).get(names(list).indexOf(name));
    }

    private static String button(ListView list, String name, int id) {
        return ((TextView) row(list, name).findViewById(id)).getText().toString();
    }

    /** My themes on the server: versionName -> in use. */
    private static List<String> mine(BaseActivity act, boolean used) {
        List<String> v = new ArrayList<>();
        // Asks MyDetailsRH for the user's themes with the stored token and empty arguments. With
        // used true, only themes marked in use are kept; otherwise every version name is returned,
        // in the order the server gives.
        for (Theme t : send(new MyDetailsRH(act, UserMgr.get().uInfo.token, "", "", null)).themes) {
            if (!used || t.isUsed) v.add(t.versionName);
        }
        return v;
    }

    @Test
    public void browseThePagedStoreAndOpenAThemeWithItsPreviews() {
        signIn();
        ChoiceThemeActivity act = store(start(HomeActivity.class));
        ListView list = act.findViewById(R.id.list_view);
        assertEquals(List.of("默认", "森林", "晚霞", "夜空"), names(list));
        row(list, "森林").performClick();
        ThemeDetailsActivity details = follow(ThemeDetailsActivity.class);
        LinearLayout previews = details.findViewById(R.id.list_view);
        // The previews load after the page opens; three is what the server offers for 森林.
        until(() -> previews.getChildCount() == 3);
        assertEquals(act.getString(R.string.download), text(details, R.id.theme_download));
    }

    @Test
    public void downloadShowsProgressUnzipsRecordsAndTellsTheStore() {
        signIn();
        ChoiceThemeActivity act = store(start(HomeActivity.class));
        ListView list = act.findViewById(R.id.list_view);
        row(list, "森林").performClick();
        ThemeDetailsActivity details = follow(ThemeDetailsActivity.class);
        details.findViewById(R.id.theme_download).performClick();
        // The download has finished when the button switches from download to the use label.
        until(() -> act.getString(R.string.theme_use).equals(text(details, R.id.theme_download)));
        assertEquals(100, ((ProgressBar) details.findViewById(R.id.theme_progress)).getProgress());
        // The unpacked config file for 20001, which is 森林, shows the download was unzipped and
        // kept on disk.
        assertTrue(new java.io.File(FileMgr.getThemeConfFile(act, "20001")).exists());
        // The store's row changes as well, which shows the detail screen passed the news back to
        // the store.
        assertEquals(act.getString(R.string.theme_use), button(list, "森林", R.id.theme_btn));
        // The server may record the download after the screen updates, so the test waits for 20001
        // to show in the user's themes.
        until(() -> mine(act, false).contains("20001"));
    }

    @Test
    public void useADownloadedThemeOnTheLifeAlbumReopensItInTheNewTheme() {
        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ChoiceThemeActivity act = store(home.get());
        ListView list = act.findViewById(R.id.list_view);
        // The first tap on 晚霞's button downloads it. Once the button reads the use label, a second
        // tap starts choosing an album for the theme.
        row(list, "晚霞").findViewById(R.id.theme_btn).performClick();
        until(() -> act.getString(R.string.theme_use).equals(button(list, "晚霞", R.id.theme_btn)));
        row(list, "晚霞").findViewById(R.id.theme_btn).performClick();
        ThemeSimpleAlbumListActivity pick = follow(ThemeSimpleAlbumListActivity.class);
        ListView albums = ((PullToRefreshListView) pick.findViewById(R.id.pull_list_view)).getRefreshableView();
        // Two albums are listed, and the row at position 1 is the one given the theme.
        until(() -> albums.getAdapter().getCount() == 2);
        albums.getAdapter().getView(1, null, albums).performClick();
        // Picking the album sends an intent with action act.album.settheme to the home screen.
        // Passing it to the same home controller through newIntent is what opens the life album.
        Intent next = nextStarted();
        assertEquals("act.album.settheme", next.getAction());
        home.newIntent(next);
        LifeAlbumActivity life = follow(LifeAlbumActivity.class);
        assertEquals("20002", ((Album) life.getIntent().getSerializableExtra("album")).themeId);
        // After use, the server lists exactly one theme in use, 20002.
        assertEquals(List.of("20002"), mine(act, true));
        until(() -> ShadowLog.getLogsForTag("ActionStat").stream().anyMatch(l -> l.msg.contains("20002")));
    }

    @Test
    public void myThemesPageMarkDownloadAndDeleteButTheDefaultStays() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        // Sends DeleteThemeRH for the three non-default versions before My Themes is opened, so
        // the list is built from that state.
        for (String v : new String[] {"20001", "20002", "20003"}) send(new DeleteThemeRH(home, v, false));
        MyThemeActivity my = tap(store(home), R.id.theme_parent, MyThemeActivity.class);
        PullToRefreshListView pull = my.findViewById(R.id.my_theme_list);
        ListView list = pull.getRefreshableView();
        until(() -> names(list).size() >= 3);
        // a refused page can be asked for again
        int firstPage = names(list).size();
        // The next-page load started by onLastItemVisible is run through refused. The row count
        // must stay the same, and calling it again must still fetch the missing row to reach four.
        refused(my::onLastItemVisible);
        assertEquals(firstPage, names(list).size());
        my.onLastItemVisible();
        until(() -> names(list).size() == 4);
        // My Themes orders rows differently from the store: 默认 first, then 夜空, 晚霞 and 森林.
        assertEquals(List.of("默认", "夜空", "晚霞", "森林"), names(list));
        assertEquals(my.getString(R.string.theme_used), button(list, "默认", R.id.theme_check_box));
        // 默认 is in use and shows the used label. 夜空 is not on disk and shows download.
        assertEquals(my.getString(R.string.download), button(list, "夜空", R.id.theme_check_box));

        // On a row that is not downloaded, the check box downloads 20003; the button then turns to
        // the use label.
        row(list, "夜空").findViewById(R.id.theme_check_box).performClick();
        until(() -> my.getString(R.string.theme_use).equals(button(list, "夜空", R.id.theme_check_box)));
        assertTrue(FileMgr.isThemeExist(my, "20003"));
        // the download's broadcast reloads the list: wait for it, as a user would, before editing
        until(() -> !pull.isRefreshing());

        // The title's right text switches to editing, where the default row shows the
        // theme_default label.
        my.findViewById(R.id.title_right_txt).performClick();
        assertEquals(my.getString(R.string.theme_default), button(list, "默认", R.id.theme_check_box));
        row(list, "默认").findViewById(R.id.theme_check_box).performClick();
        // Tapping 默认 while editing leaves it in place. Tapping 夜空 removes it from the list, from
        // disk and from the server, leaving 20000, 20002 and 20001.
        row(list, "夜空").findViewById(R.id.theme_check_box).performClick();
        until(() -> !names(list).contains("夜空"));
        assertFalse(FileMgr.isThemeExist(my, "20003"));
        assertEquals(List.of("20000", "20002", "20001"), mine(my, false));
        // The server itself refuses to remove 20000 and answers with the failure reason 默认主题不能移除.
        assertEquals("默认主题不能移除", send(new DeleteThemeRH(my, "20000", true)).failReason);
    }

    @Test
    public void aDownloadThatCannotBeUnpackedIsNotKept() throws Exception {
        signIn();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // the theme's archive, cut off halfway
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // One entry of 20000 random bytes is written with the fixed seed 1. The archive is the
        // same on every run and does not shrink much when compressed.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("20001/config.json"));
            byte[] data = new byte[20000];
            new Random(1).nextBytes(data);
            z.write(data);
        }
        UploadHeaderRH slot = send(new UploadHeaderRH(host));
        boolean[] stored = {false};
        // Uploads only the first half of the archive; a zip of about 20,100 bytes is cut to about
        // 10,050, so its end is missing and unpacking it must fail.
        GlobalXUtil.get().getUploadMgr().put(Arrays.copyOf(zip.toByteArray(), zip.size() / 2), slot.uploadKey,
                slot.uploadToken, (key, info, res) -> stored[0] = true, null);
        // Waits for the upload callback before pointing a theme at the uploaded file.
        until(() -> stored[0]);
        // The theme and album are built by hand. The theme points at the broken upload, and the
        // album has an empty themeId.
        Theme forest = new Theme();
        forest.versionName = "20001";
        forest.url = slot.downURL;
        Album album = new Album();
        album.themeId = "";
        ThemeDetailsActivity details = start(ThemeDetailsActivity.class,
                new Intent(host, ThemeDetailsActivity.class).putExtra("theme", forest).putExtra("album", album));
        details.findViewById(R.id.theme_download).performClick();
        until(() -> details.getString(R.string.download_error).equals(lastToast()));
        // After the error toast, the button is back to download, so a retry is possible.
        assertEquals(details.getString(R.string.download), text(details, R.id.theme_download));
        // Waits a second so that a late report to the server would have arrived, then checks 20001
        // was never added to the user's themes.
        run(1000);
        assertFalse(mine(details, false).contains("20001"));
    }

    /** The screen that the app opens next, closed by the system (a rotation, a low-memory kill) and not by back. */
    private static <T extends Activity> void openedThenDestroyed(Class<T> cls) {
        // Takes the intent the app last started and checks its target. It then builds that
        // activity from parcelled(next) and destroys it without finishing, as the system would.
        Intent next = nextStarted();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(cls, parcelled(next)).setup().destroy();
    }

    @Test
    public void themeScreensClosedByTheSystemLetGoOfTheirReceivers() {
        signIn();
        ChoiceThemeActivity store = store(start(HomeActivity.class));
        store.findViewById(R.id.theme_parent).performClick();
        openedThenDestroyed(MyThemeActivity.class);
        row(store.findViewById(R.id.list_view), "森林").performClick();
        openedThenDestroyed(ThemeDetailsActivity.class);
        // No receiver still registered with the application may belong to either screen.
        // startsWith also catches inner and anonymous classes, whose names begin with the outer
        // class name and a dollar sign.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            String receiver = w.getBroadcastReceiver().getClass().getName();
            assertFalse(receiver, receiver.startsWith(MyThemeActivity.class.getName()) || receiver.startsWith(ThemeDetailsActivity.class.getName()));
        }
    }
}
