package com.android.opo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.opo.stubserver.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of running the app under Robolectric. The Application comes
 * first (Robolectric creates it from the manifest), then the manifest's launcher activity; each
 * activity the app starts is created in turn. Every screen reached is saved as a PNG under
 * target/screens and printed with its visible texts. The stand-in server (stubs/server) answers
 * the app's requests. Steps a user would take on a settled screen
 * can be given as -Dsteps="page;tap:btn_start_app;type:login_phone_edit=13800000000"
 * (page: the next page of the screen's pager; tap: click the view of that id; row:ID=N: tap row N
 * of that list; type: enter text;
 * sms:ID=MOBILE: enter the code the stand-in server sent to that mobile).
 * The device has a few pictures in its media store, and its camera answers a capture (Device).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long SETTLE_MS = 6000;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** An activity started for a result: its caller and how it was started. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private int shots;

    /** Before the Application, so that its first requests find the stand-in server. */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.mountMediaStore();
        for (int n = 1; n <= 4; n++) Device.picture(n == 2 ? "Pictures/Screenshots" : "DCIM/Camera", n, 30.25, 120.15);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        List<String> steps = new ArrayList<>();
        for (String s : System.getProperty("steps", "").split(";")) {
            if (!s.trim().isEmpty()) steps.add(s.trim());
        }
        while (true) {
            long quiet = 0;
            while (quiet < SETTLE_MS && !stack.isEmpty()) {
                run(100);
                quiet += 100;
                ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
                if (next != null) {
                    if (next.intent.getComponent() == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) Device.camera(top(), next.intent);
                    else open(next);
                    quiet = 0;
                }
                popFinished();
            }
            if (stack.isEmpty() || steps.isEmpty()) break;
            step(top(), steps.remove(0));
            run(500);
            show(top());
        }
    }

    /** Lets the main looper run for ms of app time, giving background threads real time too. */
    static void run(long ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(ShadowActivity.IntentForResult started) throws Exception {
        Activity caller = top();
        open(started.intent);
        if (started.requestCode >= 0) callers.put(top(), new Object[]{caller, started});
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, AppTest.parcelled(intent)).setup();
        stack.add(c);
        // The status bar's room, as the device's window gives it to a layout that fits it.
        int bar = c.get().getResources().getDimensionPixelSize(c.get().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        c.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, bar, 0, 0)).build());
        run(0);
        show(c.get());
    }

    private void popFinished() throws Exception {
        boolean popped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                if (i == stack.size()) c.pause();
                c.stop().destroy();
                Object[] caller = callers.remove(c.get());
                if (caller != null) {
                    ShadowActivity shadow = shadowOf(c.get());
                    shadowOf((Activity) caller[0]).receiveResult(((ShadowActivity.IntentForResult) caller[1]).intent,
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                popped = i == stack.size();
            }
        }
        if (popped && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
            show(top());
        }
    }

    private static void step(Activity act, String step) {
        System.out.println("-- step: " + step);
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.equals("page")) {
            ViewPager pager = find(act.getWindow().getDecorView(), ViewPager.class);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.startsWith("tap:")) {
            view(act, arg).performClick();
        } else if (step.startsWith("row:")) {
            String[] kv = arg.split("=", 2);
            ListView list = find(view(act, kv[0]), ListView.class);
            int pos = Integer.parseInt(kv[1]);
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (!row.performClick()) list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else if (step.startsWith("sms:")) {
            // The user reads the code the stand-in server "sent" to that mobile.
            String[] kv = arg.split("=", 2);
            ((EditText) view(act, kv[0])).setText(StandInServer.lastSmsCode(kv[1]));
        } else if (step.startsWith("type:")) {
            String[] kv = arg.split("=", 2);
            ((EditText) view(act, kv[0])).setText(kv[1]);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    static View view(Activity act, String idName) {
        int id = act.getResources().getIdentifier(idName, "id", act.getPackageName());
        View v = act.getWindow().getDecorView().findViewById(id);
        // else on the dialog or popup the screen shows
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) v = dialog.getWindow().getDecorView().findViewById(id);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && popup != null && popup.isShowing()) v = popup.getContentView().findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + idName + " on " + act.getClass().getName());
        return v;
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static boolean onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        View root = v.getRootView();
        return Rect.intersects(new Rect(0, 0, root.getWidth(), root.getHeight()),
                new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()));
    }

    /** The texts a user sees on the screen. */
    static List<String> texts(View v, List<String> out) {
        if (!v.isShown() || !onScreen(v)) return out;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
        return out;
    }

    private void show(Activity act) throws Exception {
        View root = act.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, act.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + shots + ": " + act.getClass().getName() + "  (" + png.getPath() + ")");
        for (String t : texts(root, new ArrayList<String>())) System.out.println("   " + t);
    }
}
