/*
 * Keeps a one-shot wake-up alarm re-armed in a chain and uses it to trigger periodic location
 * requests. start registers a broadcast receiver and arms the first RTC_WAKEUP alarm. When the
 * alarm fires, the receiver posts message 1 to a handler, whose checkAndRequest arms the next
 * alarm and may post message 22 to the EventBus. stop posts message 2, so cleanup runs through the
 * same handler queue as refreshes.
 */
package com.brinevia.location.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.brinevia.location.AppContext;
import com.brinevia.location.config.TimingConfig;
import com.brinevia.location.sensor.EventBus;
import com.brinevia.location.provider.LocationService;

public class AlarmScheduler {

	/**
	 * Single shared instance, created lazily under the class lock in getInstance.
	 */
	private static AlarmScheduler instance = null;

	private boolean started = false;
	private Handler handler = null;
	private AlarmManager alarmManager = null;
	private AlarmReceiver receiver = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Time of the last accepted request, or of start; it gates both the 1000 ms debounce and the
	 * minRequestInterval throttle.
	 */
	private long lastCheckTime = 0;

	private AlarmScheduler() {
	}

	public static synchronized AlarmScheduler getInstance() {
		if (instance == null) {
			instance = new AlarmScheduler();
		}
		return instance;
	}

	/**
	 * Called from the handler. Calls within 1000 ms of lastCheckTime do nothing, so a burst of
	 * refresh messages neither re-arms the alarm nor sends a request.
	 */
	private void checkAndRequest() {
		if (System.currentTimeMillis() - lastCheckTime >= 1000) {
			// Cancels any alarm still pending so only one is armed, then arms a new one
			// alarmInterval from now; each alarm fires once, so this keeps the chain going.
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent = null;
			}

			if (pendingIntent == null) {
				Intent intent = new Intent(
						"com.brinevia.location.autonotifyloc_6.2.2");
				pendingIntent = PendingIntent.getBroadcast(
						AppContext.getServiceContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + TimingConfig.alarmInterval,
						pendingIntent);
			}

			Message msg = new Message();
			msg.what = 22;

			// 距上次请求已超过最小间隔时才发送定位请求
			if (System.currentTimeMillis() - lastCheckTime >= TimingConfig.minRequestInterval) {
				// lastCheckTime advances before the locating check, so a request skipped during a
				// fix still starts a new interval.
				lastCheckTime = System.currentTimeMillis();

				// 定位服务正在定位时不再重复发送请求
				if (LocationService.getInstance().isLocating()) {
					return;
				}
				EventBus.getInstance().sendMessage(msg);
			}
		}
	}

	private void cleanup() {
		if (started == false) {
			return;
		}

		// Errors from cancel or unregisterReceiver are swallowed, so the fields below are still
		// cleared and start can run again.
		try {
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent = null;
			}
			AppContext.getServiceContext().unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		alarmManager = null;
		receiver = null;
		handler = null;
		started = false;
	}

	private class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (started == false) {
				return;
			}

			String action = intent.getAction();
			if (!action.equals("com.brinevia.location.autonotifyloc_6.2.2")) {
				return;
			}

			if (handler != null) {
				// The alarm that sent this broadcast is spent, so its reference is dropped before
				// checkAndRequest arms the next one.
				pendingIntent = null;
				handler.sendEmptyMessage(1);
			}
		}
	}

	public void start() {
		if (started)
			return;

		// Intervals under 10000 ms leave the scheduler unstarted, so stop and both refresh methods
		// then do nothing.
		if (TimingConfig.alarmInterval >= 10000) {
			if (handler == null) {
				// The no-argument Handler binds to the calling thread's Looper, so start must run
				// on a thread that has one.
				handler = new Handler() {

					@Override
					public void handleMessage(final Message msg) {
						switch (msg.what) {
						case 1:
							try {
								checkAndRequest();
							} catch (Exception e) {
							}
							break;
						case 2:
							try {
								cleanup();
							} catch (Exception e) {
							}
							break;
						}
					}

				};
			}

			alarmManager = (AlarmManager) AppContext.getServiceContext()
					.getSystemService(Context.ALARM_SERVICE);
			receiver = new AlarmReceiver();
			AppContext
					.getServiceContext()
					.registerReceiver(
							receiver,
							new IntentFilter(
									"com.brinevia.location.autonotifyloc_6.2.2"));

			Intent intent = new Intent("com.brinevia.location.autonotifyloc_6.2.2");
			pendingIntent = PendingIntent.getBroadcast(
					AppContext.getServiceContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + TimingConfig.alarmInterval, pendingIntent);

			started = true;
			// Start counts as a request time, so the first EventBus message comes at least
			// minRequestInterval after start.
			lastCheckTime = System.currentTimeMillis();
		}
	}

	public void stop() {
		if (!started || handler == null)
			return;
		// Cleanup runs later on the handler thread, so started stays true until message 2 is
		// handled.
		handler.sendEmptyMessage(2);
	}

	public void requestRefresh() {
		if (!started || handler == null) {
			return;
		}

		handler.sendEmptyMessage(1);
	}

	/**
	 * Posts the same message as requestRefresh, so it is still subject to the debounce and
	 * throttle in checkAndRequest.
	 */
	public void forceRefresh() {
		if (!started || handler == null) {
			return;
		}

		handler.sendEmptyMessage(1);
	}
}
