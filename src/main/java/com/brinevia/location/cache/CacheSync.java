/*
 * Coalesces fix writes. sync records the newest fix and queues at most one flush at a time on the
 * single background executor, and flush takes whatever is pending when it runs. If sync(A) and
 * sync(B) both arrive before the flush runs, only B reaches CacheStore. pending and scheduled are
 * guarded by this instance's monitor.
 */
package com.brinevia.location.cache;

import com.brinevia.location.BDLocation;
import com.brinevia.location.engine.Dispatcher;

/**
 * Writes new fixes of the in-memory cache to CacheStore on the background thread. Of several fixes
 * waiting, only the newest is written.
 */
public class CacheSync {

	private static CacheSync instance = null;

	private BDLocation pending = null;
	private boolean scheduled = false;

	private CacheSync() {
	}

	public static synchronized CacheSync getInstance() {
		if (instance == null) {
			instance = new CacheSync();
		}
		return instance;
	}

	public synchronized void sync(BDLocation location) {
		pending = location;
		if (!scheduled) {
			scheduled = true;
			// Queued only when no flush is outstanding; later calls just replace pending, which
			// that flush will pick up.
			Dispatcher.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					flush();
				}
			});
		}
	}

	private void flush() {
		BDLocation location;
		// Taking the fix and clearing scheduled under the lock means a sync arriving after this
		// point queues a fresh flush instead of being lost. The database write runs outside the
		// lock, so sync does not wait on it.
		synchronized (this) {
			location = pending;
			pending = null;
			scheduled = false;
		}
		if (location != null) {
			CacheStore.getInstance().save(location);
		}
	}

	/**
	 * Drops the fix still waiting to be written.
	 */
	public synchronized void release() {
		pending = null;
		scheduled = false;
	}
}
