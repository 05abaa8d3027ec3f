/*
 * Registers for scan-result broadcasts, requests one scan and records the size of the latest
 * result list. hasScanResults is true while that count is above zero; stop unregisters and resets
 * it to zero.
 */
package com.brinevia.location.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.brinevia.location.AppContext;

import java.util.List;

/**
 * Starts a Wi-Fi scan when the service starts and keeps how many access points the latest scan
 * saw, which tells whether the network provider has anything to locate with.
 */
public class ScanManager {

	private static ScanManager instance = null;

	private WifiManager wifiManager = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Number of access points in the last result list read. It is zero before any read, for an
	 * empty or null list and when reading failed.
	 */
	private int scanCount = 0;

	private ScanManager() {
	}

	public static synchronized ScanManager getInstance() {
		if (instance == null) {
			instance = new ScanManager();
		}
		return instance;
	}

	public void start() {
		// A non-null receiver means start already ran.
		if (receiver != null) {
			return;
		}
		Context context = AppContext.getServiceContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Without a WifiManager nothing is registered, so a later start tries again.
		if (wifiManager == null) {
			return;
		}
		// Reads the results the system already holds, so the count is set before any new scan
		// completes.
		readResults();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				readResults();
			}
		};
		context.registerReceiver(receiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		try {
			// Errors from the scan request are ignored; the count then comes only from earlier
			// results and later broadcasts.
			wifiManager.startScan();
		} catch (Exception e) {
			// 没有 Wi-Fi 权限
		}
	}

	private void readResults() {
		try {
			List<ScanResult> results = wifiManager.getScanResults();
			scanCount = results == null ? 0 : results.size();
		} catch (Exception e) {
			scanCount = 0;
		}
	}

	public void stop() {
		if (receiver != null) {
			try {
				AppContext.getServiceContext().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		receiver = null;
		// Reset so hasScanResults is false until the next start reads results.
		scanCount = 0;
	}

	public boolean hasScanResults() {
		return scanCount > 0;
	}
}
