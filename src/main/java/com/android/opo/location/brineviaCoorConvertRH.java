/*
 * Sends a batch of longitude/latitude pairs to the remote coordinate conversion service in one GET
 * request and maps each converted point back to the index it had in the caller's list. The
 * constructor builds the coords parameter and the position table, getFinalURL inserts that
 * parameter into the URL, and unpack fills mapResult once the response arrives.
 */
package com.android.opo.location;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class brineviaCoorConvertRH extends RequestHandler {

	private String param = "";
	
	public Map<Integer, double[]> mapResult = new HashMap<Integer, double[]>();
	
	/**
	 * Holds the input indexes of the pairs actually sent, in send order; the i-th result item
	 * belongs to validPos.get(i).
	 */
	private List<Integer> validPos = new ArrayList<Integer>();
	public brineviaCoorConvertRH(BaseActivity act, List<double[]> lngAndLatArray) {
		super(act);
		for (int i = 0; i < lngAndLatArray.size(); i++) {
			double[] lngAndLat = lngAndLatArray.get(i);
			// Pairs at exactly (0,0) are skipped, so for input [(0,0),(116.3,39.9)] the parameter
			// is "116.3,39.9" and validPos is [1].
			if (lngAndLat[0] == 0 && lngAndLat[1] == 0) {
				continue;
			}
			// 注意，lng必须在前
			if (validPos.size() > 0) {
				param += ";" + lngAndLat[0] + "," + lngAndLat[1];
			} else {
				param += lngAndLat[0] + "," + lngAndLat[1];
			}		
			validPos.add(i);
		}
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}
	
	@Override
	protected String getFinalURL() {
		String url = "http://api.map.brinevia.com/geoconv/v1/?" +
				"ak=YOUR_AK" +
				"&mcode=YOUR_MCODE" +
				"&from=1&to=5" +
				"&coords=%s";
		url = String.format(url, param);
		return url;
	}
	
	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		code = json.getInt("status");
		if (code == 0) {		
			JSONArray resultArray = json.getJSONArray("result");
			// If the result count differs from the number sent, positions cannot be matched and
			// mapResult stays empty.
			if (resultArray.length() == validPos.size()) {
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject lngAndLatJSON = resultArray.getJSONObject(i);
					int pos = validPos.get(i);
					double lng = lngAndLatJSON.getDouble("x");// 这个x 其实为经度 y为纬度
					double lat = lngAndLatJSON.getDouble("y");
					mapResult.put(pos, new double[] {lng ,lat});
				}
			}
		} else {
			failReason = json.getString("message");
		}
	}

}
