/*
 * Extends the album theme with the notice button icon. set fills the base fields first, then reads
 * noticeIcon from the "notice_ic" key of the same JSON.
 */
package com.android.opo.album.group;

import com.android.opo.album.AlbumTheme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theme of a group album screen: adds the notice button icon.
 */
public class GroupAlbumTheme extends AlbumTheme {

	/** File name in the theme folder. */
	public String noticeIcon;

	public GroupAlbumTheme() {
	}

	@Override
	public void set(JSONObject job) throws JSONException {
		super.set(job);
		noticeIcon = getString(job, "notice_ic");
	}
}
