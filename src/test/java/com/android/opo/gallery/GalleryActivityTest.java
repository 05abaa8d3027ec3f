/*
 * Exercises the photo viewer through real screens: helpers upload photos, open an album from the
 * home list, tap a photo, and wait until its details are loaded. The tests then drive the like,
 * share, save, cover, remove, edit, pin and report actions of the bottom bar. Private fields are
 * read by reflection through field. Requests and uploads finish asynchronously, so every step
 * waits with until or run from AppTest. The static helpers are also imported by the comment screen
 * test, and native graphics mode lets bitmaps really be drawn, encoded and decoded.
 */
package com.android.opo.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.Device;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumActivity;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.HomeAlbumRH;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.group.GroupAlbumDoc;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.creator.CreateAlbumRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.WebActivity;
import com.android.opo.selector.NetPictureSelectorActivity;
import com.android.opo.stubserver.StandInServer;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.opo.upload.UploadActivity;
import com.android.opo.upload.UploadPhotoRH;
import com.android.opo.upload.UploadSimpleAlbumListActivity;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo viewer, opened from an album screen, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest extends AppTest {

    static BaseActivity host() {
        // Each call builds and sets up a new activity that serves only as the context the request
        // helpers need.
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** Uploads n photos into the album (null: the life album) as the upload screen does. */
    public static void seed(String albumId, int n) {
        List<AlbumDoc> docs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            docs.add(new AlbumDoc());
            // Each photo is dated one day (86400 seconds) before now, in seconds.
            docs.get(i).picTime = (int) (System.currentTimeMillis() / 1000) - 86400;
        }
        // The request returns one token pair per photo; elements 0 and 1 of pair i are passed to
        // the upload manager for photo i.
        UploadPhotoRH rh = send(new UploadPhotoRH(host(), docs, albumId, "海边"));
        // A one-slot array lets the callback lambda count down; each completion callback
        // decrements it, whatever its outcome.
        final int[] left = {n};
        for (int i = 0; i < n; i++) {
            Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            // The red channel steps by 50 per photo, so the first image has red 0 and the second
            // has red 50, and the uploads differ.
            b.eraseColor(Color.rgb(50 * i, 120, 200));
            GlobalXUtil.get().getUploadMgr().put(OPOTools.Bitmap2Bytes(b, 90), rh.tokenArray.get(i)[0],
                    rh.tokenArray.get(i)[1], (key, info, res) -> left[0]--, null);
        }
        // Returns only after every upload callback has fired, so later requests see all n photos.
        until(() -> left[0] == 0);
    }

    /** Opens the signed-in user's life album (type 1) or first group album (type 2) from the home list. */
    @SuppressWarnings("unchecked")
    static <T extends AlbumActivity> T openAlbum(Class<T> cls, int type) {
        Album album = null;
        for (Album a : send(new HomeAlbumRH(host(), 0, 100, 100, 0)).lstAlbum) {
            // The null check keeps the first album of the wanted type; if none matches, album
            // stays null and null is passed as the intent extra.
            if (a.type == type && album == null) album = a;
        }
        T act = start(cls, new Intent(host(), cls).putExtra("album", album));
        // Waits until the screen's list has photos, which is why the album must be seeded before
        // it is opened.
        until(() -> !docs(act).isEmpty());
        return act;
    }

    @SuppressWarnings("unchecked")
    static List<AlbumDoc> docs(AlbumActivity a) {
        return (List<AlbumDoc>) field(a, AlbumActivity.class, "lstAllAlbumDayDoc");
    }

    static Album album(AlbumActivity a) {
        return (Album) field(a, AlbumActivity.class, "album");
    }

    /**
     * The field is looked up on cls, not on o's runtime class, so an inherited private field is
     * found by naming its declaring class; a missing field surfaces as an unchecked
     * RuntimeException.
     */
    static Object field(Object o, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the photo at pos in the album's list; the viewer opens on it and its details load. */
    static GalleryActivity tapPhoto(AlbumActivity a, int pos) {
        a.onClickAlbumDayDoc(docs(a).get(pos).docId);
        GalleryActivity g = follow(GalleryActivity.class);
        // Details are kept per docId; waiting for the current photo's entry means the name, date,
        // count and like views are filled.
        until(() -> ((java.util.Map<?, ?>) field(g, GalleryActivity.class, "mapPhotoDetail")).containsKey(g.getCurrChild().docId));
        return g;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Each click is followed by 100 ms of run so posted work and any dialog it opens can
        // settle.
        run(100);
    }

    /** Taps row i of the menu that the button btn of the bottom bar opens. */
    static void menu(GalleryActivity g, int btn, int row) {
        click(g.getWindow().getDecorView(), btn);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.more_menu_dialog_ll);
        // Rows are read at even child indices, so row 1 is child 2 and row 2 is child 4.
        rows.getChildAt(row * 2).performClick();
        run(100);
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void deliver(Activity caller, Activity done) {
        Intent result = shadowOf(done).getResultIntent();
        // A missing result intent is handed over as null; otherwise it goes through parcelled
        // first.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), result == null ? null : parcelled(result));
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at point (5, 5), 50 ms apart, form a single tap, and the 500 ms run
        // lets the viewer react before the asserts.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        run(500);
    }

    @Test
    public void browseSwipesAndTogglesBars() {
        UInfo me = signIn();
        seed(null, 2);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        // Only the second photo is liked beforehand, so the first shows its like count as
        // INVISIBLE, and after swiping, the second shows 1.
        send(new DoLikeRH(host(), 1, docs(a).get(1).docId));
        GalleryActivity g = tapPhoto(a, 0);
        assertEquals(me.name, text(g, R.id.gallery_uname));
        int[] date = OPOTools.getDate(docs(a).get(0).time);
        // Index 1 of getDate is increased by one before being formatted as the month, alongside
        // the day at index 2.
        assertEquals(g.getString(R.string.format_m_d, date[1] + 1, date[2]), text(g, R.id.photo_date));
        assertEquals(View.INVISIBLE, g.findViewById(R.id.photo_like_count).getVisibility());

        ((com.android.opo.ui.widget.photo.HackyViewPager) g.findViewById(R.id.view_page)).setCurrentItem(1);
        until(() -> "1".equals(text(g, R.id.photo_like_count)));
        assertEquals(docs(a).get(1).docId, g.getCurrChild().docId);

        // The first tap hides both the top and bottom bars, and the second shows them again.
        tap(g.findViewById(R.id.photo_view));
        assertEquals(View.GONE, g.findViewById(R.id.top_content_parent).getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.bottom_content_parent).getVisibility());
        tap(g.findViewById(R.id.photo_view));
        assertEquals(View.VISIBLE, g.findViewById(R.id.top_content_parent).getVisibility());
    }

    @Test
    public void likeRaisesTheCountOnce() {
        signIn();
        seed(null, 1);
        GalleryActivity g = tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0);
        android.widget.ImageView icon = g.findViewById(R.id.photo_like_icon);
        assertEquals(R.drawable.ic_like_2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(g.getWindow().getDecorView(), R.id.photo_like_parent);
        // The icon and count change at once, before the server has stored the like; the until
        // below then waits for the stored value.
        assertEquals(R.drawable.ic_like_focus, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("1", text(g, R.id.photo_like_count));
        until(() -> send(new PhotoDetailsRH(host(), g.getCurrChild().docId, 1, "")).photoDetail.like == 1);

        // A second tap on an already liked photo only shows a toast, and the count stays at 1.
        click(g.getWindow().getDecorView(), R.id.photo_like_parent);
        assertEquals(g.getString(R.string.is_liked), lastToast());
        assertEquals("1", text(g, R.id.photo_like_count));
    }

    @Test
    public void shareToWechatAsWatermarkedImage() {
        signIn();
        seed(null, 1);
        GalleryActivity g = tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0);
        // Waits until the photo's progress view is gone before sharing.
        until(() -> g.findViewById(R.id.item_progress).getVisibility() == View.GONE);
        click(g.getWindow().getDecorView(), R.id.photo_share_parent);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.wechat_share_btn);
        until(() -> g.getString(R.string.share_success).equals(lastToast()));
        Bitmap shared = BitmapFactory.decodeFile(FileMgr.getWaterMarkPicFile(g));
        // The seeded bitmap is 120x90; for a width of 120, the shared image must be taller than
        // 90, so it holds more than the bare photo.
        assertTrue(shared.getHeight() > shared.getWidth() * 90 / 120);
    }

    @Test
    public void shareIntoAnotherAlbum() {
        signIn();
        // The extra album gives the upload screen a target other than the life album.
        send(new CreateAlbumRH(host(), "家人", "", 0));
        seed(null, 2);
        GalleryActivity g = tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0);
        click(g.getWindow().getDecorView(), R.id.photo_share_parent);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.other_share_btn);
        UploadActivity up = follow(UploadActivity.class);

        ListView grid = up.findViewById(R.id.grid_view);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_parent_2).performClick();
        NetPictureSelectorActivity sel = follow(NetPictureSelectorActivity.class);
        ListView net = ((PullToRefreshListView) sel.findViewById(R.id.net_list_view)).getRefreshableView();
        until(() -> net.getAdapter().getCount() > 0 && sel.findViewById(R.id.item_pic_parent_2) != null);
        // Picks the first picture on the selector and confirms with the count button; the
        // selector's result is then handed to the upload screen.
        net.getAdapter().getView(0, null, net).findViewById(R.id.item_pic_state_2).performClick();
        click(sel.getWindow().getDecorView(), R.id.sel_picture_count);
        deliver(up, sel);

        click(up.getWindow().getDecorView(), R.id.title_right_txt);
        UploadSimpleAlbumListActivity list = follow(UploadSimpleAlbumListActivity.class);
        ListView albums = ((PullToRefreshListView) list.findViewById(R.id.pull_list_view)).getRefreshableView();
        until(() -> albums.getAdapter().getCount() > 2);
        // Starts at row 1, so row 0 is skipped, and clicks any row whose name matches the album
        // created above.
        for (int i = 1; i < albums.getAdapter().getCount(); i++) {
            View row = albums.getAdapter().getView(i, null, albums);
            if ("家人".equals(((TextView) row.findViewById(R.id.upload_album_name)).getText().toString())) row.performClick();
        }
        confirm();
        until(list::isFinishing);
        GroupAlbumActivity target = openAlbum(GroupAlbumActivity.class, 2);
        // The group album is expected to hold two photos after the upload is confirmed.
        assertEquals(2, docs(target).size());
    }

    @Test
    public void playSlide() {
        signIn();
        seed(null, 1);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        // The photo is marked as a slide before the album is reopened, so the freshly loaded
        // details show the type flag.
        StandInServer.makeSlide(docs(a).get(0).docId);
        a.finish();
        GalleryActivity g = tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0);
        View flag = g.findViewById(R.id.photo_type);
        until(() -> flag.getVisibility() == View.VISIBLE);
        flag.performClick();
        WebActivity web = follow(WebActivity.class);
        // The web screen is opened with a url ending in the current photo's docId.
        assertTrue(web.getIntent().getStringExtra("url").endsWith("doc=" + g.getCurrChild().docId));
    }

    @Test
    @Config(shadows = Device.MediaScanner.class)
    public void saveToDevice() throws Exception {
        // The media store is mounted and the scanner is shadowed so that saving to the device can
        // complete.
        Device.mountMediaStore();
        signIn();
        seed(null, 1);
        GalleryActivity g = tapPhoto(openAlbum(LifeAlbumActivity.class, 1), 0);
        menu(g, R.id.photo_etc_parent, 0);
        // The saved file is named by the hashCode of the docId plus .jpg, inside the picture
        // download path.
        File saved = new File(FileMgr.getPictureDownPath(), g.getCurrChild().docId.hashCode() + ".jpg");
        until(() -> g.getString(R.string.download_success).equals(lastToast()));
        byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
        // A width of 120 matches the seeded bitmap.
        assertEquals(120, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void setCoverAndRemoveAfterConfirming() {
        signIn();
        seed(null, 2);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        GalleryActivity g = tapPhoto(a, 1);
        String docId = g.getCurrChild().docId;
        // Menu row 1 sets the cover; the album's cover must then share the photo's topPic fileId.
        menu(g, R.id.photo_etc_parent, 1);
        until(() -> g.getString(R.string.set_cover_success).equals(lastToast()));
        assertEquals(g.getCurrChild().topPic.fileId, album(a).cover.fileId);

        // Row 2 removes the photo only after the confirm dialog is accepted.
        menu(g, R.id.photo_etc_parent, 2);
        confirm();
        until(() -> g.getString(R.string.remove_success).equals(lastToast()));
        assertEquals(1, docs(a).size());
        assertNotEquals(docId, docs(a).get(0).docId);
        // After removal the album drops from 2 photos to 1, and the viewer moves off the removed
        // docId.
        assertNotEquals(docId, g.getCurrChild().docId);
    }

    @Test
    public void modifyDescription() {
        signIn();
        seed(null, 1);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        GalleryActivity g = tapPhoto(a, 0);
        // Row 1 of the edit menu opens the modify screen.
        menu(g, R.id.photo_edit_parent, 1);
        ModifyPhotoActivity m = follow(ModifyPhotoActivity.class);
        ((EditText) m.findViewById(R.id.title)).setText("日落");
        ((EditText) m.findViewById(R.id.photo_desc)).setText("晚霞很美");
        click(m.getWindow().getDecorView(), R.id.title_right_txt);
        until(m::isFinishing);
        deliver(g, m);
        run(100);
        // Once the result is delivered, the description is updated in both the viewer's current
        // doc and the album list; the title is checked only in the fresh details from the server.
        assertEquals("晚霞很美", g.getCurrChild().desc);
        assertEquals("晚霞很美", docs(a).get(0).desc);
        PhotoDetails d = send(new PhotoDetailsRH(host(), g.getCurrChild().docId, 1, "")).photoDetail;
        assertEquals("日落", d.title);
        assertEquals("晚霞很美", d.desc);
    }

    @Test
    public void pinAtMostFourThenUnpinAndReport() {
        signIn();
        send(new CreateAlbumRH(host(), "同学", "", 0));
        // Home list index 1 is taken as the newly created group album, and 5 photos are seeded
        // into it.
        seed(send(new HomeAlbumRH(host(), 0, 100, 100, 0)).lstAlbum.get(1).id, 5);
        GroupAlbumActivity a = openAlbum(GroupAlbumActivity.class, 2);
        for (int i = 1; i <= 4; i++) {
            final int n = i;
            // Each round reopens the viewer on position 4 and uses row 1; the pinned count rising
            // by one each round shows that a new photo is pinned every time.
            menu(tapPhoto(a, 4), R.id.photo_etc_parent, 1);
            until(() -> docs(a).size() == 5 && pinned(a) == n);
        }
        GalleryActivity g = tapPhoto(a, 4);
        menu(g, R.id.photo_etc_parent, 1);
        // A fifth pin is refused with a toast naming the limit of 4.
        assertEquals(g.getString(R.string.set_top_limit_tips, 4), lastToast());

        // Row 1 on position 0 unpins, bringing the count from 4 to 3; row 5 then sends a report.
        menu(tapPhoto(a, 0), R.id.photo_etc_parent, 1);
        until(() -> docs(a).size() == 5 && pinned(a) == 3);
        menu(tapPhoto(a, 0), R.id.photo_etc_parent, 5);
        until(() -> g.getString(R.string.report_success).equals(lastToast()));
    }

    private static int pinned(AlbumActivity a) {
        int n = 0;
        // Sums top over every doc, which needs every doc to be a GroupAlbumDoc or the cast fails.
        for (AlbumDoc d : docs(a)) n += ((GroupAlbumDoc) d).top;
        return n;
    }
}
