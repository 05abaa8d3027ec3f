/*
 * Tests the picture editor. openEditor uploads a 400x300 image, red on the left half and blue on
 * the right, opens it through the life album and the viewer, waits for the cached detail picture,
 * and chooses edit picture in the edit dialog. finish taps the editor's finish button and passes
 * its result back to the viewer by hand, after which the viewer's current photo and its cached
 * file reflect the edit. The fields keep the album, its screen and the viewer so tests can check
 * them after the editor closes.
 */
package com.android.opo.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.HomeAlbumRH;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.album.life.LifeAlbumDayRH;
import com.android.opo.upload.UploadPhotoRH;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureBeautifyActivityTest extends AppTest {

    private Album life;
    private LifeAlbumActivity album;
    private GalleryActivity gallery;

    /** A signed-in user with one 400x300 photo (red left, blue right) opens it and taps "edit picture". */
    private PictureBeautifyActivity openEditor() {
        signIn();
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AlbumDoc photo = new AlbumDoc();
        UploadPhotoRH slot = send(new UploadPhotoRH(act, Collections.singletonList(photo), "", ""));
        Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        Canvas c = new Canvas(bm);
        // Clipping to x 200 to 399 makes drawColor paint only the right half blue.
        c.clipRect(200, 0, 400, 300);
        c.drawColor(Color.BLUE);
        final boolean[] done = new boolean[1];
        GlobalXUtil.get().getUploadMgr().put(OPOTools.Bitmap2Bytes(bm, 100), slot.tokenArray.get(0)[0],
                slot.tokenArray.get(0)[1], (k, info, rsp) -> done[0] = info.isOK(), null);
        until(() -> done[0]);
        // The first album of the home list is used as the life album.
        life = send(new HomeAlbumRH(act, 0, 100, 100, 0)).lstAlbum.get(0);
        album = start(LifeAlbumActivity.class, new Intent(act, LifeAlbumActivity.class).putExtra("album", life));
        String docId = send(new LifeAlbumDayRH(act, new Point(100, 100), "", 20, "", 1, life, 0)).lstAlbumDoc.get(0).docId;
        album.onClickAlbumDayDoc(docId);
        gallery = follow(GalleryActivity.class);
        final AlbumDoc doc = gallery.getCurrChild();
        // Waits until the viewer has written the cached detail picture before the editor is
        // opened.
        until(() -> new File(cacheFile(doc)).exists());
        gallery.findViewById(R.id.photo_edit_parent).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), gallery.getString(R.string.edit_picture));
        return follow(PictureBeautifyActivity.class);
    }

    private String cacheFile(AlbumDoc doc) {
        // The cache name is the hashCode of the fileId joined with "_detailPic", inside the
        // picture cache path; the tests reread the same name after editing.
        return FileMgr.getPictureCachePath(gallery) + File.separator + (doc.detailPic.fileId + "_detailPic").hashCode();
    }

    /**
     * Searches depth first and clicks the first TextView whose text matches, returning true to
     * stop the search; returns false if none matches.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Taps finish and hands the screen's result back to the viewer, as Android does. */
    private AlbumDoc finish(PictureBeautifyActivity act) {
        act.findViewById(R.id.finish_btn).performClick();
        until(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The result intent is passed as is, not parcelled as in deliver.
        shadowOf(gallery).receiveResult(act.getIntent(), Activity.RESULT_OK, shadowOf(act).getResultIntent());
        return gallery.getCurrChild();
    }

    @Test
    public void cropWithRatioAndRotate() {
        PictureBeautifyActivity act = openEditor();
        ViewGroup ratios = act.findViewById(R.id.bottom_menu_parent);
        // Taps children 5 and 6 of the bottom menu; the saved doc must then be 300 wide and 168.75
        // (300 * 9 / 16) high, within 1.
        ratios.getChildAt(5).findViewById(R.id.item_ic).performClick();
        ratios.getChildAt(6).findViewById(R.id.item_ic).performClick();
        AlbumDoc doc = finish(act);
        assertEquals(300, doc.width);
        assertEquals(300 * 9 / 16f, doc.height, 1);
        Bitmap shown = BitmapFactory.decodeFile(cacheFile(doc));
        // The decoded cache file has the new height, so the cache now holds the edited picture.
        assertEquals(doc.height, shown.getHeight());
    }

    @Test
    public void filterTurnsThePictureGrey() {
        PictureBeautifyActivity act = openEditor();
        act.findViewById(R.id.pic_filter_page_btn).performClick();
        ViewGroup filters = ((ViewGroup) act.findViewById(R.id.content_parent)).getChildAt(1).findViewById(R.id.bottom_menu_parent);
        // Applies the filter at child 1 of the filter page's menu.
        filters.getChildAt(1).findViewById(R.id.item_pic).performClick();
        // Pixel (100, 150) lies in the red half, which starts as red 255 with no green or blue;
        // grey means red between 40 and 200 and all three channels within 8 of each other.
        int px = BitmapFactory.decodeFile(cacheFile(finish(act))).getPixel(100, 150);
        assertTrue(Color.red(px) > 40 && Color.red(px) < 200);
        assertEquals(Color.red(px), Color.green(px), 8);
        assertEquals(Color.red(px), Color.blue(px), 8);
    }

    @Test
    public void saveUploadsAndTheAlbumShowsTheNewPicture() {
        PictureBeautifyActivity act = openEditor();
        String before = gallery.getCurrChild().detailPic.fileId;
        AlbumDoc doc = finish(act);
        // Saving uploads a new file, so the fileId changes; the server's list then holds that
        // fileId with a width of 400.
        assertNotEquals(before, doc.detailPic.fileId);
        AlbumDoc held = send(new LifeAlbumDayRH(gallery, new Point(100, 100), "", 20, "", 1, life, 0)).lstAlbumDoc.get(0);
        assertEquals(doc.detailPic.fileId, held.detailPic.fileId);
        assertEquals(400, held.width);
        album.onClickAlbumDayDoc(doc.docId);
        assertEquals(doc.detailPic.fileId, follow(GalleryActivity.class).getCurrChild().detailPic.fileId);
    }
}
