/*
 * Parses a life album photo like any album photo, then takes docId from the "docId" key, replacing
 * whatever the base set there.
 */
package com.android.opo.album.life;

import com.android.opo.album.AlbumDoc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A life album photo.
 */
public class LifeAlbumDoc extends AlbumDoc {

	@Override
	public void set(JSONObject json) throws JSONException {
		super.set(json);
		docId = getString(json, "docId");
	}
}
