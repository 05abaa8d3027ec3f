/*
 * Exposes a single start that begins the periodic request cycle by starting AlarmScheduler; it
 * holds no state of its own.
 */
package com.brinevia.location.sensor;

import com.brinevia.location.cache.AlarmScheduler;

/**
 * Starts the periodic request cycle once a client has registered. Runs on the service thread, whose
 * Looper the alarm handler binds to.
 */
public class RequestScheduler {

	private static RequestScheduler instance = null;

	private RequestScheduler() {
	}

	public static synchronized RequestScheduler getInstance() {
		if (instance == null) {
			instance = new RequestScheduler();
		}
		return instance;
	}

	public void start() {
		AlarmScheduler.getInstance().start();
	}
}
