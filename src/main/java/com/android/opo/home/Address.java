/*
 * Serializable location node. set reads name, lat and lng from JSON, and toJSON writes the same
 * three keys back, so a round trip keeps all three.
 */
package com.android.opo.home;

import com.android.opo.OPONode;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a photo was taken. lat and lng 0/0 mean unknown.
 */
public class Address extends OPONode implements Serializable {

	private static final long serialVersionUID = 1l;

	public double lat;
	public double lng;
	public String name;

	public Address() {
		// name starts as "" so it is not null before set runs.
		name = "";
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		name = getString(json, "name");
		// A missing or non-numeric lat or lng becomes 0, which gives the 0/0 unknown marker.
		lat = json.optDouble("lat", 0);
		lng = json.optDouble("lng", 0);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("lat", lat);
		json.put("lng", lng);
		return json;
	}
}
