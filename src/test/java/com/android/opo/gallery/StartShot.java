package com.android.opo.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;

import com.android.opo.R;
import com.android.opo.album.life.LifeAlbumActivity;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import static com.android.opo.gallery.GalleryActivityTest.*;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShot extends com.android.opo.AppTest {
    static int n;
    static void shot(View v, String name) {
        try {
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            new java.io.File("target/screens").mkdirs();
            try (FileOutputStream o = new FileOutputStream("target/screens/g" + (n++) + "-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        } catch (Exception e) { e.printStackTrace(); }
    }
    @Test public void shots() {
        signIn(); seed(null, 2);
        LifeAlbumActivity a = openAlbum(LifeAlbumActivity.class, 1);
        send(new DoLikeRH(host(), 1, docs(a).get(0).docId));
        send(new DoCommentRH(host(), docs(a).get(0).docId, 1, "很好看的照片"));
        GalleryActivity g = tapPhoto(a, 0);
        click(g.getWindow().getDecorView(), R.id.photo_comment_parent);
        AlreadyCommentActivity c = follow(AlreadyCommentActivity.class);
        run(2000);
        shot(c.getWindow().getDecorView(), "comments");
        com.android.opo.ui.widget.lst.PullToRefreshListView pl = c.findViewById(R.id.list_view);
        System.out.println("DBG toast=" + lastToast() + " count=" + c.adapter.getCount() + " children=" + pl.getRefreshableView().getChildCount() + " refreshing=" + pl.isRefreshing() + " lv h=" + pl.getRefreshableView().getHeight()+ " scrollY=" + pl.getScrollY());
        run(3000);
        shot(c.getWindow().getDecorView(), "comments2");
        System.out.println("DBG toast=" + lastToast() + " count=" + c.adapter.getCount() + " children=" + pl.getRefreshableView().getChildCount() + " refreshing=" + pl.isRefreshing()+ " scrollY=" + pl.getScrollY());
    }
}
