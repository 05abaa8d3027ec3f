/*
 * start loads the newest stored fix, and put replaces it and hands it to CacheSync.
 * getFreshLocation answers from memory while the fix is young enough. stop clears memory and the
 * prune flag, so each run starts clean.
 */
package com.brinevia.location.cache;

import com.brinevia.location.BDLocation;
import com.brinevia.location.config.TimingConfig;

/**
 * The location cache: the newest fix in memory, backed by CacheStore. A fix younger than
 * TimingConfig.minRequestInterval is answered from here as loc type 66.
 */
public class CacheManager {

	// 数据库中的定位结果保留一天
	private static final long KEEP_TIME = 24 * 60 * 60 * 1000L;

	private static CacheManager instance = null;

	private BDLocation latest = null;
	private boolean pruned = false;

	private CacheManager() {
	}

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public synchronized void start() {
		latest = CacheStore.getInstance().loadLatest();
	}

	public synchronized void stop() {
		latest = null;
		pruned = false;
	}

	/**
	 * The first client of a service run clears fixes older than a day from the database.
	 */
	public void onClientRegistered() {
		// Runs once per service run, because pruned is reset only by stop.
		if (!pruned) {
			pruned = true;
			// The cutoff is now minus 86,400,000 ms.
			CacheStore.getInstance().deleteOlderThan(System.currentTimeMillis() - KEEP_TIME);
		}
	}

	public synchronized BDLocation getFreshLocation() {
		if (latest == null
				|| System.currentTimeMillis() - latest.getTime() >= TimingConfig.minRequestInterval) {
			return null;
		}
		// Copies the fix so changing its type to 66 leaves the stored fix untouched.
		BDLocation location = new BDLocation(latest);
		location.setLocType(66);
		return location;
	}

	public synchronized void put(BDLocation location) {
		// Stores the caller's object itself, so later changes to it show up in the cache.
		latest = location;
		CacheSync.getInstance().sync(location);
	}
}
