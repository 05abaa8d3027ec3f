/*
 * Fills the base day-list request's hooks for a group album: the page query, the JSON array key
 * that holds the photos, a GroupAlbumDoc per entry, and the page's time range.
 */
package com.android.opo.album.group;

import android.graphics.Point;

import com.android.opo.BaseActivity;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a group album's photos, newest first, each with its uploader.
 */
public class GroupAlbumDayRH extends AlbumDayRH {

	public GroupAlbumDayRH(BaseActivity act, Point size, String nextId, int limit, String order, int firstPage, Album album) {
		super(act, size, nextId, limit, order, firstPage, album);
	}

	@Override
	protected String getURL() {
		String url = "https://photos-api.example/opoAPI/v2/albums/group/day?width=%d&height=%d&mode=0&nextId=%s&limit=%d&order=%s&firstPage=%d&albumId=%s";
		// Values fill the query in order. For example, a 200x200 size with limit 30 gives width
		// 200, height 200 and limit 30, followed by order, firstPage and the album id.
		return String.format(url, size.x, size.y, nextId, limit, order, firstPage, album.id);
	}

	@Override
	protected String getJSONArrayKey() {
		return "groupDocList";
	}

	@Override
	protected AlbumDoc genAlbumDoc() {
		return new GroupAlbumDoc();
	}

	@Override
	protected void setTimeSAndE(JSONObject jsonRslt) throws JSONException {
		// optInt gives 0 when a key is missing or not a number.
		timeS = jsonRslt.optInt("timeS");
		timeE = jsonRslt.optInt("timeE");
	}
}
