/*
 * Lazily creates one shared single-thread executor and releases it on request. Both methods lock
 * the class, so concurrent callers cannot create two executors.
 */
package com.brinevia.location.sensor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the resources the service shares between its parts: the background thread that runs
 * network and disk work off the service thread.
 */
public class ResourceHolder {

	private static ExecutorService executor = null;

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			// A single thread runs tasks in submission order, so engine lookups and cache writes
			// never run concurrently.
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "brinevia_location_io");
					// A daemon thread does not keep the JVM alive on its own.
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executor;
	}

	/**
	 * Stops the background thread; work still queued is dropped. The next getExecutor starts a
	 * new one.
	 */
	public static synchronized void release() {
		if (executor != null) {
			// shutdownNow interrupts a running task and discards the queue. Clearing the field
			// lets the next getExecutor build a new thread.
			executor.shutdownNow();
			executor = null;
		}
	}
}
