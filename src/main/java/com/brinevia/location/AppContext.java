/*
 * setServiceContext stores the application context of whatever Context it gets and switches
 * isServing on. The getter returns null before that call.
 */
package com.brinevia.location;

import android.content.Context;

/**
 * Process-wide holder of the Context the location service runs in, and of the flag that lets the
 * service handle client messages. The host sets both before it calls LLSInterface.onCreate.
 */
public class AppContext {

	private static Context serviceContext = null;

	// 为 false 时服务忽略所有客户端消息
	public static boolean isServing = false;

	public static Context getServiceContext() {
		return serviceContext;
	}

	public static void setServiceContext(Context context) {
		// Keeping the application context means a passed Activity or Service is not retained.
		serviceContext = context.getApplicationContext();
		isServing = true;
	}
}
