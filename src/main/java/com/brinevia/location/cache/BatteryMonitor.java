/*
 * Caches the latest battery level, status code and charging flag from ACTION_BATTERY_CHANGED
 * broadcasts for callers that read them through the getters. register attaches a receiver that
 * overwrites these fields on each broadcast. unregister detaches it and leaves the last values in
 * place.
 */
package com.brinevia.location.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.brinevia.location.AppContext;

public class BatteryMonitor {

	private static BatteryMonitor instance = null;

	/**
	 * True only while the plug type is AC or USB; it is reset at the start of every broadcast.
	 */
	private boolean charging = false;
	private String batteryStatus = null;
	private BatteryReceiver receiver = null;
	/**
	 * Percentage from 0 to 100, or -1 before the first broadcast and whenever level or scale is
	 * missing or zero.
	 */
	private int batteryLevel = -1;

	private BatteryMonitor() {
	}

	public synchronized static BatteryMonitor getInstance() {
		if (instance == null) {
			instance = new BatteryMonitor();
		}
		return instance;
	}

	/**
	 * register the battery state monitor
	 */
	public void register() {
		// The battery broadcast is sticky, so registering delivers the current state right away
		// instead of waiting for a change.
		receiver = new BatteryReceiver();
		AppContext
				.getServiceContext()
				.registerReceiver(receiver,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public void unregister() {
		// Errors from unregistering are swallowed, and the reference is cleared either way.
		if (receiver != null) {
			try {
				AppContext.getServiceContext().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		receiver = null;
	}
	
	public String getBatteryStatus() {
		return batteryStatus;
	}
	
	public boolean isCharging() {
		return charging;
	}
	
	public int getBatteryLevel() {
		return this.batteryLevel;
	}
	
	/**
	 * 接收电量变化广播，更新电量百分比和充电状态
	 * 状态码：4 充电中，3 未充电，6 交流充电，5 USB 充电
	 */
	public class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					charging = false;
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
							0);
					int pluggedType = intent.getIntExtra(
							BatteryManager.EXTRA_PLUGGED, 0);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Example: level 45 with scale 50 gives 45*100/50 = 90. Integer division
					// truncates, and a level of 0 is reported as -1.
					if(level > 0 && scale > 0) {
						batteryLevel = level * 100 / scale;
					} else {
						batteryLevel = -1;
					}
					
					switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						batteryStatus = "4";
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						batteryStatus = "3";
						break;
					default:
						batteryStatus = null;
						break;
					}
					
					// The plug type is checked second and overrides the status code. Other plug
					// types, or no plug, keep the code from status and leave charging false.
					switch (pluggedType) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						batteryStatus = "6";
						charging = true;
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						batteryStatus = "5";
						charging = true;
						break;
					}
				}
			} catch (Exception e) {
				// Only the status code is cleared on failure; batteryLevel and charging keep
				// whatever was set before the error.
				batteryStatus = null;
			}
		}
	}

}
