/*
 * Gates service events with two flags. started controls whether sendMessage queues anything on the
 * service handler, and dispatch acts only while both started and active hold. dispatch also skips
 * the cycle on low battery and turns only what=22 into a location request. reset and stop both
 * clear active.
 */
package com.brinevia.location.sensor;

import android.os.Handler;
import android.os.Message;

import com.brinevia.location.cache.BatteryMonitor;
import com.brinevia.location.engine.LocationEngine;
import com.brinevia.location.service.LocationService;

/**
 * Internal event queue of the service. Events go through the service handler, which hands what=22
 * (periodic request) back to dispatch. Periodic requests start a fix only while the bus is active
 * (what=28) and not while the battery is low and not charging; what=41 resets it.
 */
public class EventBus {

	private static EventBus instance = null;

	private boolean started = false;
	/**
	 * Set through setActive; cleared by reset and stop.
	 */
	private boolean active = false;

	private EventBus() {
	}

	public static synchronized EventBus getInstance() {
		if (instance == null) {
			instance = new EventBus();
		}
		return instance;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		active = false;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Turns periodic requests off and drops the ones still queued.
	 */
	public void reset() {
		active = false;
		// The handler comes from the LocationService class of the service package. It can be null,
		// and then nothing is removed.
		Handler handler = LocationService.getHandler();
		if (handler != null) {
			handler.removeMessages(22);
		}
	}

	public void sendMessage(Message msg) {
		Handler handler = LocationService.getHandler();
		// Messages sent before start or while the handler is null are dropped, not kept for later.
		if (started && handler != null) {
			handler.sendMessage(msg);
		}
	}

	public void dispatch(Message msg) {
		if (!started || !active) {
			return;
		}
		// Low battery means a level from 0 to 15 while not charging. A level of 15 skips, 16
		// proceeds, and a negative level also proceeds.
		BatteryMonitor battery = BatteryMonitor.getInstance();
		// 电量低且未充电时跳过定时定位
		if (!battery.isCharging() && battery.getBatteryLevel() >= 0 && battery.getBatteryLevel() <= 15) {
			return;
		}
		// Messages other than 22 pass the checks but start nothing.
		if (msg.what == 22) {
			LocationEngine.getInstance().requestLocation();
		}
	}
}
