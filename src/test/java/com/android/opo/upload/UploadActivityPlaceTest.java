/*
 * Checks how UploadActivity names the places of the photos it is given. Each test signs in, opens
 * the screen with a list of AlbumDoc photos, and polls until the address row or a photo's address
 * name shows the expected district. A photo at (0, 0) is treated as having no position, so it is
 * named from the device's GPS fix or, with none, answered by a toast. The last test drives the
 * location library's LocationService by hand through bind, messages, battery broadcasts and
 * alarms.
 */
package com.android.opo.upload;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.Device;
import com.android.opo.R;
import com.android.opo.album.AlbumDoc;
import com.brinevia.location.AppContext;
import com.brinevia.location.BDLocation;
import com.brinevia.location.service.LocationService;
import com.brinevia.location.sensor.WorkerThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UploadActivityPlaceTest extends AppTest {

    /**
     * Builds a photo taken now at the given coordinates; picTime is Unix time in whole seconds,
     * cast to int.
     */
    private static AlbumDoc photo(double lat, double lng) {
        AlbumDoc doc = new AlbumDoc();
        doc.address.lat = lat;
        doc.address.lng = lng;
        doc.picTime = (int) (System.currentTimeMillis() / 1000);
        return doc;
    }

    /**
     * Launches UploadActivity as the upload flow does: request code 101, whether more pictures may
     * be added, and the photos as an ArrayList extra; setup() takes it through create, start and
     * resume.
     */
    private static ActivityController<UploadActivity> open(boolean canAddPic, AlbumDoc... docs) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class);
        i.putExtra("request", 101);
        i.putExtra("isCanAddPic", canAddPic);
        ArrayList<AlbumDoc> list = new ArrayList<>();
        for (AlbumDoc d : docs) list.add(d);
        i.putExtra("pic_list", list);
        ActivityController<UploadActivity> c = Robolectric.buildActivity(UploadActivity.class, i).setup();
        run(0);
        return c;
    }

    /** The address row's text, or null while the row is hidden. */
    private static String addr(UploadActivity act) {
        View row = act.findViewById(R.id.upload_addr_parent);
        // INVISIBLE counts the same as GONE; the text is read from the row's child with id
        // content.
        return row.getVisibility() != View.VISIBLE ? null : ((TextView) row.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void picturesCoordinatesNameEachPhotosPlace() {
        signIn();
        // WGS-84 positions in Beijing's Dongcheng and Shanghai's Pudong, and one photo without any
        UploadActivity act = open(true, photo(0, 0), photo(39.9276, 116.4104), photo(31.2239, 121.5399)).get();
        until(() -> "北京市东城区".equals(addr(act)));
        until(() -> "上海市浦东新区".equals(act.selectImageList.get(2).address.name));
        // Checked only after both waits, so the photo without a place stays unnamed even once the
        // others are named.
        assertEquals("", act.selectImageList.get(0).address.name);

        // photos picked again: the row names the new first place
        ArrayList<AlbumDoc> again = new ArrayList<>();
        again.add(photo(31.2239, 121.5399));
        // Delivers a new pic_list as a RESULT_OK result for request 104.
        act.onActivityResult(104, android.app.Activity.RESULT_OK, new Intent().putExtra("pic_list", again));
        until(() -> "上海市浦东新区".equals(addr(act)));
    }

    @Test
    public void capturedPhotoGetsTheDevicesPlace() throws Exception {
        signIn();
        Device.install();
        LocationManager lm = Device.gpsOn();
        ActivityController<UploadActivity> c = open(false, photo(0, 0));
        UploadActivity act = c.get();
        // Lets the worker looper finish what the activity queued on it before a fix is simulated.
        shadowOf(WorkerThread.getHandlerThread().getLooper()).idle();
        // A GPS fix in Shenzhen's Nanshan district; both the row and the captured photo take its
        // name.
        shadowOf(lm).simulateLocation(Device.fix(22.5433, 113.9248));
        until(() -> "深圳市南山区".equals(addr(act)));
        assertEquals("深圳市南山区", act.selectImageList.get(0).address.name);
        c.pause().stop().destroy();
        shadowOf(WorkerThread.getHandlerThread().getLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noPositionShowsItCannotBeHad() {
        signIn();
        open(false, photo(0, 0));
        // No GPS is installed here, so the photo without coordinates ends in the no-position
        // toast.
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.no_location_position).equals(lastToast()));
    }

    private static void battery(int level, int plugged) {
        // Sticky, so a receiver registered later still reads it; level is out of 100, and plugged
        // 0 means on battery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** A minute later the alarm fires; the service thread handles what follows. */
    private static void alarmFires(Looper worker) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        run(60000);
        // Fires the next scheduled alarm by hand; the worker looper is idled afterwards so the
        // service thread handles it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(0);
        shadowOf(worker).idle();
    }

    /** Instrumented, so the service's clock is the device's, which the alarm follows. */
    @Test
    @Config(instrumentedPackages = "com.brinevia.location")
    public void serviceRequestsPeriodicallyUnlessTheBatteryIsLowAndStopsWithoutKillingTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install();
        LocationManager lm = Device.gpsOn();
        AppContext.setServiceContext(app);
        LocationService service = new LocationService();
        service.onCreate(app);
        // kill_process is true, yet the end of the test expects the process still alive after
        // onDestroy.
        Intent bind = new Intent(app, LocationService.class).putExtra("key", "k").putExtra("kill_process", true);
        Messenger to = new Messenger(service.onBind(bind));
        List<BDLocation> fixes = new ArrayList<>();
        Messenger me = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Bundle unparcels with its own class loader; without BDLocation's, getParcelable
                // could not rebuild the fix.
                msg.getData().setClassLoader(BDLocation.class.getClassLoader());
                fixes.add(msg.getData().getParcelable("locStr"));
            }
        });
        // Sends codes 11 then 28, each with replyTo set so replies reach the main-thread handler
        // above.
        for (int what : new int[]{11, 28}) {
            Message msg = Message.obtain(null, what);
            msg.replyTo = me;
            to.send(msg);
        }
        Looper worker = WorkerThread.getHandlerThread().getLooper();
        shadowOf(worker).idle();
        // At 10% and unplugged, the alarm must not leave the provider locating.
        battery(10, 0);
        alarmFires(worker);
        assertFalse(com.brinevia.location.provider.LocationService.getInstance().isLocating());
        // Same level on USB power: the next alarm leads to a request, answered by a fix in
        // Hangzhou.
        battery(10, BatteryManager.BATTERY_PLUGGED_USB);
        alarmFires(worker);
        shadowOf(lm).simulateLocation(Device.fix(30.2600, 120.1250));
        until(() -> fixes.size() == 1);
        assertEquals(161, fixes.get(0).getLocType());
        assertEquals("杭州市西湖区", fixes.get(0).getCity() + fixes.get(0).getDistrict());
        // Destroying the service and draining its worker must leave the process alive.
        service.onDestroy();
        shadowOf(worker).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
