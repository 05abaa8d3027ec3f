package com.android.opo.album.group;

import com.android.opo.album.Album;
import com.android.opo.home.Picture;
import com.android.opo.setting.Theme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group album: shared by its members, led by an admin.
 */
public class GroupAlbum extends Album {

	/** Never null; "" when there is no notice. */
	public String notice = "";
	public int userNum;
	/** 1 admin, 0 member, -1 not a member. */
	public int userType;
	/** 1 = members may upload, 0 = only the admin. */
	public int upload;

	public GroupAlbum() {
		themeId = Theme.DEFAULT_VERSION_NAME;
		type = 2;
	}

	public boolean isAdmini() {
		return userType == 1;
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		super.set(json);
		setGroupJSON(json);
	}

	@Override
	public void setHomeJSON(JSONObject json) throws JSONException {
		super.setHomeJSON(json);
		setGroupJSON(json);
	}

	@Override
	public void setSettingJSON(JSONObject json) throws JSONException {
		cover = new Picture();
		if (!json.isNull("cover")) {
			cover.set(json.getJSONObject("cover"));
		}
		docNum = getInt(json, "docNum");
		name = getString(json, "name");
		desc = getString(json, "desc");
		isPublic = getInt(json, "isPublic");
		setGroupJSON(json);
	}

	@Override
	public void setFindJSON(JSONObject json) throws JSONException {
		setHomeJSON(json);
		userType = -1;
	}

	private void setGroupJSON(JSONObject json) {
		notice = getString(json, "annoucement");
		userNum = getInt(json, "userNum");
		userType = getInt(json, "userType");
		upload = getInt(json, "upload");
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put("annoucement", notice);
		json.put("userNum", userNum);
		json.put("userType", userType);
		json.put("upload", upload);
		return json;
	}
}
