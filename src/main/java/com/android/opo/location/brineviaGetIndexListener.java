/*
 * Callback that receives a located Address or an integer error code.
 */
package com.android.opo.location;

import com.android.opo.home.Address;

public interface brineviaGetIndexListener {
	public void getAddress(Address addr);
	public void onError(int errorCode);
}
