/*
 * Fetches the members of one group album with a GET request that carries the user's token as a
 * header, and parses the reply into lstMember.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupAlbumMemberRH extends RequestHandler {
	private String albumId;
	
	public List<GroupAlbumMember> lstMember;
	
	public GroupAlbumMemberRH(BaseActivity act, String albumId) {
		super(act);
		
		// The token is read when the handler is built, so a user must be logged in by then.
		mapHeader.put("token", UserMgr.get().uInfo.token);
		
		this.albumId = albumId;
		
		lstMember = new ArrayList<GroupAlbumMember>();
	}
	
	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		String url = "https://photos-api.example/opoAPI/v2/albums/group/member?albumId=%s";
		return String.format(url, albumId);
	}

	@Override
	protected void unpack(String jsonData) throws JSONException {
		// The body must be a top-level JSON array. Each object becomes one member, appended in
		// reply order, and an empty array leaves the list empty.
		JSONArray ary = new JSONArray(jsonData);
		for (int i = 0; i < ary.length(); i++) {
			GroupAlbumMember member = new GroupAlbumMember();
			member.set(ary.getJSONObject(i));
			lstMember.add(member);
		}
	}

}
