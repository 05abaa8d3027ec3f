/*
 * Reverse-geocodes one latitude/longitude point through a GET request to the remote geocoder
 * service and exposes the returned province, city, district and street as public fields.
 * getFinalURL builds the request from the constructor's coordinates and unpack fills the fields,
 * so they stay null until a response with status 0 has been unpacked.
 */
package com.android.opo.location;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class brineviaLoctionRH extends RequestHandler {
	private double lat;
	private double lng;

	public String province;
	public String city;
	public String district;
	public String street;
	public String address;

	public brineviaLoctionRH(BaseActivity act, double lat, double lng) {
		super(act);
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getFinalURL() {
		// The order here is lat first, which is the reverse of the lng-first order in
		// brineviaCoorConvertRH.
		String param = lat + "," + lng;
		String url = "http://api.map.brinevia.com/geocoder/v2/?"
				+ "ak=YOUR_AK"
				+ "&mcode=YOUR_MCODE"
				+ "&location=%s" + "&output=json" + "&pois=0";
		url = String.format(url, param);

		return url;
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		code = json.getInt("status");
		if (code == 0) {
			JSONObject resultObj = json.getJSONObject("result");
			JSONObject addressInfo = resultObj
					.getJSONObject("addressComponent");
			province = addressInfo.getString("province");
			city = addressInfo.getString("city");
			district = addressInfo.getString("district");
			street = addressInfo.getString("street");
			// The combined address leaves out province and street and uses no separator, matching
			// the name built in MyLocationListener.
			address = city + district;
		} else {
			failReason = json.getString("message");
		}
	}

}
