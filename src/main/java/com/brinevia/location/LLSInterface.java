/*
 * The method set matches an Android Service's lifecycle (create, bind, unbind, destroy) plus a
 * version number.
 */
package com.brinevia.location;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The calls through which a host drives the location service implementation. onCreate takes the
 * host's Context, and the service reads it from AppContext.
 */
public interface LLSInterface {
	public double getVersion();

	public void onCreate(Context base);

	public IBinder onBind(Intent intent);

	public boolean onUnBind(Intent intent);

	public void onDestroy();
}
