/*
 * Shared base for Robolectric tests that drive the app against StandInServer. Tests advance the
 * main looper through run and until, and show activities with start and follow. send, signIn and
 * refused issue the app's own request handlers and wait for their answers. StandInServer runs for
 * the whole test class, while newProcess clears singletons after each test.
 */
package com.android.opo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.opo.login.RegisterRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UInfoRH;
import com.android.opo.login.UserMgr;
import com.android.opo.login.VerCodeRH;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.stubserver.StandInServer;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server: the server starts before the
 * Application and stops after the class, and the app's singletons are dropped after each test so
 * the next Application starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @After
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{GlobalXUtil.class, UserMgr.class, AppInfoMgr.class, OPOToast.class, ImageLoader.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose declared type is exactly the class itself are cleared,
                // such as a singleton instance field; other static state is kept.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Lets ms of app time pass on the main looper, with real time for the network threads. */
    public static void run(long ms) {
        try {
            // The short real sleep lets the network threads, which the looper clock does not
            // drive, make progress before main-looper time moves.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // idleFor advances the paused main looper's clock by ms and runs everything that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the app until the condition holds (at most 15 s). */
    public static void until(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // Polls in 50 ms steps of app time, each with its 20 ms real sleep.
            while (!cond.call()) {
                // The deadline is wall-clock time, 15000 ms from the first call. fail throws an
                // AssertionError, which is not an Exception and so is not wrapped below.
                if (System.currentTimeMillis() > end) fail("condition not reached");
                run(50);
            }
        } catch (Exception e) {
            // Any exception thrown by the condition is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /** Creates and shows an activity as the host does. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible. run(0)
        // then runs the work it posted without advancing time.
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        run(0);
        return act;
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits for the intent of the activity that the app starts next. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // The lambda stores the intent in an array because it cannot assign a local variable.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** Waits for the activity that the app starts next, checks its class and shows it. */
    public static <T extends Activity> T follow(Class<T> cls) {
        Intent next = nextStarted();
        // Compared by class name from the intent's component; a mismatch fails with both names.
        if (!cls.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + cls.getName());
        }
        // Starting with the parcelled copy means the activity sees only what survives the trip
        // through a Parcel.
        return start(cls, parcelled(next));
    }

    /** The intent as the started activity gets it from Android: written to a parcel and read back. */
    public static Intent parcelled(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            // The position must be rewound to 0 before reading back what writeToParcel just wrote.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** A mobile number no test has used yet. */
    public static String newMobile() {
        // Prefix 139 plus eight zero-padded random digits; a draw of 12345 gives 13900012345.
        return String.format("139%08d", (long) (Math.random() * 1e8));
    }

    /** Sends a request as the app does and waits for its answer (reply or refusal). */
    public static <T extends RequestHandler> T send(T rh) {
        final boolean[] done = new boolean[1];
        // Both a reply and a refusal set done; only a network error fails the test.
        GlobalXUtil.get().sendRequest(new OPORequest(rh, r -> done[0] = true, e -> fail("network: " + e)));
        until(() -> done[0]);
        return rh;
    }

    /**
     * Registers a new user and signs in, through the request handlers the register and login
     * screens send, and as LoginActivity stores the user. The password is 123456.
     */
    public static UInfo signIn() {
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String mobile = newMobile();
        // The verification-code request makes StandInServer hold the code that lastSmsCode reads
        // for the register call.
        send(new VerCodeRH(act, mobile, 0));
        RegisterRH reg = send(new RegisterRH(act, mobile, "123456", StandInServer.lastSmsCode(mobile), AppInfoMgr.get().pushToken));
        // A null failReason is compared as an empty string, so the assertion shows any refusal
        // text.
        assertEquals("", reg.failReason == null ? "" : reg.failReason);
        UInfo info = send(new UInfoRH(act, reg.token)).info;
        info.password = "123456";
        info.token = reg.token;
        info.refreshToken = reg.refreshToken;
        // refreshTime is in whole seconds since the epoch.
        info.refreshTime = (int) (System.currentTimeMillis() / 1000);
        // A user without a name gets the mobile number as name.
        if (info.name == null || info.name.isEmpty()) info.name = info.mobile;
        UserMgr.get().login(info);
        act.finish();
        return info;
    }

    /**
     * The user's action while the server no longer knows the sign-in: what the app sends in it is
     * refused (a fail reason, not a network error). Returns once every answer has arrived.
     */
    public static void refused(Runnable action) {
        UInfo me = UserMgr.get().uInfo;
        String token = me.token;
        me.token = "expired";
        try {
            Field q = GlobalXUtil.class.getDeclaredField("queue");
            q.setAccessible(true);
            // mCurrentRequests of the app's Volley queue is read before the action, so every
            // request the action sends is in the set until it finishes.
            Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            f.setAccessible(true);
            java.util.Set<?> inFlight = (java.util.Set<?>) f.get(q.get(GlobalXUtil.get()));
            action.run();
            until(() -> {
                // The set is read under its own lock because the queue's threads change it.
                synchronized (inFlight) {
                    return inFlight.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            // The real token is restored even when the action or the wait fails.
            me.token = token;
        }
    }

    /** The text of the latest toast (OPOToast shows its text in its own view), or null. */
    public static String lastToast() {
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView());
    }

    private static String text(android.view.View v) {
        // Depth-first search in child order: the first TextView found gives the text, and a view
        // tree with none yields null.
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = text(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
