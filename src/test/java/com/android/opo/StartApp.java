/*
 * Drives one scripted session of the app: the single test sets up the device, opens the launcher
 * activity, then alternates between waiting for the app to settle and applying the next user step.
 * While waiting it plays the host's part: it runs started services, answers image captures, opens
 * activities the app starts, passes results back to callers and removes finished screens. The
 * stack of activity controllers is the shared state; its last entry is the top screen, and only
 * open, end and popFinished change it, pausing, stopping and destroying screens in lifecycle
 * order. Every saved screen also records view texts in SHOWN, which later steps read through {ID}.
 */
package com.android.opo;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.opo.stubserver.StandInServer;

import cn.sharesdk.framework.Platform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of running the app under Robolectric. The Application comes
 * first (Robolectric creates it from the manifest), then the manifest's launcher activity; each
 * activity the app starts is created in turn. Every screen reached is saved as a PNG under
 * target/screens and printed with its visible texts. The stand-in server (stubs/server) answers
 * the app's requests. Steps a user would take on a settled screen
 * can be given as -Dsteps="page;tap:btn_start_app;type:login_phone_edit=13800000000"
 * (page: the next page of the screen's pager; tap: click the view of that id, or showing that text;
 * row:ID=N: tap row N of that list, or item N of that row of buttons; type: enter text;
 * sms:ID=MOBILE: enter the code the stand-in server sent to that mobile; server:METHOD=ARGS: what
 * another party does, through the stand-in server's Java side; link:FIELD=VALUE&...: the receiver
 * of the link the app last shared opens its page and sends its form; scroll:ID / pull:ID: drag
 * that list up to its end / down from its top; swipe:ID=N: swipe row N left; pick:ID=VALUE: turn
 * that number picker; reopen: close the app and open it from the launcher; days:N: N days pass;
 * {ID} in a step: the text the view with that id last showed).
 * The phone (Device) has its SD card mounted before the app starts, a few pictures in its media
 * store, a camera that answers a capture, a media scanner, the manifest's permissions and a GPS
 * outdoors at POSITION; the services the app starts run, and activities start as their launch
 * modes and flags say. The app reads the time from the phone's clock (Host).
 */
@RunWith(StartApp.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.MediaScanner.class)
public class StartApp {

    /**
     * How long, in app time, the screens must go without starting a new activity to count as
     * settled; the wait restarts from zero whenever one starts.
     */
    private static final long SETTLE_MS = 6000;
    /** Where the phone is: Hangzhou's West Lake, where its pictures were taken too. */
    private static final double[] POSITION = {30.25, 120.15};
    /** Frames of the app's own code and of the libraries that do its network and picture work. */
    private static final Pattern APP_CODE = Pattern.compile("com\\.android\\.(opo|volley)\\.|com\\.qiniu\\.|com\\.nostra13\\.|cn\\.sharesdk\\.|okhttp3\\.");

    /**
     * Controllers of the open screens, bottom first; the last one is the screen on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** An activity started for a result: its caller and how it was started. */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Services created so far, keyed by class name, so a second start reuses the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Screens saved so far; the count numbers the PNG files and the printed headers.
     */
    private int shots;
    /**
     * Toasts already printed, compared with the shadow's running count.
     */
    private int toasts;
    /**
     * One start-id counter shared by all services, increased on every start.
     */
    private int starts;
    /**
     * Kept so that reopen can start the launcher activity again.
     */
    private Intent launch;
    /** The text each view (by its id's name) last showed, for {ID} in a step. */
    private static final Map<String, String> SHOWN = new HashMap<>();

