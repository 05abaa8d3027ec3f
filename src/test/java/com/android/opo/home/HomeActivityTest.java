package com.android.opo.home;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumDescSettingActivity;
import com.android.opo.album.group.GroupAlbumInfoSetRH;
import com.android.opo.creator.AlbumCreateSucActivity;
import com.android.opo.creator.AlbumCreatorActivity;
import com.android.opo.creator.CreateAlbumNameSettingActivity;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.find.PublicGroupAlbumActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.setting.AboutUsActivity;
import com.android.opo.setting.MyDetailsActivity;
import com.android.opo.setting.PostUseThemeRH;
import com.android.opo.ui.widget.lst.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTest {

    private static ViewGroup tab(HomeActivity home, int i) {
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_parent)).getChildAt(i);
    }

    private static ListView list(HomeActivity home, int i) {
        return ((PullToRefreshBase<ListView>) tab(home, i)).getRefreshableView();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void newAlbums(String... names) {
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (String name : names) {
            send(new CreateAlbumRH(act, name, "", 1));
        }
    }

    /** Presses back on the screen and hands its result to the screen that opened it. */
    private static void back(BaseActivity from, Activity to) {
        from.onClickBack();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        run(0);
    }

    /** The user drags the list up and lets go. */
    private static void dragUp(ListView list) {
        list.layout(0, 0, 480, 800);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
        for (int y = 650; y >= 100; y -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 100, 0));
        run(3000);
    }

    @Test
    public void myAlbumsLoadPageAndReopenedAlbumUpdatesItsRow() {
        signIn();
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) names[i] = "相册" + i;
        newAlbums(names);
        HomeActivity home = start(HomeActivity.class);
        ListView list = list(home, 0);
        until(() -> list.getAdapter().getCount() == 21);
        assertEquals(1, ((Album) list.getAdapter().getItem(0)).type);
        View newest = row(list, 1);
        assertEquals("相册20", text(newest, R.id.text_name));
        assertEquals("0", text(newest, R.id.text_photo_count));
        assertEquals("1", text(newest, R.id.text_member_count));

        dragUp(list);
        until(() -> list.getAdapter().getCount() == 22);
        assertEquals("相册0", text(row(list, 21), R.id.text_name));

        // a second start shows the cached list before the server answers
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals(22, list(again, 0).getAdapter().getCount());

        row(list, 1).performClick();
        GroupAlbumActivity album = follow(GroupAlbumActivity.class);
        album.findViewById(R.id.desc_parent).performClick();
        GroupAlbumDescSettingActivity desc = follow(GroupAlbumDescSettingActivity.class);
        ((EditText) desc.findViewById(R.id.album_name)).setText("新名字");
        ((EditText) desc.findViewById(R.id.edit_text)).setText("简介");
        desc.findViewById(R.id.title_right_txt).performClick();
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
        GroupAlbum album = (GroupAlbum) list.getAdapter().getItem(1);
        send(new GroupAlbumInfoSetRH(home, album.id, "新名", "简介"));
        home.reloadAlbumList();
        until(() -> "新名".equals(text(row(list, 1), R.id.text_name)));

        newAlbums("又一个");
        home.sendBroadcast(new Intent("act.home.album.refresh"));
        until(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void themeBroadcastReopensTheAlbumWithItsNewTheme() {
        signIn();
        newAlbums("主题相册");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = list(c.get(), 0);
        until(() -> list.getAdapter().getCount() == 2);
        String id = ((Album) list.getAdapter().getItem(1)).id;
        send(new PostUseThemeRH(c.get(), id, "20001", 2));
        c.newIntent(new Intent("act.album.settheme").putExtra("albumId", id).putExtra("versionName", "20001"));
        GroupAlbumActivity album = follow(GroupAlbumActivity.class);
        Album opened = (Album) album.getIntent().getSerializableExtra("album");
        assertEquals(id, opened.id);
        assertEquals("20001", opened.themeId);
    }

    @Test
    public void findListsOthersPublicAlbumsAndOpensThemReadOnly() {
        signIn();
        newAlbums("公开相册");
        UserMgr.get().logout();
        signIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.find_menu).performClick();
        assertEquals(View.VISIBLE, tab(home, 2).getVisibility());
        ListView list = list(home, 2);
        until(() -> list.getAdapter().getCount() > 0);
        int i = 0;
        while (!"公开相册".equals(((Album) list.getAdapter().getItem(i)).name)) i++;
        assertEquals("1", text(row(list, i), R.id.text_member_count));
        row(list, i).performClick();
        PublicGroupAlbumActivity album = follow(PublicGroupAlbumActivity.class);
        assertEquals(View.GONE, album.findViewById(R.id.album_setting_btn).getVisibility());
    }

    @Test
    public void selfTabShowsMeAndOpensItsRows() {
        UInfo me = signIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.self_menu).performClick();
        ViewGroup self = tab(home, 3);
        assertEquals(View.VISIBLE, self.getVisibility());
        assertEquals(me.name, text(self, R.id.selfview_name));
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
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_3).performClick();
        AlbumCreatorActivity creator = follow(AlbumCreatorActivity.class);
        creator.findViewById(R.id.create_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_album_name), lastToast());

        creator.findViewById(R.id.album_name_parent).performClick();
        CreateAlbumNameSettingActivity name = follow(CreateAlbumNameSettingActivity.class);
        ((EditText) name.findViewById(R.id.edit_text)).setText("家人");
        name.findViewById(R.id.title_right_txt).performClick();
        back(name, creator);
        creator.findViewById(R.id.create_btn).performClick();
        until(() -> shadowOf(creator).getResultIntent() != null);
        back(creator, home);
        AlbumCreateSucActivity suc = follow(AlbumCreateSucActivity.class);
        ListView list = list(home, 0);
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("家人", ((Album) list.getAdapter().getItem(1)).name);

        suc.findViewById(R.id.invite_wx_friend).performClick();
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.share_success).equals(lastToast()));
        suc.findViewById(R.id.upload_pic_btn).performClick();
        back(suc, home);
        LocalPictureSelectorActivity picker = follow(LocalPictureSelectorActivity.class);
        assertFalse(picker.isFinishing());
    }
}
