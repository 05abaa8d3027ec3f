package com.brinevia.location.config;

/**
 * Timing of the location service, in milliseconds.
 */
public class TimingConfig {

	// 定时唤醒的间隔；小于 10000 时 AlarmScheduler 不启动
	public static long alarmInterval = 60000;

	// 两次定位请求的最小间隔；比它新的定位结果直接从缓存返回
	public static long minRequestInterval = 20000;

	// 一次定位最多等待的时间
	public static long locateTimeout = 15000;
}