    /**
     * The host with the phone's clock: the app's own classes read the time from Robolectric's clock,
     * as an app reads the phone's, so that days can pass on it; the start and the stand-in server
     * keep the machine's.
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedPackage("com.android.opo.")
                    .doNotInstrumentPackage("com.android.opo.stubserver")
                    .setDoNotInstrumentClassRegex("com\\.android\\.opo\\.(StartApp|Device|AppTest)\\b.*")
                    .build();
        }
    }

    /** Before the Application, so that its first requests find the stand-in server and its caches the SD card. */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
        // Storage must already read as mounted when the Application is created, which happens
        // before start runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's clock shows the time of day when it is switched on.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, media store and pictures are in place before the first activity opens, so
        // its first queries find them.
        Device.install();
        Device.mountMediaStore();
        // Pictures 1 to 4, all at POSITION: picture 2 goes into the Screenshots folder and the
        // rest into the camera folder, so the newest (n=4) is a camera picture.
        for (int n = 1; n <= 4; n++) Device.picture(n == 2 ? "Pictures/Screenshots" : "DCIM/Camera", n, POSITION);
        LocationManager gps = Device.gpsOn();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        List<String> steps = new ArrayList<>();
        // Split on ';' with blanks dropped, so an unset property or a trailing ';' adds no step.
        for (String s : System.getProperty("steps", "").split(";")) {
            if (!s.trim().isEmpty()) steps.add(s.trim());
        }
        // Each round waits for the screens to settle, then applies one step; with no steps left
        // the last screen is saved and the run ends, as it also does once every screen has
        // finished.
        while (true) {
            long quiet = 0;
            // Advances app time in 100 ms slices, and stops early once every screen has finished.
            while (quiet < SETTLE_MS && !stack.isEmpty()) {
                run(100);
                quiet += 100;
                // The phone is outdoors: its GPS answers each open request with a fix.
                if (!shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) shadowOf(gps).simulateLocation(Device.fix(POSITION[0], POSITION[1]));
                // Drains every service started since the last slice, in start order.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) startService(service);
                // Only the top screen is asked, one started activity per slice.
                ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
                if (next != null) {
                    // An implicit capture intent is answered by the camera; any other implicit
                    // intent is only printed, since no other app runs; an explicit one is opened
                    // in the stack.
                    if (next.intent.getComponent() == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) Device.camera(top(), next.intent);
                    else if (next.intent.getComponent() == null) System.out.println("-- for another app: " + next.intent.getAction() + " " + next.intent.getData() + " " + next.intent.getType());
                    else open(next);
                    // Any start restarts the settle wait, so SETTLE_MS counts from the last one.
                    quiet = 0;
                }
                // When the count has grown, only the latest toast's text is printed, even if
                // several came in one slice.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("-- toast: " + AppTest.lastToast());
                }
                // Runs after each slice, so a finishing screen's result reaches its caller before
                // the next slice.
                popFinished();
            }
            if (stack.isEmpty()) break;
            if (steps.isEmpty()) {
                show(top());
                break;
            }
            // Each step acts on whatever screen is on top at that moment.
            step(top(), steps.remove(0));
            // Half a second of app time lets the step's effects run before the screen is saved.
            run(500);
            show(top());
        }
    }

    /**
     * Lets the main looper run for ms of app time, after real time for the background threads: while
     * one of them is at work in the app's code (a request in flight, a picture decoding), up to 10 s.
     */
    static void run(long ms) throws InterruptedException {
        // Caps the wait for background work at 10 s of real time; after that the looper runs
        // anyway.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Sleeps at least once, so threads that were just started can reach the app's code
            // before the check.
            Thread.sleep(20);
        } while (appWorking() && System.currentTimeMillis() < end);
        // Then advances the main looper by ms and runs the tasks due in that time; run(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static boolean appWorking() {
        // Looks at every live thread's stack, skipping the caller's own and any thread not
        // RUNNABLE, so idle pool threads that are waiting or sleeping do not count.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : t.getValue()) {
                // lookingAt anchors at the start of the class name, so a frame counts only when
                // its class begins with one of the listed prefixes.
                if (APP_CODE.matcher(frame.getClassName()).lookingAt()) return true;
            }
        }
        return false;
    }

    /** A service the app starts: created once, then started with each intent, as Android does. */
    private void startService(Intent intent) throws Exception {
        // The class name comes from the manifest entry that the intent resolves to.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            // Built with the first intent and created once; later starts of the same class skip
            // onCreate.
            services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        }
        // Each start delivers onStartCommand with flags 0 and the next start id.
        c.withIntent(intent).startCommand(0, ++starts);
    }

    private Activity top() {
        // The stack must hold at least one screen.
        return stack.get(stack.size() - 1).get();
    }

    private void open(ShadowActivity.IntentForResult started) throws Exception {
        Activity caller = top();
        open(started.intent);
        // A requestCode of 0 or more marks a start for a result; the new top is mapped to its
        // caller and the request so that popFinished can deliver the result. The mapping is made
        // after opening, since open may hand the intent to the existing top instead.
        if (started.requestCode >= 0) callers.put(top(), new Object[]{caller, started});
    }

    /**
     * Starts an activity as its launch mode and the intent's flags say: NEW_TASK with CLEAR_TASK
     * ends every screen first; a singleTask activity, or CLEAR_TOP, ends the screens above an open
     * one; an open singleTask or singleTop one on top gets the intent through onNewIntent.
     */
    private void open(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        // The launch mode comes from the manifest entry for the intent's component, so this path
        // needs an explicit intent.
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(cn, 0).launchMode;
        int flags = intent.getFlags();
        int clear = 0;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            // Every screen ends, so the new activity becomes the only one.
            clear = stack.size();
        } else if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Counts the screens above the last matching instance: with a stack of [A, B, C],
            // opening B gives clear = 1 and ends only C.
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getComponentName().equals(cn)) clear = stack.size() - 1 - i;
            }
        }
        // With clear = 0 nothing ends.
        end(clear);
        boolean reuse = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Only the instance on top is reused; a matching screen that was buried has already been
        // uncovered by the clear above.
        if (reuse && !stack.isEmpty() && top().getComponentName().equals(cn)) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            // Left on top, it is paused and resumed around onNewIntent; uncovered by a clear, it
            // had been stopped when covered, so it restarts first.
            if (clear == 0) c.pause();
            else c.restart();
            c.newIntent(AppTest.parcelled(intent)).resume();
            show(top());
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        // The old top is paused and stopped before setup creates, starts and resumes the new one.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, AppTest.parcelled(intent)).setup();
        stack.add(c);
        // The status bar's room, as the device's window gives it to a layout that fits it.
        int bar = c.get().getResources().getDimensionPixelSize(c.get().getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Dispatched after setup, once the window and its views exist, so the layout can make room
        // for the bar.
        c.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, bar, 0, 0)).build());
        // Runs tasks that onCreate and onResume have already posted, before the screen is saved.
        run(0);
        show(c.get());
    }

    /** Ends the n screens on top. */
    private void end(int n) {
        for (int i = 0; i < n; i++) {
            // Removes from the top down and drops any pending result mapping, so a screen ended
            // this way sends no result to its caller.
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            callers.remove(c.get());
            // Only the top screen is resumed, so only it is paused; those below were stopped when
            // they were covered.
            if (i == 0) c.pause();
            c.stop().destroy();
        }
    }

    private void popFinished() throws Exception {
        boolean popped = false;
        // Walks from the top down, so a removal does not shift the indexes still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                // After the removal, i equal to the size means the removed screen was the top, the
                // only resumed one.
                if (i == stack.size()) c.pause();
                c.stop().destroy();
                Object[] caller = callers.remove(c.get());
                if (caller != null) {
                    ShadowActivity shadow = shadowOf(c.get());
                    // Given through the caller's shadow, with the intent it was started with, the
                    // finishing screen's result code and its result data.
                    shadowOf((Activity) caller[0]).receiveResult(((ShadowActivity.IntentForResult) caller[1]).intent,
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                // Holds only the outcome of the last removal in the walk: true when that screen
                // was on top when it was removed.
                popped = i == stack.size();
            }
        }
        // The uncovered screen had been stopped, so it restarts and resumes, and its new state is
        // saved.
        if (popped && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
            show(top());
        }
    }

    private void step(Activity act, String step) throws Exception {
        // Each {ID} becomes the text SHOWN holds for that id from the last saved screen;
        // quoteReplacement keeps any $ or \ in that text literal.
        Matcher shown = Pattern.compile("\\{(\\w+)\\}").matcher(step);
        StringBuffer read = new StringBuffer();
        while (shown.find()) shown.appendReplacement(read, Matcher.quoteReplacement(SHOWN.get(shown.group(1))));
        step = shown.appendTail(read).toString();
        System.out.println("-- step: " + step);
        // Everything after the first colon is the argument, so server:f=a:b passes a:b.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.equals("page")) {
            // The first shown ViewPager on the screen moves one page on.
            ViewPager pager = find(act.getWindow().getDecorView(), ViewPager.class);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.startsWith("tap:")) {
            tap(view(act, arg));
        } else if (step.startsWith("row:")) {
            // Limit 2 keeps any further '=' inside the value.
            String[] kv = arg.split("=", 2);
            View parent = view(act, kv[0]);
            // The first shown list found in the named view, which may be that view itself.
            ListView list = find(parent, ListView.class);
            int pos = Integer.parseInt(kv[1]);
            if (list == null) {
                // a row of buttons: its item N
                find(((ViewGroup) parent).getChildAt(pos), View::isClickable).performClick();
                return;
            }
            View row = rowAt(parent, list, pos);
            // A row with its own click listener takes the click; otherwise the list's item click
            // goes out with the adapter's id for that position.
            if (!row.performClick()) list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else if (step.startsWith("scroll:")) {
            // Strokes up until the list is at its end (at least one, as a finger flicks a short list).
            View on = view(act, arg);
            AbsListView list = find(on, AbsListView.class);
            while (stroke(on, list, 1) && list.canScrollList(1)) ;
        } else if (step.startsWith("pull:")) {
            // Strokes down to the top, then one more that pulls the list down.
            View on = view(act, arg);
            AbsListView list = find(on, AbsListView.class);
            while (list.canScrollList(-1) && stroke(on, list, -1)) ;
            // This last stroke at the top is the pull itself, for a list that reacts to being
            // dragged down.
            stroke(on, list, -1);
        } else if (step.startsWith("swipe:")) {
            String[] kv = arg.split("=", 2);
            View on = view(act, kv[0]);
            View row = rowAt(on, find(on, AbsListView.class), Integer.parseInt(kv[1]));
            // Moves left by two thirds of the row's width, centred on the row: a 300 px row is
            // swept from x 250 to x 50 within it.
            drag(on, row, -row.getWidth() * 2 / 3f, 0);
        } else if (step.startsWith("pick:")) {
            // The picker's wheel, turned by a finger, stops at the value and tells its listener.
            String[] kv = arg.split("=", 2);
            // The method is not public, so reflection reaches it; true asks it to tell the change
            // listener.
            Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            turn.setAccessible(true);
            turn.invoke(view(act, kv[0]), Integer.parseInt(kv[1]), true);
        } else if (step.equals("reopen")) {
            // The user closes the app and opens it from the launcher; its process, data, the phone and the server stay.
            end(stack.size());
            open(launch);
        } else if (step.startsWith("days:")) {
            // Days pass between two uses, on the phone's clock and on the server's.
            ShadowSystemClock.advanceBy(Duration.ofDays(Integer.parseInt(arg)));
            // The server moves on by the same number of days, so both clocks agree.
            StandInServer.passDays(Integer.parseInt(arg));
        } else if (step.startsWith("sms:")) {
            // The user reads the code the stand-in server "sent" to that mobile.
            String[] kv = arg.split("=", 2);
            ((EditText) view(act, kv[0])).setText(StandInServer.lastSmsCode(kv[1]));
        } else if (step.startsWith("type:")) {
            // The text after the first '=' is set in one go, so text watchers see a single change.
            String[] kv = arg.split("=", 2);
            ((EditText) view(act, kv[0])).setText(kv[1]);
        } else if (step.startsWith("server:")) {
            server(arg);
        } else if (step.startsWith("link:")) {
            // The receiver of the link the app last shared opens its page and sends its form, hidden fields kept.
            String url = Platform.lastSharedUrl;
            // The step's own fields start the form and are sent as written; the page's hidden
            // fields are appended, URL-encoded.
            StringBuilder form = new StringBuilder(arg);
            // The page is first fetched by GET to read its hidden inputs; the pattern only matches
            // attributes in type, name, value order with double quotes.
            Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(http(url, null));
            while (hidden.find()) form.append('&').append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), "UTF-8"));
            // The reply page is posted and printed as plain text: tags become spaces and runs of
            // whitespace collapse.
            System.out.println("   " + http(url, form.toString()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** What another party does, through the stand-in server's Java side: METHOD=ARG,ARG (a byte[] argument is the text's bytes). */
    private static void server(String call) throws Exception {
        // Split at the first '='; with no '=' the method is called with no arguments.
        String[] kv = call.split("=", 2);
        String[] args = kv.length < 2 ? new String[0] : kv[1].split(",");
        // The first public method with that name and argument count is called as a static method,
        // so passDays=2 calls passDays(2); int and byte[] parameters are converted, and every
        // other parameter receives the text itself.
        for (Method m : StandInServer.class.getMethods()) {
            if (!m.getName().equals(kv[0]) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                values[i] = type == int.class ? Integer.valueOf(args[i]) : type == byte[].class ? args[i].getBytes(StandardCharsets.UTF_8) : args[i];
            }
            Object out = m.invoke(null, values);
            // Only a non-null return value is printed.
            if (out != null) System.out.println("   " + out);
            return;
        }
        throw new IllegalArgumentException("the stand-in server has no " + call);
    }

    /** A page as a browser gets it: GET, or POST of a form when given. */
    private static String http(String url, String form) throws Exception {
        // HttpURLConnection's getInputStream throws on an error status, so an error page ends the
        // step with an exception.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Setting doOutput makes the request a POST.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Row pos of the list in view on, scrolled onto the screen first when it lies beyond it. */
    private static View rowAt(View on, AbsListView list, int pos) throws Exception {
        while (pos > list.getLastVisiblePosition() && list.canScrollList(1) && stroke(on, list, 1)) ;
        while (pos < list.getFirstVisiblePosition() && list.canScrollList(-1) && stroke(on, list, -1)) ;
        // Strokes move the list until pos falls within the visible range or the list can move no
        // further; the child index is pos minus the first visible position, so pos 7 with first
        // visible 5 is child 2, and getChildAt gives null when the row is still off screen.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * A finger's stroke over two thirds of the view on, across its middle: up (dir 1, its list moves
     * on) or down (dir -1). Whether the list moved.
     */
    private static boolean stroke(View on, AbsListView list, int dir) throws Exception {
        // Both the first visible position and its top edge are read before and after, since a
        // short scroll can move pixels without changing position.
        int pos = list.getFirstVisiblePosition(), top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        // dir 1 gives a negative dy, a finger moving up, which moves the list on.
        drag(on, on, 0, -dir * on.getHeight() * 2 / 3f);
        // Lets the list lay out the scroll before it is measured again.
        run(100);
        return pos != list.getFirstVisiblePosition() || top != (list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0);
    }

    /**
     * A finger on the view on (the one the step names, so that bars laid over it are not touched):
     * down, moved by dx, dy across the middle of part (on or a view in it), held still (so nothing
     * flings), then lifted.
     */
    private static void drag(View on, View part, float dx, float dy) {
        int[] at = new int[2], origin = new int[2];
        part.getLocationInWindow(at);
        on.getLocationInWindow(origin);
        // The path is centred on part, starting half of dx and dy before its centre and ending
        // half after; coordinates are relative to on, which receives the events.
        float x = at[0] - origin[0] + (part.getWidth() - dx) / 2, y = at[1] - origin[1] + (part.getHeight() - dy) / 2;
        // Event times come from the uptime clock, which Robolectric's looper runs on.
        long t = SystemClock.uptimeMillis();
        touch(on, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 10 ms apart spread the distance evenly.
        for (int i = 1; i <= 10; i++) touch(on, t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        // Holding still for 390 ms at the end lets velocity tracking see no motion, so the lift
        // does not fling.
        touch(on, t, t + 400, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(on, t, t + 410, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        // Every event of a gesture carries the same down time, that of its ACTION_DOWN, and no
        // meta keys.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        v.dispatchTouchEvent(e);
        // Recycled after dispatch, so no view may keep the event.
        e.recycle();
    }

    /** A touch on the view: it takes the click, or the nearest clickable view it lies in. */
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb stops at the root view, which is clicked even when it is not clickable.
        v.performClick();
    }

    /**
     * The shown view with that id, or else showing that text; on the dialog or menu over the screen
     * first, then on the screen.
     */
    static View view(Activity act, String name) {
        // An id name found in the app's package wins; otherwise name is matched exactly against a
        // TextView's text.
        int id = act.getResources().getIdentifier(name, "id", act.getPackageName());
        Predicate<View> match = id != 0 ? v -> v.getId() == id : v -> v instanceof TextView && name.equals(((TextView) v).getText().toString());
        // Overlays are searched first, so a dialog's button wins over a view of the same name
        // under it.
        List<View> roots = overlays(act);
        roots.add(act.getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, match);
            if (v != null) return v;
        }
        throw new IllegalStateException("no view " + name + " on " + act.getClass().getName());
    }

    /** The dialog and the menu that the screen shows over it. */
    private static List<View> overlays(Activity act) {
        List<View> roots = new ArrayList<>();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog and the latest popup are looked at, and each only when it is
        // showing and was made on this screen's context.
        if (dialog != null && dialog.isShowing() && of(act, dialog.getContext())) roots.add(dialog.getWindow().getDecorView());
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && of(act, popup.getContentView().getContext())) roots.add(popup.getContentView());
        return roots;
    }

    /** Whether the context is the activity's (a window of a screen that has gone goes with it). */
    private static boolean of(Activity act, Context c) {
        while (c != act && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        // Unwraps ContextWrapper layers until it reaches the activity or a context that is not a
        // wrapper.
        return c == act;
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // The first shown view of that class, cast to it; null when there is none.
        return cls.cast(find(v, cls::isInstance));
    }

    /** The first shown view in the tree that matches. */
    static View find(View v, Predicate<View> match) {
        // A view that is not shown hides its whole subtree, so nothing below it is searched.
        if (!v.isShown()) return null;
        // Depth first, in pre-order: a parent matches before its children.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = find(g.getChildAt(i), match);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The texts a user sees on the screen. */
    static List<String> texts(View v, List<String> out) {
        // Skips views that are not shown or that have no part inside the visible screen area.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return out;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint, which is what the field shows.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            // Only ids whose top byte is 0x7f, the app's own resources, are recorded, and under
            // the actual text, which is empty when only a hint shows.
            if (v.getId() >>> 24 == 0x7f) SHOWN.put(v.getResources().getResourceEntryName(v.getId()), t.getText().toString());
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
        // At least 1 x 1, since createBitmap rejects a zero width or height, which a window not
        // laid out yet has.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Numbered per run with two digits, then the activity's simple name, so files sort in the
        // order the screens were reached.
        File png = new File(dir, String.format("%02d-%s.png", ++shots, act.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + shots + ": " + act.getClass().getName() + "  (" + png.getPath() + ")");
        // Walking the texts also refreshes SHOWN, so the next step's {ID} reads this screen.
        for (String t : texts(root, new ArrayList<String>())) System.out.println("   " + t);
        // Each overlay's texts are printed on one line, after the screen's own.
        for (View over : overlays(act)) System.out.println("   over it: " + texts(over, new ArrayList<String>()));
    }
}
