/*
 * Tests the message tab on the home screen: the unread badge, paging, accepting an invitation,
 * swipe-to-delete and opening a system message's link. invitedBy prepares data by signing in as
 * another user, who creates albums and posts each invitation link with my mobile, and then logs me
 * back in. Each invitation then becomes a message for me beside the welcome message. Paging and
 * swipes use synthetic touch drags, and rows are read from the list's laid-out children as well as
 * from its adapter.
 */
package com.android.opo.message;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.group.GenInvitedCodeRH;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.login.WebActivity;
import com.android.opo.ui.widget.lst.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen's message tab: welcome (system) message and invitations by other users. */
public class MessageCtrlTest extends AppTest {

    /**
     * Exposes the id that CreateAlbumRH fills in, so an invitation code can be requested for the
     * new album.
     */
    private static class NewAlbumRH extends CreateAlbumRH {
        NewAlbumRH(BaseActivity act, String name) {
            super(act, name, "", 0);
        }

        String albumId() {
            return id;
        }
    }

    /**
     * Another user makes each group album, fetches its invitation link as the member list does,
     * and whoever gets the link names my mobile on its page; then I am signed in again.
     */
    private static void invitedBy(UInfo me, String... albums) throws Exception {
        signIn();
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (String name : albums) {
            NewAlbumRH album = send(new NewAlbumRH(act, name));
            GenInvitedCodeRH code = send(new GenInvitedCodeRH(act, album.albumId(), 0));
            // The invitation link is posted as a form carrying the key and my mobile, URL-encoded.
            // Each album needs a 200 reply before the next one is handled.
            HttpURLConnection c = (HttpURLConnection) new URL(code.link).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("key=" + code.code + "&mobile=" + URLEncoder.encode(me.mobile, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, c.getResponseCode());
        }
        // login(me) restores my session, so the invitations and the welcome message belong to me.
        UserMgr.get().login(me);
    }

    private static ListView openTab(HomeActivity home, int rows) {
        home.findViewById(R.id.msg_menu).performClick();
        ListView list = ((PullToRefreshBase<ListView>) home.findViewById(R.id.msg_list_view)).getRefreshableView();
        // Also waits for laid-out children, because callers read rows through getChildAt rather
        // than building them from the adapter.
        until(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View withText(View parent, String text) {
        ArrayList<View> found = new ArrayList<View>();
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view whose text matches, and throws IndexOutOfBoundsException when
        // none does.
        return found.get(0);
    }

    private static void flickToEnd(ListView list) {
        // At most 10 drags, each at x=100 from 10 px above the bottom to y=10.
        for (int n = 0; n < 10 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
            drag(list, 100, list.getHeight() - 10, 100, 10);
        }
    }

    private static void drag(View v, int x0, int y0, int x1, int y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + i * (x1 - x0) / 10, y0 + i * (y1 - y0) / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        run(1000);
    }

    @Test
    public void messagesShowUnreadCountUntilRead() throws Exception {
        UInfo me = signIn();
        invitedBy(me, "家人");
        HomeActivity home = start(HomeActivity.class);
        TextView badge = home.findViewById(R.id.msg_menu).findViewById(R.id.item_flag);
        until(() -> badge.getVisibility() == View.VISIBLE);
        // Two unread messages: the welcome message plus one invitation.
        assertEquals("2", badge.getText().toString());

        ListView list = openTab(home, 2);
        // The invitation is the top row, and the app-name welcome message is below it.
        View invite = list.getChildAt(0);
        assertEquals("邀请你加入相册“家人”", text(invite, R.id.item_content));
        assertEquals(View.VISIBLE, invite.findViewById(R.id.item_flag).getVisibility());
        assertEquals(home.getString(R.string.cn_app_name), text(list.getChildAt(1), R.id.item_name));
        assertEquals(View.GONE, badge.getVisibility());

        // Showing the tab marks the messages read on the server too, so the unread system count
        // comes back as 0.
        assertEquals(0, send(new UnreadComRh(home)).sysMsgs);
    }

    @Test
    public void listPagesAtItsEndAndStopsAtTimeEMinusOne() throws Exception {
        UInfo me = signIn();
        // Twenty-one invitations plus the welcome message make 22 messages, of which the first
        // page shows 20.
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) names[i] = "相册" + i;
        invitedBy(me, names);
        ListView list = openTab(start(HomeActivity.class), 20);
        // a refused page is asked for again at the next scroll to the end
        int firstPage = list.getAdapter().getCount();
        refused(() -> flickToEnd(list));
        assertEquals(firstPage, list.getAdapter().getCount());
        list.setSelection(0);
        run(100);
        flickToEnd(list);
        until(() -> list.getAdapter().getCount() == 22);
        // A further flick at the end must not add rows. The last row is the welcome message, which
        // was the first message sent.
        flickToEnd(list);
        run(1000);
        assertEquals(22, list.getAdapter().getCount());
        assertTrue(text(list.getChildAt(list.getChildCount() - 1), R.id.item_content).startsWith("欢迎"));
    }

    @Test
    public void acceptingAnInvitationJoinsTheAlbum() throws Exception {
        UInfo me = signIn();
        invitedBy(me, "家人");
        HomeActivity home = start(HomeActivity.class);
        ListView albums = ((PullToRefreshBase<ListView>) ((ViewGroup) home.findViewById(R.id.home_parent)).getChildAt(0)).getRefreshableView();
        // Before accepting, the album tab holds only its leading row.
        until(() -> albums.getAdapter().getCount() == 1);
        ListView list = openTab(home, 2);
        TextView agree = list.getChildAt(0).findViewById(R.id.item_btn);
        assertEquals(home.getString(R.string.agree), agree.getText().toString());
        agree.performClick();
        until(() -> home.getString(R.string.agreed).equals(text(list.getChildAt(0), R.id.item_btn)));
        // Once the server accepts, the button reads agreed and stays disabled, so it cannot be
        // accepted twice.
        assertFalse(list.getChildAt(0).findViewById(R.id.item_btn).isEnabled());

        home.findViewById(R.id.album_menu).performClick();
        // Back on the album tab, the joined album appears after the leading row.
        until(() -> albums.getAdapter().getCount() == 2);
        assertEquals("家人", ((Album) albums.getAdapter().getItem(1)).name);
    }

    @Test
    public void swipingAMessageDeletesIt() {
        signIn();
        HomeActivity home = start(HomeActivity.class);
        ListView list = openTab(home, 1);
        View row = list.getChildAt(0);
        // The drag runs across the vertical middle of the first row from right to left, which
        // uncovers the delete button.
        int y = row.getTop() + row.getHeight() / 2;
        drag(list, list.getWidth() - 20, y, 20, y);
        View delete = withText(row, home.getString(R.string.remove_btn));
        // The left edge of the delete button's container lying inside the row width shows it slid
        // into view.
        assertTrue(((View) delete.getParent()).getLeft() < row.getWidth());
        delete.performClick();
        until(() -> list.getAdapter().getCount() == 0);
        assertTrue(withText(home.findViewById(R.id.message_parent), home.getString(R.string.no_msg_tips)).isShown());
        // A direct MessageRH request also returns no messages, so the deletion reached the server.
        assertEquals(0, send(new MessageRH(home, 0, 20)).lstMsg.size());
    }

    @Test
    public void systemMessageOpensItsLink() {
        signIn();
        ListView list = openTab(start(HomeActivity.class), 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        WebActivity web = follow(WebActivity.class);
        assertEquals("http://web-server.example/opoweb/xieyi/index.html", web.getIntent().getStringExtra("url"));
    }
}
