/*
 * Models a life album: the album type with a public/private state and an optional member whose
 * album is being viewed. It fills itself from three response shapes (full, search result,
 * settings) and writes state back in toJSON.
 */
package com.android.opo.album.life;

import com.android.opo.album.Album;
import com.android.opo.album.group.GroupAlbumMember;
import com.android.opo.home.Picture;
import com.android.opo.setting.Theme;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeAlbum extends Album {

	/**
	 * Stays null for the user's own album; other classes show or hide editing controls based on
	 * this.
	 */
	public GroupAlbumMember member;//其中的某个成员的信息


	public LifeAlbum(){
		themeId = Theme.DEFAULT_VERSION_NAME;
		// Type 1 is the value SetLocalCoverRH checks to choose the life-album cover endpoint.
		type = 1;
	}

	@Override
	public void set(JSONObject obj) throws JSONException {
		super.set(obj);
		isPublic = getInt(obj, "state");
	}

	@Override
	public void setFindJSON(JSONObject obj) throws JSONException {
		id = getString(obj, "albumId");
		name = getString(obj, "name");
		desc = getString(obj, "desc");
		docNum = getInt(obj, "docNum");
		cover = new Picture();
		// cover is always a fresh Picture, even when the response has a null cover, so readers
		// never get null here.
		if(!obj.isNull("cover")){
			cover.set(obj.getJSONObject("cover"));
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = super.toJSON();
		obj.put("state", isPublic);
		return obj;
	}

	@Override
	public void setSettingJSON(JSONObject obj) throws JSONException {
		cover = new Picture();
		if(!obj.isNull("cover")){
			cover.set(obj.getJSONObject("cover"));
		}
		// Unlike setFindJSON, these direct getters throw JSONException when a key is missing.
		docNum = obj.getInt("docNum");
		name = obj.getString("name");
		desc = obj.getString("desc");
		isPublic = obj.getInt("state");
		// theme is likewise always non-null, and it keeps its defaults when "theme" is null.
		theme = new Theme();
		if(!obj.isNull("theme")){
			theme.set(obj.getJSONObject("theme"));
		}
	}
}
