/*
 * Runs a single fix session. start registers one listener for every enabled GPS or network
 * provider on the WorkerThread looper and posts a timeout on the same looper. Whichever comes
 * first, the first update or the timeout, calls finish, which ends the session and hands the
 * location (possibly null) to the FixListener given to start. locating, fixListener and the
 * pending timeout are cleared by stop, so a later start begins a fresh session.
 */
package com.brinevia.location.provider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.brinevia.location.AppContext;
import com.brinevia.location.config.TimingConfig;
import com.brinevia.location.sensor.WorkerThread;

/**
 * Runs one fix session at a time on the GPS and network providers. The session ends with the
 * first fix, or after TimingConfig.locateTimeout with the newest known position of the last five
 * minutes (null if none).
 */
public class LocationService {

	public interface FixListener {
		public void onFix(Location location);
	}

	/**
	 * 300000 ms; on timeout, known positions older than this are not used.
	 */
	private static final long LAST_KNOWN_MAX_AGE = 5 * 60 * 1000;

	private static LocationService instance = null;

	private boolean locating = false;
	private FixListener fixListener = null;
	private Handler handler = null;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Every session fix is also handed to ProviderManager so later timeouts can fall back
			// to it.
			ProviderManager.getInstance().keep(location);
			finish(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Falls back to the newest position no older than LAST_KNOWN_MAX_AGE, which is null
			// when there is none.
			finish(ProviderManager.getInstance().getLastLocation(LAST_KNOWN_MAX_AGE));
		}
	};

	private LocationService() {
	}

	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	public boolean isLocating() {
		return locating;
	}

	public void start(FixListener fixListener) {
		// A start while a session runs is ignored and keeps the first caller's listener.
		if (locating) {
			return;
		}
		if (handler == null) {
			// The Handler is created once and reused, so updates and the timeout share the
			// WorkerThread looper.
			handler = new Handler(WorkerThread.getHandlerThread().getLooper());
		}
		this.fixListener = fixListener;
		locating = true;

		boolean requested = false;
		if (hasPermission()) {
			LocationManager lm = ProviderManager.getInstance().getLocationManager();
			String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
			for (String provider : providers) {
				// An exception for one provider is swallowed so the other provider is still tried.
				try {
					if (lm.isProviderEnabled(provider)) {
						// Zero minimum time and distance, so any update is delivered; the first
						// one ends the session.
						lm.requestLocationUpdates(provider, 0, 0, listener, handler.getLooper());
						requested = true;
					}
				} catch (Exception e) {
				}
			}
		}
		// 没有可用的定位源时立即结束，只用已知位置
		handler.postDelayed(timeout, requested ? TimingConfig.locateTimeout : 0);
	}

	private boolean hasPermission() {
		Context context = AppContext.getServiceContext();
		return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
				Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
				|| context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
						Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	private void finish(Location location) {
		if (!locating) {
			return;
		}
		// The listener is read before stop because stop clears it. Stopping first also means the
		// listener can start a new session from inside onFix.
		FixListener l = fixListener;
		stop();
		if (l != null) {
			l.onFix(location);
		}
	}

	public void stop() {
		// Does nothing when no session runs, so a second stop or a stop after finish has no
		// effect.
		if (!locating) {
			return;
		}
		try {
			ProviderManager.getInstance().getLocationManager().removeUpdates(listener);
		} catch (Exception e) {
		}
		if (handler != null) {
			handler.removeCallbacks(timeout);
		}
		fixListener = null;
		locating = false;
	}
}
