/*
 * Clients implement this to be called with every location result they receive.
 */
package com.brinevia.location;

/**
 * Receives each location result a client gets from the location service.
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);
}
