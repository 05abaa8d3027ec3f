/*
 * Produces a location result for the registered clients. requestLocation first serves a fresh
 * cached fix; otherwise it starts a LocationService session. A missing device fix becomes a
 * failure result at once, while a real fix is resolved by two HTTP calls on the background
 * executor and the result is posted back through Dispatcher. onResult clears the in-flight flag,
 * caches only successful results and hands every result to ClientManager. shutdown makes this
 * instance ignore further requests and results.
 */
package com.brinevia.location.engine;

import android.location.Location;

import com.brinevia.location.BDLocation;
import com.brinevia.location.cache.CacheManager;
import com.brinevia.location.config.AuthConfig;
import com.brinevia.location.provider.LocationService;
import com.brinevia.location.provider.ProviderManager;
import com.brinevia.location.provider.ScanManager;
import com.brinevia.location.sensor.ClientManager;
import com.brinevia.location.sensor.SensorTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns a device fix into a BDLocation: converts the position to map coordinates (geoconv) and
 * looks up its city and district (geocoder), then sends the result to every client. Runs on the
 * service thread; the HTTP calls run on the background thread. One request at a time: clients that
 * ask meanwhile get the running request's result.
 */
public class LocationEngine {

	private static final String MAP_API = "http://api.map.brinevia.com/";

	private static LocationEngine instance = null;

	/**
	 * requesting is set while a session or its HTTP lookups run and is cleared in onResult or
	 * shutdown. shut stays true for the rest of this instance's life.
	 */
	private boolean requesting = false;
	private boolean shut = false;

	private LocationEngine() {
	}

	public static synchronized LocationEngine getInstance() {
		if (instance == null) {
			instance = new LocationEngine();
		}
		return instance;
	}

	public void requestLocation() {
		// A call while a request runs does nothing. The caller still gets the running request's
		// result, because deliver sends to every client.
		if (requesting || shut) {
			return;
		}
		// 最小间隔内的结果直接从缓存返回
		BDLocation cached = CacheManager.getInstance().getFreshLocation();
		if (cached != null) {
			ClientManager.getInstance().deliver(cached);
			return;
		}

		// Set before the session starts, so a call arriving while it runs is turned away by the
		// check above.
		requesting = true;
		SensorTracker.getInstance().maybeProbePressure();
		LocationService.getInstance().start(new LocationService.FixListener() {
			@Override
			public void onFix(final Location location) {
				// Null means the session ended with no fix and no known position within its age
				// limit.
				if (location == null) {
					BDLocation result = new BDLocation();
					result.setTime(System.currentTimeMillis());
					// 有定位手段却没有结果算定位失败，什么都没有则是缺少定位依据
					if (ProviderManager.getInstance().hasEnabledProvider()
							|| ScanManager.getInstance().hasScanResults()) {
						// Code 167 when a provider is on or a Wi-Fi scan saw access points, 62
						// when neither holds.
						result.setLocType(167);
					} else {
						result.setLocType(62);
					}
					onResult(result);
					return;
				}
				// The HTTP lookups block, so they run on the background executor. The result is
				// then posted to the Dispatcher handler, where onResult runs.
				Dispatcher.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						final BDLocation result = resolve(location);
						Dispatcher.getInstance().post(new Runnable() {
							@Override
							public void run() {
								onResult(result);
							}
						});
					}
				});
			}
		});
	}

	private void onResult(BDLocation result) {
		// A result arriving after shutdown is dropped without touching the cache or the clients.
		if (shut) {
			return;
		}
		requesting = false;
		// Only code 161 is cached, so a failed lookup never replaces a good cached fix.
		if (result.getLocType() == 161) {
			CacheManager.getInstance().put(result);
		}
		ClientManager.getInstance().deliver(result);
	}

	/**
	 * 161 on success, 63 when the map API cannot be reached, 167 when it refuses or answers
	 * something unreadable.
	 */
	private BDLocation resolve(Location location) {
		BDLocation result = new BDLocation();
		result.setTime(System.currentTimeMillis());
		// The device coordinates are set first so a failed lookup still returns them. They are
		// replaced by the map coordinates only after both calls succeed.
		result.setLatitude(location.getLatitude());
		result.setLongitude(location.getLongitude());
		try {
			// 设备坐标转为地图坐标，注意 lng 在前
			JSONObject conv = httpGet(MAP_API + "geoconv/v1/?" + AuthConfig.getAuthParams()
					+ "&from=1&to=5&coords=" + location.getLongitude() + "," + location.getLatitude());
			// A nonzero status in the body gives 167, the same as an unreadable body.
			if (conv.getInt("status") != 0) {
				result.setLocType(167);
				return result;
			}
			JSONArray points = conv.getJSONArray("result");
			// Only the first converted point is used; x is the longitude and y the latitude.
			double lng = points.getJSONObject(0).getDouble("x");
			double lat = points.getJSONObject(0).getDouble("y");

			// The geocoder takes the converted point with latitude first.
			JSONObject geo = httpGet(MAP_API + "geocoder/v2/?" + AuthConfig.getAuthParams()
					+ "&location=" + lat + "," + lng + "&output=json&pois=0");
			if (geo.getInt("status") != 0) {
				result.setLocType(167);
				return result;
			}
			JSONObject component = geo.getJSONObject("result").getJSONObject("addressComponent");
			result.setLatitude(lat);
			result.setLongitude(lng);
			result.setCity(component.getString("city"));
			result.setDistrict(component.getString("district"));
			result.setLocType(161);
		} catch (IOException e) {
			result.setLocType(63);
		} catch (JSONException e) {
			result.setLocType(167);
		}
		return result;
	}

	private JSONObject httpGet(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			int status = conn.getResponseCode();
			// Statuses of 400 and above expose their body only through getErrorStream, which can
			// be null. Either body is read completely before the status is checked.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			// Any status other than 200, including other 2xx and 3xx codes, is reported as a
			// JSONException, so resolve treats it as 167.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new JSONException("http " + status);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * This instance stays shut for good. Clearing the shared instance lets the next getInstance
	 * create a fresh engine, and the identity check keeps an older engine from clearing a newer
	 * one.
	 */
	public void shutdown() {
		shut = true;
		requesting = false;
		LocationService.getInstance().stop();
		synchronized (LocationEngine.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
