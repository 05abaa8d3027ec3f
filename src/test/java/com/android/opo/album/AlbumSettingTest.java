/*
 * Drives album management through the screens themselves. Each test opens an album from home,
 * presses its settings button, follows each screen it starts, edits and saves. It then returns
 * results with back, which round-trips the result intent through a Parcel. Server state is checked
 * with direct requests such as LifeAlbumSettingRH, GroupAlbumSettingRH and AlbumDetailCoverRH.
 * Tests with several users switch sessions through UserMgr.login, and newMember always leaves the
 * admin signed in. The class runs in Robolectric's native graphics mode.
 */
package com.android.opo.album;

import android.app.Activity;
import android.app.Dialog;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.Device;
import com.android.opo.R;
import com.android.opo.album.group.AlbumMemberDetailActivity;
import com.android.opo.album.group.GenInvitedCodeRH;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumCoverSettingActivity;
import com.android.opo.album.group.GroupAlbumCutPhotoActivity;
import com.android.opo.album.group.GroupAlbumDescSettingActivity;
import com.android.opo.album.group.GroupAlbumInvCodeActivity;
import com.android.opo.album.group.GroupAlbumListActivity;
import com.android.opo.album.group.GroupAlbumNoticeActivity;
import com.android.opo.album.group.GroupAlbumNoticeDialog;
import com.android.opo.album.group.GroupAlbumSettingActivity;
import com.android.opo.album.group.GroupAlbumSettingRH;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.album.life.LifeAlbumAuthSettingActivity;
import com.android.opo.album.life.LifeAlbumDescActivity;
import com.android.opo.album.life.LifeAlbumNameSettingActivity;
import com.android.opo.album.life.LifeAlbumSettingActivity;
import com.android.opo.album.life.LifeAlbumSettingRH;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.home.HomeActivity;
import com.android.opo.home.JoinAlbumRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.ui.widget.lst.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Managing an album from its screen: settings, cover, notice, members and invitations. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSettingTest extends AppTest {

    private static ListView homeList(HomeActivity home) {
        // The first child of home_parent is the pull-to-refresh wrapper, and its refreshable view
        // is the album ListView.
        ViewGroup tab = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_parent)).getChildAt(0);
        return ((PullToRefreshBase<ListView>) tab).getRefreshableView();
    }

    /** Opens home and taps album row i once the list has n rows. */
    private static <T extends AlbumActivity> T openAlbum(HomeActivity home, int i, int n, Class<T> cls) {
        ListView list = homeList(home);
        // This waits for exactly n rows, so callers state how many albums exist: 1 with only the
        // life album, 2 with one group album.
        until(() -> list.getAdapter().getCount() == n);
        list.getAdapter().getView(i, null, list).performClick();
        return follow(cls);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity act, int id) {
        // The lookup goes through the decor view, which holds the activity's whole view tree, so
        // ids anywhere in the window resolve.
        return text(act.getWindow().getDecorView(), id);
    }

    /** The content text of a settings entry. */
    private static String entry(Activity act, int id) {
        // A settings entry is a row containing a content text view, and that text is read inside
        // the row's own subtree.
        return text(act.findViewById(id), R.id.content);
    }

    /** The finished screen's result reaches its caller, parcelled as Android hands it back. */
    private static void back(Activity finished, Activity caller) {
        // Screens that finished on save already hold their result, so back is pressed only on
        // screens still open.
        if (!finished.isFinishing()) ((BaseActivity) finished).onClickBack();
        android.content.Intent result = shadowOf(finished).getResultIntent();
        if (result != null) {
            // The result is written to a Parcel and read back from position 0. The caller then
            // gets a rebuilt Intent rather than the instance the finished screen holds, with its
            // extras restored from parcelled form. A null result is passed on unchanged.
            Parcel p = Parcel.obtain();
            result.writeToParcel(p, 0);
            p.setDataPosition(0);
            result = android.content.Intent.CREATOR.createFromParcel(p);
            p.recycle();
        }
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), result);
        run(0);
    }

    /** Taps the right button of the confirm dialog on screen. */
    private static void confirm() {
        // run(0) first lets the dialog opened by the preceding click appear before it is looked
        // up.
        run(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();
    }

    /** The notice pop-ups shown so far. */
    private static List<Dialog> notices() {
        List<Dialog> l = new ArrayList<Dialog>();
        // This collects every notice pop-up shown so far in the test, including ones since
        // dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof GroupAlbumNoticeDialog) l.add(d);
        }
        return l;
    }

    private static BaseActivity act() {
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** A new group album of the signed-in user; returns its id. */
    private static String newAlbum(String name) {
        send(new CreateAlbumRH(act(), name, "", 1));
        // Index 1 of the home list is the new album, next to the life album at index 0.
        return send(new HomeAlbumRH(act(), 0, 100, 100, 2)).lstAlbum.get(1).id;
    }

    /** A second user joins the album with its invitation code; the admin is signed in again. */
    private static UInfo newMember(UInfo admin, String albumId) {
        // The code is generated while the admin is signed in.
        String code = send(new GenInvitedCodeRH(act(), albumId, 0)).code;
        // signIn switches the session to a new user, who joins with the code. The assertion checks
        // that the join lands in this album.
        UInfo member = signIn();
        assertEquals(albumId, send(new JoinAlbumRH(act(), code)).albumId);
        // The admin is signed in again, so callers continue as the admin.
        UserMgr.get().login(admin);
        return member;
    }

    @Test
    public void renameAndDescribeTheLifeAlbum() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity album = openAlbum(home, 0, 1, LifeAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        LifeAlbumSettingActivity setting = follow(LifeAlbumSettingActivity.class);
        setting.findViewById(R.id.album_name_parent).performClick();
        LifeAlbumNameSettingActivity name = follow(LifeAlbumNameSettingActivity.class);
        EditText edit = name.findViewById(R.id.edit_text);
        View save = name.findViewById(R.id.title_right_txt);

        // With an empty name, save is disabled. performClick runs its listener anyway, so the
        // screen's own empty-name check shows the toast and keeps the screen open.
        edit.setText("");
        assertFalse(save.isEnabled());
        save.performClick();
        assertEquals(name.getString(R.string.empty_album_name), lastToast());
        assertFalse(name.isFinishing());

        edit.setText("我的日子");
        save.performClick();
        // A valid name makes the screen finish once saving completes, and back carries the new
        // name to the settings screen.
        until(name::isFinishing);
        back(name, setting);
        assertEquals("我的日子", entry(setting, R.id.album_name_parent));

        setting.findViewById(R.id.desc_parent).performClick();
        LifeAlbumDescActivity desc = follow(LifeAlbumDescActivity.class);
        ((EditText) desc.findViewById(R.id.edit_text)).setText("每天一张");
        desc.findViewById(R.id.title_right_txt).performClick();
        until(desc::isFinishing);
        back(desc, setting);
        // Returning through settings and the album screen updates the album's title. The server
        // request confirms both name and desc were stored.
        back(setting, album);
        assertEquals("我的日子", text(album, R.id.title_center_txt));
        LifeAlbumSettingRH rh = send(new LifeAlbumSettingRH(album));
        assertEquals("我的日子", rh.setting.name);
        assertEquals("每天一张", rh.setting.desc);
        back(album, home);
        // Back on home, row 0 shows the new name.
        assertEquals("我的日子", ((Album) homeList(home).getAdapter().getItem(0)).name);
    }

    @Test
    public void setTheLifeAlbumPrivate() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        LifeAlbumActivity album = openAlbum(home, 0, 1, LifeAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        LifeAlbumSettingActivity setting = follow(LifeAlbumSettingActivity.class);
        // The settings screen loads its values asynchronously. Waiting for open_all ensures the
        // auth entry is filled before it is tapped.
        until(() -> setting.getString(R.string.open_all).equals(entry(setting, R.id.album_auth_parent)));
        setting.findViewById(R.id.album_auth_parent).performClick();
        LifeAlbumAuthSettingActivity auth = follow(LifeAlbumAuthSettingActivity.class);
        // Choosing the secrecy row saves the setting and finishes the screen, with no separate
        // save button.
        auth.findViewById(R.id.permission_setting_secrecy_rl).performClick();
        until(auth::isFinishing);
        back(auth, setting);
        assertEquals(setting.getString(R.string.privary), entry(setting, R.id.album_auth_parent));
        // The server now reports the album as not public, with isPublic equal to 0.
        assertEquals(0, send(new LifeAlbumSettingRH(setting)).setting.isPublic);
    }

    @Test
    public void adminRenamesAndStopsUploadsMemberLeaves() {
        UInfo admin = signIn();
        String id = newAlbum("旅行");
        UInfo member = newMember(admin, id);
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity album = openAlbum(home, 1, 2, GroupAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity setting = follow(GroupAlbumSettingActivity.class);
        // The member count reads 2, the admin and the joined member. Waiting for it also confirms
        // the settings have loaded.
        until(() -> "2".equals(entry(setting, R.id.member_parent)));

        setting.findViewById(R.id.album_name_parent).performClick();
        GroupAlbumDescSettingActivity info = follow(GroupAlbumDescSettingActivity.class);
        ((EditText) info.findViewById(R.id.album_name)).setText("");
        info.findViewById(R.id.title_right_txt).performClick();
        assertEquals(info.getString(R.string.empty_album_name), lastToast());
        // the description stays empty, as the creator left it
        ((EditText) info.findViewById(R.id.album_name)).setText("海边旅行");
        info.findViewById(R.id.title_right_txt).performClick();
        until(info::isFinishing);
        back(info, setting);

        setting.findViewById(R.id.allow_upload_parent).performClick();
        // Each poll asks the server again, so the wait ends only once the toggle has been stored.
        until(() -> send(new GroupAlbumSettingRH(setting, id)).setting.upload == 0);
        // the admin leaves only after handing over the album
        setting.findViewById(R.id.exit_parent).performClick();
        // This closes the member list that opens from the exit entry without picking anyone.
        follow(GroupAlbumListActivity.class).finish();

        back(setting, album);
        assertEquals("海边旅行", text(album, R.id.title_center_txt));
        back(album, home);
        assertEquals("海边旅行", ((Album) homeList(home).getAdapter().getItem(1)).name);

        // Switching to the member shows the same album without the admin-only upload switch. The
        // member's exit, once confirmed, returns to home.
        UserMgr.get().login(member);
        HomeActivity memberHome = start(HomeActivity.class);
        GroupAlbumActivity memberAlbum = openAlbum(memberHome, 1, 2, GroupAlbumActivity.class);
        memberAlbum.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity memberSetting = follow(GroupAlbumSettingActivity.class);
        assertFalse(memberSetting.findViewById(R.id.allow_upload_parent).isShown());
        memberSetting.findViewById(R.id.exit_parent).performClick();
        confirm();
        follow(HomeActivity.class);
        // Once the member has left, the home list holds only the life album.
        until(() -> homeList(memberHome).getAdapter().getCount() == 1);
    }

    @Test
    public void changeTheGroupCoverToALocalPicture() throws Exception {
        // One picture is seeded in the device's DCIM/Camera folder so the local selector has an
        // entry to pick.
        Device.mountMediaStore();
        Device.picture("DCIM/Camera", 1, 300, 200);

        signIn();
        String id = newAlbum("封面");
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity album = openAlbum(home, 1, 2, GroupAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity setting = follow(GroupAlbumSettingActivity.class);
        setting.findViewById(R.id.cover_parent).performClick();
        GroupAlbumCoverSettingActivity cover = follow(GroupAlbumCoverSettingActivity.class);
        cover.findViewById(R.id.right_ic_1).performClick();
        run(0);
        // right_ic_1 opens a menu dialog, and its third child starts the local picture selector.
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.more_menu_dialog_ll);
        menu.getChildAt(2).performClick();
        LocalPictureSelectorActivity selector = follow(LocalPictureSelectorActivity.class);
        ListView grid = selector.findViewById(R.id.local_list_view);
        // The selector's list fills asynchronously, so rows must exist before the first picture is
        // tapped.
        until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.item_pic_1).performClick();
        // The selection goes back to the cover screen, which then starts the crop screen.
        back(selector, cover);
        GroupAlbumCutPhotoActivity cut = follow(GroupAlbumCutPhotoActivity.class);
        cut.findViewById(R.id.ensure_btn).performClick();
        until(cut::isFinishing);
        // The crop screen's result carries the fileId of the uploaded cover. It must match the
        // server's cover detail and, after three backs, the cover on home row 1.
        String fileId = shadowOf(cut).getResultIntent().getStringExtra("fileId");
        back(cut, cover);
        assertEquals(cover.getString(R.string.set_cover_success), lastToast());
        assertEquals(fileId, send(new AlbumDetailCoverRH(cover, id, 300, 0)).coverDetail.fileId);
        back(cover, setting);
        back(setting, album);
        back(album, home);
        assertEquals(fileId, ((Album) homeList(home).getAdapter().getItem(1)).cover.fileId);
    }

    @Test
    public void adminWritesTheNoticeMembersSeeItPopOnce() {
        UInfo admin = signIn();
        String id = newAlbum("公告");
        UInfo member = newMember(admin, id);
        UserMgr.get().login(member);
        HomeActivity memberHome = start(HomeActivity.class);
        // The member's home is started and loaded before the notice exists. It is reused later
        // once the member signs in again.
        until(() -> homeList(memberHome).getAdapter().getCount() == 2);

        UserMgr.get().login(admin);
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity album = openAlbum(home, 1, 2, GroupAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity setting = follow(GroupAlbumSettingActivity.class);
        setting.findViewById(R.id.notice_parent).performClick();
        GroupAlbumNoticeActivity notice = follow(GroupAlbumNoticeActivity.class);
        // No notice exists yet, so the existing-notice section is hidden.
        until(() -> !notice.findViewById(R.id.has_notice_parent).isShown());
        notice.findViewById(R.id.edit_notice_btn).performClick();
        // The edit button opens a second instance of the same notice screen, this one in edit
        // mode.
        GroupAlbumNoticeActivity edit = follow(GroupAlbumNoticeActivity.class);
        ((EditText) edit.findViewById(R.id.notice_edit)).setText("周六集合");
        edit.findViewById(R.id.title_right_txt).performClick();
        until(edit::isFinishing);
        back(edit, notice);
        // Saving carries the new text back to the viewing screen and then to the settings entry.
        assertEquals("周六集合", text(notice, R.id.notice_content));
        back(notice, setting);
        assertEquals("周六集合", entry(setting, R.id.notice_parent));

        UserMgr.get().login(member);
        GroupAlbumActivity seen = openAlbum(memberHome, 1, 2, GroupAlbumActivity.class);
        // The member's first opening pops the notice once, showing the admin's text.
        until(() -> notices().size() == 1);
        assertEquals("周六集合", text(notices().get(0).getWindow().getDecorView(), R.id.notice_content));
        back(seen, memberHome);
        GroupAlbumActivity again = openAlbum(memberHome, 1, 2, GroupAlbumActivity.class);
        // The wait gives any delayed pop-up time to appear. The second opening must show none,
        // though the album still carries the notice.
        run(2000);
        assertEquals(1, notices().size());
        assertEquals("周六集合", ((GroupAlbum) again.album).notice);
    }

    @Test
    public void seeTheMembersOpenOneAndExpelHim() {
        UInfo admin = signIn();
        String id = newAlbum("成员");
        newMember(admin, id);
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity album = openAlbum(home, 1, 2, GroupAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity setting = follow(GroupAlbumSettingActivity.class);
        setting.findViewById(R.id.member_parent).performClick();
        GroupAlbumListActivity members = follow(GroupAlbumListActivity.class);
        ListView list = members.findViewById(R.id.list_view);
        // With two people the list has three rows. Row 2 is the joined member, whom the detail
        // screen then names.
        until(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(2, null, list);
        row.performClick();
        AlbumMemberDetailActivity detail = follow(AlbumMemberDetailActivity.class);
        assertEquals(text(row, R.id.title), text(detail, R.id.member_name));
        // The bottom button asks for confirmation. Confirming expels the member, finishes the
        // detail screen, and leaves the list with one row fewer and a count of 1.
        detail.findViewById(R.id.bottom_btn).performClick();
        confirm();
        until(detail::isFinishing);
        back(detail, members);
        until(() -> list.getAdapter().getCount() == 2);
        back(members, setting);
        assertEquals("1", entry(setting, R.id.member_parent));
    }

    @Test
    public void inviteShowsTheCodeAndSharesTheLink() {
        signIn();
        String id = newAlbum("邀请");
        HomeActivity home = start(HomeActivity.class);
        GroupAlbumActivity album = openAlbum(home, 1, 2, GroupAlbumActivity.class);
        album.findViewById(R.id.album_setting_btn).performClick();
        GroupAlbumSettingActivity setting = follow(GroupAlbumSettingActivity.class);
        setting.findViewById(R.id.inv_code_parent).performClick();
        GroupAlbumInvCodeActivity inv = follow(GroupAlbumInvCodeActivity.class);
        // The code is fetched asynchronously, so its text view starts out empty.
        until(() -> !text(inv, R.id.invitation_code_txt).isEmpty());
        String code = text(inv, R.id.invitation_code_txt);
        for (int btn : new int[]{R.id.wechat_share_btn, R.id.qq_share_btn}) {
            // Toasts are cleared before each share, so the success toast must come from that
            // button's own click.
            ShadowToast.reset();
            inv.findViewById(btn).performClick();
            until(() -> inv.getString(R.string.share_success).equals(lastToast()));
        }
        // A further user joins with the code shown on screen and lands in this album.
        signIn();
        assertEquals(id, send(new JoinAlbumRH(act(), code)).albumId);
    }
}
