/*
 * Drives the photo comment screen end to end, reusing the album and viewer helpers statically
 * imported from GalleryActivityTest: a user signs in, seeds one photo, opens it in the viewer and
 * then opens its comment list. The first test has a second account post 21 comments, so the list
 * needs a second page fetch, and then writes, replies and deletes. The second test checks that
 * blank text never reaches the list.
 */
package com.android.opo.gallery;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.login.BaseUInfoEditRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.android.opo.gallery.GalleryActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The comments of a photo, opened from the viewer. */
public class AlreadyCommentActivityTest extends AppTest {

    /** Opens the comments of the only photo of the signed-in user's life album. */
    private static AlreadyCommentActivity openComments(GalleryActivity g) {
        click(g.getWindow().getDecorView(), R.id.photo_comment_parent);
        AlreadyCommentActivity c = follow(AlreadyCommentActivity.class);
        // The wait ends once the list is either shown as empty or holds a row, so this helper
        // returns both when comments exist and when there are none.
        until(() -> c.findViewById(R.id.empty_lst_tips).getVisibility() != android.view.View.GONE || c.adapter.getCount() > 0);
        return c;
    }

    private static void write(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.comment_edit)).setText(text);
        // Sending acts on the latest dialog, so a compose dialog must already be open, from the
        // bottom bar or from a row tap.
        d.findViewById(R.id.sendTv).performClick();
    }

    private static Comment row(AlreadyCommentActivity c, int pos) {
        // Reads the activity's private list by reflection; the asserts below rely on the newest
        // comment sitting at index 0.
        return ((java.util.List<Comment>) field(c, AlreadyCommentActivity.class, "lstComments")).get(pos);
    }

    private static void tapRow(AlreadyCommentActivity c, int pos) {
        c.adapter.getView(pos, null, (ListView) field(c, AlreadyCommentActivity.class, "listView")).performClick();
        run(100);
    }

    @Test
    public void pageCommentReplyAndDelete() {
        // Two sign-ins make two accounts; the later one stays the viewer, and the earlier one is
        // switched in only to write comments.
        UInfo other = signIn();
        UInfo me = signIn();
        seed(null, 1);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        String docId = docs(a).get(0).docId;
        send(new BaseUInfoEditRH(host(), other.token, "小红", 0, 0, true));
        UserMgr.get().login(other);
        // With 21 comments and a first page of 20 rows, exactly one row is left for the second
        // page.
        for (int i = 0; i < 21; i++) send(new DoCommentRH(host(), docId, 1, "第" + i + "条"));
        UserMgr.get().login(me);

        GalleryActivity g = tapPhoto(a, 0);
        assertEquals("21", text(g, R.id.photo_comment_count));
        AlreadyCommentActivity c = openComments(g);
        assertEquals(20, c.adapter.getCount());
        // a refused page can be asked for again
        refused(c::onLastItemVisible);
        assertEquals(20, c.adapter.getCount());
        // The same page is asked for again after the refused call, and it brings the count from 20
        // to 21.
        c.onLastItemVisible();
        until(() -> c.adapter.getCount() == 21);

        click(c.getWindow().getDecorView(), R.id.bottom_bar);
        write("真好看");
        until(() -> "真好看".equals(row(c, 0).content));
        assertEquals(me.userId, row(c, 0).uid);

        // Tapping the other account's comment opens a reply to it, so the new top row has cmtType
        // 1 and carries that account's name as toUname.
        tapRow(c, 1);
        write("谢谢");
        until(() -> row(c, 0).cmtType == 1);
        assertEquals("小红", row(c, 0).toUname);

        // Row 0 is now the user's own reply; tapping it offers deletion, and after confirming, the
        // earlier top-level comment is first again.
        tapRow(c, 0);
        confirm();
        until(() -> "真好看".equals(row(c, 0).content));

        c.onClickBack();
        deliver(g, c);
        // The 21 seeded comments plus one comment and one reply, minus the deleted reply, give 22
        // once the result is handed back to the viewer.
        until(() -> "22".equals(text(g, R.id.photo_comment_count)));
    }

    @Test
    public void emptyCommentIsRefused() {
        signIn();
        seed(null, 1);
        AlreadyCommentActivity c = openComments(tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0));
        click(c.getWindow().getDecorView(), R.id.bottom_bar);
        // Whitespace-only text is refused: a toast appears, the dialog stays open, and the list
        // stays empty even after 500 ms.
        write("   ");
        assertEquals(c.getString(R.string.comment_context_type), lastToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run(500);
        assertEquals(0, c.adapter.getCount());
    }
}
