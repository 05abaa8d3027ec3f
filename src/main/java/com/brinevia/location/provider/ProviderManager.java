/*
 * Owns the LocationManager handle and the newest Location seen. That location is fed both by a
 * passive listener, which start registers on the WorkerThread looper, and by keep calls from fix
 * sessions. getLastLocation merges in the providers' own last known positions before applying an
 * age limit. stop unregisters the listener and forgets both the handle and the stored location, so
 * a restart fetches them again.
 */
package com.brinevia.location.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brinevia.location.AppContext;
import com.brinevia.location.sensor.WorkerThread;

/**
 * Registers with the LocationManager while the service runs: listens passively to the fixes any
 * app gets, and answers which providers are on and what the newest known position is.
 */
public class ProviderManager {

	private static ProviderManager instance = null;

	private LocationManager locationManager = null;
	private LocationListener passiveListener = null;
	/**
	 * Guarded by this instance's monitor and replaced only by a location at least as new.
	 */
	private Location lastLocation = null;

	private ProviderManager() {
	}

	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
		}
		return instance;
	}

	public void start() {
		// Already listening; a second start registers nothing.
		if (passiveListener != null) {
			return;
		}
		passiveListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				keep(location);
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
		// When registration throws, passiveListener goes back to null, so a later start tries
		// again and stop has nothing to remove.
		try {
			getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
					passiveListener, WorkerThread.getHandlerThread().getLooper());
		} catch (Exception e) {
			// 没有定位权限或没有被动定位
			passiveListener = null;
		}
	}

	public void stop() {
		if (locationManager != null && passiveListener != null) {
			try {
				locationManager.removeUpdates(passiveListener);
			} catch (Exception e) {
			}
		}
		passiveListener = null;
		// 下次启动时重新取得，服务可能换了 Context
		locationManager = null;
		synchronized (this) {
			lastLocation = null;
		}
	}

	public LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) AppContext.getServiceContext()
					.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	/**
	 * Any exception while asking counts as no provider enabled.
	 */
	public boolean hasEnabledProvider() {
		try {
			return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized void keep(Location location) {
		// A null location is ignored. An equal time replaces the stored one, so of two fixes
		// stamped the same the later call wins.
		if (location != null
				&& (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
			lastLocation = location;
		}
	}

	/**
	 * The newest position seen or known to the providers, or null when it is older than maxAge ms.
	 */
	public Location getLastLocation(long maxAge) {
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			try {
				// The providers' last known positions go through keep, so an older one never
				// displaces a newer stored location. Failures for a provider are ignored.
				keep(getLocationManager().getLastKnownLocation(provider));
			} catch (Exception e) {
			}
		}
		synchronized (this) {
			// With maxAge 300000, a location 240000 ms old is returned; one 360000 ms old gives
			// null but stays stored.
			if (lastLocation != null
					&& System.currentTimeMillis() - lastLocation.getTime() <= maxAge) {
				return lastLocation;
			}
		}
		return null;
	}
}
