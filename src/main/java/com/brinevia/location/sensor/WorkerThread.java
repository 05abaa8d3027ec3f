/*
 * Hands out one shared HandlerThread, started before it is returned, so callers can take its
 * Looper at once.
 */
package com.brinevia.location.sensor;

import android.os.HandlerThread;

/**
 * The one thread per process on which the location service handles its messages. Handed out
 * started, so its Looper is ready.
 */
public class WorkerThread {

	private static HandlerThread handlerThread = null;

	public static synchronized HandlerThread getHandlerThread() {
		// A thread that has ended is replaced by a newly started one, so callers always get a live
		// thread.
		if (handlerThread == null || !handlerThread.isAlive()) {
			handlerThread = new HandlerThread("brinevia_location_worker");
			handlerThread.start();
		}
		return handlerThread;
	}
}
