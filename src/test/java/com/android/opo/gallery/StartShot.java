package com.android.opo.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;

/** scratch: dump texts and screenshot */
public class StartShot {
    static int n;
    public static void dump(Activity a) {
        View v = a.getWindow().getDecorView();
        System.out.println("== " + a.getClass().getSimpleName());
        texts(v, "");
        try {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            new java.io.File("target/screens").mkdirs();
            try (FileOutputStream o = new FileOutputStream("target/screens/g" + (n++) + "-" + a.getClass().getSimpleName() + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        } catch (Exception e) { e.printStackTrace(); }
    }
    static void texts(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(ind + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
