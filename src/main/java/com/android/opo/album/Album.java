/*
 * Holds one album's metadata parsed from server JSON and writes it back out with toJSON. Three
 * readers serve different responses. set takes the full record: it runs setHomeJSON first, then
 * adds the id range, the times and the album type. setHomeJSON takes the home-list keys, and
 * setListJSON refreshes only the cover, photo count and name from a day-list page. toJSON writes
 * every key that set and setHomeJSON read, but not isPublic, the action strings or theme.
 */
package com.android.opo.album;

import android.text.TextUtils;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;
import com.android.opo.setting.Theme;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Album extends OPONode implements Serializable {
	
	public Picture cover;
	public String name;
	public String desc;
	public int docNum;
	public String id;
	public String idS;
	public String idE;
	public String themeId;
	public int type;
	public int timeS;
	public int timeE;
	
	public int isPublic;
	
	public String setCoverAction;
	public String setTopAction;
	public String editPicAction;
	public String removeAction;
	
	public Theme theme;

	@Override
	public void set(JSONObject json) throws JSONException {
		// Runs first so that the keys below add to the home fields rather than replace them; cover
		// and themeId are then read a second time from the same JSON.
		setHomeJSON(json);
		idS = getString(json, "idS");
		idE = getString(json, "idE");
		cover = new Picture();
		if (!json.isNull("cover")) {
			cover.set(json.getJSONObject("cover"));
		}

		String versionName = getString(json, "versionName");
		// An empty or missing versionName leaves the previous themeId in place instead of blanking
		// it.
		if (!TextUtils.isEmpty(versionName)) {
			themeId = versionName;
		}
		timeS = getInt(json, "timeS");
		timeE = getInt(json, "timeE");
		type = getInt(json, "albumType");
	}
	
	public void setHomeJSON(JSONObject json) throws JSONException {
		id = getString(json, "albumId");
		name = getString(json, "albumName");
		desc = getString(json, "desc");
		docNum = getInt(json, "docNum");

		String versionName = getString(json, "versionName");
		if (!TextUtils.isEmpty(versionName)) {
			themeId = versionName;
		}
		cover = new Picture();
		if (!json.isNull("cover")) {
			cover.set(json.getJSONObject("cover"));
		}
	}
	
	public void setListJSON(JSONObject json) throws JSONException {
		// The cover is rebuilt as a fresh Picture, so a response without a cover leaves an empty
		// Picture rather than the old cover. The name key here is "name", not "albumName" as in
		// setHomeJSON.
		cover = new Picture();
		if (!json.isNull("cover")) {
			cover.set(json.getJSONObject("cover"));
		}
		docNum = getInt(json, "docNum");
		name = getString(json, "name");
	}
	
	public void setSettingJSON(JSONObject json) throws JSONException {
		
	}
	
	public void setFindJSON(JSONObject json) throws JSONException {
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("albumId", id);
		json.put("albumName", name);
		json.put("desc", desc);
		json.put("docNum", docNum);
		json.put("idS", idS);
		json.put("idE", idE);
		json.put("cover", cover.toJSON());
		json.put("versionName", themeId);
		json.put("timeS", timeS);
		json.put("timeE", timeE);
		json.put("albumType", type);
		return json;
	}

}
