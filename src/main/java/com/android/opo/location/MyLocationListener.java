/*
 * Receives fixes from the location library's callback and, only when the fix carries result code
 * 161 or 66, builds an Address from its latitude, longitude and city plus district and hands it to
 * the listener passed to the constructor. Other codes produce no listener call.
 */
package com.android.opo.location;

import com.android.opo.home.Address;
import com.brinevia.location.BDLocation;
import com.brinevia.location.BDLocationListener;

public class MyLocationListener implements BDLocationListener {
	
	private brineviaGetIndexListener indexListener;
	
	public MyLocationListener(brineviaGetIndexListener listener) {
		indexListener = listener;
	}
	@Override
	public void onReceiveLocation(BDLocation location) {
		StringBuffer sb = new StringBuffer(256);

		// Codes 161 and 66 are handled identically, and the name joins city and district with no
		// separator.
		if (location.getLocType() == 161) {
			Address address = new Address();
			address.lat = location.getLatitude();
			address.lng = location.getLongitude();
			address.name = location.getCity() + location.getDistrict();
			indexListener.getAddress(address);
		} else if (location.getLocType() == 66) {
			Address address = new Address();
			address.lat = location.getLatitude();
			address.lng = location.getLongitude();
			address.name = location.getCity() + location.getDistrict();
			indexListener.getAddress(address);
		} else if (location.getLocType() == 167) {
			sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@brinevia.com，会有人追查原因");
		} else if (location.getLocType() == 63) {
			sb.append("网络不同导致定位失败，请检查网络是否通畅");
		} else if (location.getLocType() == 62) {
			sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
		}
	}
}
