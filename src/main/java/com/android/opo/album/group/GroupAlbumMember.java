/*
 * Holds one group album member parsed from a JSON object, and treats two members as equal when
 * their userId strings match.
 */
package com.android.opo.album.group;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAlbumMember extends OPONode implements Serializable{
	public int id;
	public String userId;
	public String name;
	public int userType;
	public int sex;
	
	public Picture header = new Picture();
	
	@Override
	public void set(JSONObject obj) throws JSONException {
		super.set(obj);
		
		id = getInt(obj, "incrId");
		userId = getString(obj, "userId");
		
		// When head is absent or null, the default empty Picture stays, so header is never null.
		if (!obj.isNull("head")) {
			header.set(obj.getJSONObject("head"));
		}
		
		name = getString(obj, "name");
		sex = getInt(obj, "sex");
		userType = getInt(obj, "userType");
	}
	
	/**
	 * Compares userId alone, so contains or indexOf on a list match by user. The other member's
	 * userId must not be null.
	 */
	@Override
	public boolean equals(Object o) {

		if (o instanceof GroupAlbumMember) {
			GroupAlbumMember tmp = (GroupAlbumMember) o;
			if (tmp.userId.equals(userId)) {
				return true;
			}
		}
		
		return false;
	}
}
