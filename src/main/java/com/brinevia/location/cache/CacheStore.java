/*
 * Persists location fixes in a single SQLite table and reads back the newest one. One shared
 * instance owns a lazily opened SQLiteOpenHelper built from the service context. Every public
 * method is synchronized on that instance, so calls from different threads take turns on the
 * helper. close drops the helper, and the next call after it opens the database again.
 */
package com.brinevia.location.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinevia.location.AppContext;
import com.brinevia.location.BDLocation;

/**
 * The database of the fixes the service has made. Opened on first use, closed when the service
 * stops.
 */
public class CacheStore {

	private static final String DB_NAME = "brinevia_loc.db";
	private static final String TABLE = "fix";

	private static CacheStore instance = null;

	/**
	 * Null until the first database call and again after close; getDatabase recreates it on
	 * demand.
	 */
	private Helper helper = null;

	private CacheStore() {
	}

	public static synchronized CacheStore getInstance() {
		if (instance == null) {
			instance = new CacheStore();
		}
		return instance;
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Schema version 1 with a no-op onUpgrade, so the table created in onCreate is the
			// whole schema.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (time INTEGER, loc_type INTEGER, lat REAL, lng REAL,"
					+ " city TEXT, district TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Called only from the synchronized methods, so the helper is created at most once per open
	 * period. getWritableDatabase creates the file and runs onCreate on its first open.
	 */
	private SQLiteDatabase getDatabase() {
		if (helper == null) {
			helper = new Helper(AppContext.getServiceContext());
		}
		return helper.getWritableDatabase();
	}

	public synchronized void save(BDLocation location) {
		ContentValues values = new ContentValues();
		values.put("time", location.getTime());
		values.put("loc_type", location.getLocType());
		values.put("lat", location.getLatitude());
		values.put("lng", location.getLongitude());
		values.put("city", location.getCity());
		values.put("district", location.getDistrict());
		getDatabase().insert(TABLE, null, values);
	}

	/**
	 * The newest fix, or null when there is none.
	 */
	public synchronized BDLocation loadLatest() {
		// The projection order fixes the column indexes 0 to 5 read below. Ordering by time DESC
		// with limit "1" returns only the newest row, or none when the table is empty.
		Cursor cursor = getDatabase().query(TABLE,
				new String[] {"time", "loc_type", "lat", "lng", "city", "district"},
				null, null, null, null, "time DESC", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			BDLocation location = new BDLocation();
			location.setTime(cursor.getLong(0));
			location.setLocType(cursor.getInt(1));
			location.setLatitude(cursor.getDouble(2));
			location.setLongitude(cursor.getDouble(3));
			location.setCity(cursor.getString(4));
			location.setDistrict(cursor.getString(5));
			return location;
		} finally {
			// Closed in finally so the cursor is released on the empty-table return as well as on
			// success.
			cursor.close();
		}
	}

	public synchronized void deleteOlderThan(long time) {
		// The comparison is strict: with time 1000 a row at 999 is deleted and a row at 1000 is
		// kept.
		getDatabase().delete(TABLE, "time < ?", new String[] {String.valueOf(time)});
	}

	public synchronized void close() {
		if (helper != null) {
			helper.close();
			// Clearing the helper makes the next call open the database again through the current
			// service context.
			helper = null;
		}
	}
}
