/*
 * Gives a Robolectric run the device pieces the app touches, so that they act together. An
 * in-memory media store is registered under the MediaStore authority. Image files are written onto
 * the shadowed external storage and listed in that store. A scanner shadow lists files through the
 * provider's call method. A camera answer writes a photo through the resolver to the capture's
 * output uri. mountMediaStore must run before picture, and before any scan of media uris, since
 * these reach the provider through the content resolver.
 */
package com.android.opo;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's parts that a run gives: the SD card with its media store, pictures on it, the camera,
 * the media scanner, the GPS and the permissions granted at install.
 */
public class Device {

    /** The device's media store: its image and thumbnail tables, which the selector queries. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory database (create with null), so each provider instance starts empty and loses
         * its rows when shut down.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the columns the helpers here fill; a query naming any other column fails in
            // SQLite.
            db.execSQL("create table media(_id integer primary key, _data text, date_modified integer, latitude real, longitude real, mime_type text)");
            db.execSQL("create table thumbnails(_id integer primary key, image_id integer, _data text)");
            return true;
        }

        /**
         * The uri's last segment is taken as the table name, so only uris ending in media or
         * thumbnails reach a table; Images.Media.EXTERNAL_CONTENT_URI is one that ends in media.
         */
        private static String table(Uri uri) {
            return uri.getLastPathSegment();
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Selection, arguments and order go to SQLite unchanged, with no grouping.
            return db.query(table(uri), cols, sel, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new rowid is appended to the given uri; for the images uri, row 3 comes back as
            // that uri with /3 added.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        /** A file the system hands over (a camera's output) is scanned in, and its row's uri is given back. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // method and extras are ignored and the argument is the file's path; each call adds a
            // new row, even for a path already listed.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, path);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Bundle out = new Bundle();
            // Put under EXTRA_STREAM, the key the scanner shadow reads back for its callback.
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri's last segment is the row _id; that row's _data path is opened in the mode
            // parseMode translates, and a missing row throws FileNotFoundException.
            try (Cursor c = db.query("media", new String[] {"_data"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }

        @Override
        public void shutdown() {
            // Closing the in-memory database drops every row.
            db.close();
        }
    }

    /**
     * The phone's media scanner (a shadow, given through @Config): lists each scanned file in the media
     * store and calls back from its own thread with the file's uri, as Android's scanner does.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // A new thread, so the completion callback never runs on the caller's thread; paths
            // are handled in order and mimeTypes is ignored.
            new Thread(() -> {
                for (String path : paths) {
                    Bundle out = context.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", path, null);
                    // A null callback is allowed; the uri handed over is the row call just added.
                    if (callback != null) callback.onScanCompleted(path, out.getParcelable(Intent.EXTRA_STREAM));
                }
            }).start();
        }
    }

    /** The permissions the manifest asks for, granted as Android grants them at install to an app that targets SDK 22. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the package's manifest requests, read through
        // GET_PERMISSIONS.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The phone's GPS, switched on. */
    public static LocationManager gpsOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is enabled; the returned manager is the one whose shadow later
        // simulates fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A GPS fix at lat, lng, taken now. */
    public static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the machine's wall clock, not Robolectric's clock.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The phone's SD card and its media store (empty), as a device has them. */
    public static MediaStoreProvider mountMediaStore() {
        // Storage must read as mounted before pictures are written onto the external directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY, so resolver calls on media uris reach this
        // provider.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Takes a (60 + n) x 40 picture, as below. */
    public static void picture(String folder, int n, double... latLng) throws Exception {
        // For n=3 this gives a 63 x 40 picture, so each n has its own size.
        picture(folder, n, 60 + n, 40, latLng);
    }

    /**
     * Takes a width x height picture IMG_n.jpg into a folder of the SD card and lists it in the media
     * store (a later n is newer), with its place when lat, lng are given.
     */
    public static void picture(String folder, int n, int width, int height, double... latLng) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), folder + "/IMG_" + n + ".jpg");
        // Creates the folder chain, such as DCIM/Camera, on first use.
        f.getParentFile().mkdirs();
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The red channel comes from the width: width 61 gives 61 * 40 = 2440, and 2440 % 256 =
        // 136, so the tint changes with the size and stays within 0..255.
        bm.eraseColor(Color.rgb(width * 40 % 256, 90, 160));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        // Seconds from a fixed base plus one hour per n, so a larger n sorts newer: n=2 lies 7200
        // s after n=0.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, 1700000000 + n * 3600);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A place is stored only when exactly two numbers are given; any other count stores none.
        if (latLng.length == 2) {
            v.put(MediaStore.Images.Media.LATITUDE, latLng[0]);
            v.put(MediaStore.Images.Media.LONGITUDE, latLng[1]);
        }
        // Goes through the resolver, so it needs the provider that mountMediaStore registers.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** The camera answers a started capture: an 80 x 60 photo written to its EXTRA_OUTPUT, RESULT_OK to the caller. */
    public static void camera(Activity caller, Intent capture) throws Exception {
        Bitmap shot = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(70, 130, 180));
        // Writes through the resolver to whatever uri the capture intent carries as EXTRA_OUTPUT.
        try (OutputStream out = caller.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The caller gets RESULT_OK with no data intent; the photo is only at the output uri.
        shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
