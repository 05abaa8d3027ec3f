/*
 * Wraps a location service created directly in this process and talks to it through Messengers as
 * if it were bound. start creates the service, gets its binder from onBind, and sends messages 11
 * and then 15. Replies arrive on a main-thread handler, where a what of 21 carrying a BDLocation
 * stops everything and passes the location on. The service field is both the running flag and the
 * guard checked by start, stop and the handler.
 */
package com.android.opo.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinevia.location.AppContext;
import com.brinevia.location.BDLocation;
import com.brinevia.location.LLSInterface;
import com.brinevia.location.service.LocationService;

/**
 * Gets the device's current place once. start runs the location service in this process through
 * LLSInterface, registers with it and asks for one fix; the first result stops the service and goes
 * to MyLocationListener. A result other than 161/66 goes to the listener's onError.
 */
public class brineviaLocation {

	private Context context;
	private brineviaGetIndexListener listener;
	private MyLocationListener locationListener;

	private LLSInterface service = null;
	private Intent bindIntent = null;
	private Messenger serviceMessenger = null;
	private Messenger clientMessenger;
	private Handler handler;

	public brineviaLocation(Context context, brineviaGetIndexListener listener) {
		// Keeps the application context so this object does not hold an activity alive.
		this.context = context.getApplicationContext();
		this.listener = listener;
		locationListener = new MyLocationListener(listener);
		// Runs on the main looper, so listener callbacks come on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Ignores other message types, and any reply that arrives after stop has cleared
				// service.
				if (msg.what != 21 || service == null) {
					return;
				}
				Bundle data = msg.getData();
				// Sets the class loader so the parcelable BDLocation can be read back from the
				// bundle.
				data.setClassLoader(BDLocation.class.getClassLoader());
				BDLocation location = data.getParcelable("locStr");
				// 只定位一次
				stop();
				if (location != null) {
					onLocation(location);
				}
			}
		};
		clientMessenger = new Messenger(handler);
	}

	private void onLocation(BDLocation location) {
		locationListener.onReceiveLocation(location);
		// The listener always gets the location first; a type other than 161 or 66 then also
		// triggers onError with that type.
		if (location.getLocType() != 161 && location.getLocType() != 66) {
			listener.onError(location.getLocType());
		}
	}

	public void start() {
		// A second start while the service is running is ignored.
		if (service != null) {
			return;
		}
		AppContext.setServiceContext(context);
		service = new LocationService();
		service.onCreate(context);

		bindIntent = new Intent(context, LocationService.class);
		bindIntent.putExtra("key", "YOUR_AK");
		bindIntent.putExtra("sign", "YOUR_MCODE");
		// 服务停止时不结束应用进程
		bindIntent.putExtra("kill_process", true);
		// Wraps the binder returned by onBind for sending requests; replies come back to
		// clientMessenger through replyTo.
		serviceMessenger = new Messenger(service.onBind(bindIntent));

		send(11);
		send(15);
	}

	/**
	 * Safe to call at any time and more than once.
	 */
	public void stop() {
		if (service == null) {
			return;
		}
		send(12);
		// Unbind uses the same bindIntent that start passed to onBind.
		service.onUnBind(bindIntent);
		service.onDestroy();
		service = null;
		// Drops any queued reply so that no late result is delivered after stop.
		handler.removeMessages(21);
	}

	private void send(int what) {
		Message msg = Message.obtain(null, what);
		msg.replyTo = clientMessenger;
		try {
			// A RemoteException is caught and ignored, so a failed send fails silently.
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}
}
