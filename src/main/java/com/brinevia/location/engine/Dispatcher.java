/*
 * Routes engine work. execute hands a task to the shared single-thread executor, and post queues a
 * result on a Handler bound to the WorkerThread looper. start must run before post; until then
 * posted results are dropped.
 */
package com.brinevia.location.engine;

import android.os.Handler;

import com.brinevia.location.sensor.ResourceHolder;
import com.brinevia.location.sensor.WorkerThread;

/**
 * Moves engine work between threads: network and disk work goes to the background thread, results
 * come back to the service thread.
 */
public class Dispatcher {

	private static Dispatcher instance = null;

	private Handler handler = null;

	private Dispatcher() {
	}

	public static synchronized Dispatcher getInstance() {
		if (instance == null) {
			instance = new Dispatcher();
		}
		return instance;
	}

	public void start() {
		if (handler == null) {
			// Created once; later start calls keep the existing Handler.
			handler = new Handler(WorkerThread.getHandlerThread().getLooper());
		}
	}

	public void execute(Runnable work) {
		ResourceHolder.getExecutor().execute(work);
	}

	public void post(Runnable result) {
		if (handler != null) {
			handler.post(result);
		}
	}
}
