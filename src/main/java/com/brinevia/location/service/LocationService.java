/*
 * Runs location components inside an Android service, with all lifecycle and client work funneled
 * through ServiceHandler on one worker looper so it executes serially. onCreate builds the handler
 * and a Messenger over it, then posts message 0 to start components. onBind hands clients that
 * Messenger's binder, so their messages queue on the same looper. onDestroy posts message 1, which
 * stops components and may end the process. Client codes are acted on only while
 * AppContext.isServing is true, but 0 and 1 are handled regardless.
 */
package com.brinevia.location.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.brinevia.location.AppContext;
import com.brinevia.location.LLSInterface;
import com.brinevia.location.cache.AlarmScheduler;
import com.brinevia.location.cache.BatteryMonitor;
import com.brinevia.location.cache.CacheManager;
import com.brinevia.location.cache.CacheStore;
import com.brinevia.location.engine.LocationEngine;
import com.brinevia.location.provider.ScanManager;
import com.brinevia.location.sensor.EventBus;
import com.brinevia.location.sensor.RequestScheduler;
import com.brinevia.location.sensor.ResourceHolder;
import com.brinevia.location.sensor.WorkerThread;

public class LocationService extends Service implements LLSInterface {
	@Override
	public double getVersion() {
		return 6.22;
	}

	/**
	 * Static so getHandler can expose it to other code; it stays null until onCreate runs, so
	 * earlier callers get null.
	 */
	static ServiceHandler serviceHandler = null;
	public static Handler getHandler(){
		return serviceHandler;
	}
	
	private Looper looper;
	private HandlerThread handlerThread;
	Messenger messenger = null;
	private static long startTime = 0;
	/**
	 * Set only in onBind from the "kill_process" extra; Bundle.getBoolean gives false when the key
	 * is absent.
	 */
	private boolean killProcess = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Extras are read on every bind, so a later bind with extras overwrites AuthConfig and
		// killProcess; a bind without extras keeps the earlier values.
		Bundle extra = intent.getExtras();
		if (extra != null) {
			com.brinevia.location.config.AuthConfig.key = extra
					.getString("key");
			com.brinevia.location.config.AuthConfig.sign = extra.getString("sign");
			killProcess = extra.getBoolean("kill_process");
		}
		// Every client receives the same Messenger, so all their messages are delivered to
		// serviceHandler in posting order.
		return messenger.getBinder();
	}

	@Override
	public void onCreate(Context base) {
		startTime = System.currentTimeMillis();
		handlerThread = WorkerThread.getHandlerThread();
		looper = handlerThread.getLooper();
		// The handler is bound to the worker looper, not the main one, so handleMessage, startup
		// and shutdown all run on that worker thread.
		serviceHandler = new ServiceHandler(looper);
		messenger = new Messenger(serviceHandler);
		// Startup is posted rather than called, so it runs on the worker thread ahead of any
		// client message queued after it.
		serviceHandler.sendEmptyMessage(0);

		Log.d("brinevia_location_service",
				"brinevia location service start1 ..." + android.os.Process.myPid());
	}

	@Override
	public void onDestroy() {
		// Shutdown is queued behind messages already pending, so those are handled first.
		serviceHandler.sendEmptyMessage(1);
		Log.d("brinevia_location_service",
				"brinevia location service stop ...");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnBind(Intent intent) {
		return false;
	}
	
	private void initComponents() {
		com.brinevia.location.provider.ProviderManager.getInstance().start();
		ScanManager.getInstance().start();
		com.brinevia.location.config.AuthConfig.init();
		EventBus.getInstance().start();
		com.brinevia.location.engine.Dispatcher.getInstance().start();

		BatteryMonitor.getInstance().register();
		CacheManager.getInstance().start();
	}

	/**
	 * Runs on the worker thread for message 1; the cache store is closed before the cache manager
	 * stops, and client registrations are cleared near the end.
	 */
	private void stopComponents() {
		ScanManager.getInstance().stop();
		LocationEngine.getInstance().shutdown();
		com.brinevia.location.provider.LocationService.getInstance().stop();
		CacheStore.getInstance().close();
		CacheManager.getInstance().stop();
		BatteryMonitor.getInstance().unregister();
		AlarmScheduler.getInstance().stop();
		com.brinevia.location.provider.ProviderManager.getInstance().stop();
		EventBus.getInstance().stop();
		ResourceHolder.release();
		com.brinevia.location.sensor.ClientManager.getInstance().clear();
		com.brinevia.location.cache.CacheSync.getInstance().release();
		Log.d("brinevia_location_service", "brinevia location service has stoped ...");
		// the process is ended unless the binding client passed kill_process = true
		if (!killProcess) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	private void registerClient(Message message){
		Log.d("brinevia_location_service", "brinevia location service register ...");
		com.brinevia.location.sensor.ClientManager.getInstance().register(message);
		// The return value is ignored; the call is made only so that whatever getInstance does
		// happens before the cache manager is told about the client.
		LocationEngine.getInstance();

		CacheManager.getInstance().onClientRegistered();
		
        RequestScheduler.getInstance().start();

	}
	
	private void unregisterClient(Message message){
		com.brinevia.location.sensor.ClientManager.getInstance().unregister(message);
	}
	
	private void dispatchRequest(Message message){
		com.brinevia.location.sensor.ClientManager.getInstance().handleRequest(message);
	}

	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// While isServing is false, every client code below is dropped without reply.
			if (AppContext.isServing) {
				switch (msg.what) {
				
				case 12:
					unregisterClient(msg);
					break;
					
				case 11:
					registerClient(msg);
					break;
				case 15:
					dispatchRequest(msg);
					break;
					
				case 401:
					try {
						msg.getData();
					} catch (Exception e) {
						break;
					}
					
					break;
				case 22:
					EventBus.getInstance().dispatch(msg);
					break;
				case 28:
					EventBus.getInstance().setActive(true);
					break;
				case 41:
					EventBus.getInstance().reset();
					break;
				default:
					break;
				}
			}// end if

			// Tested outside the gate, so start and stop work even when isServing is false; 0 and
			// 1 match no case above and fall to default.
			if (msg.what == 1) {
				stopComponents();
			}
			
			if (msg.what == 0) {
				initComponents();
			}

			super.handleMessage(msg);
		}
	}

}
