/*
 * Builds the request URL for a group album's month listing. It reuses AlbumMonthRH and adds
 * albumId, albumUserId and nextId to the query.
 */
package com.android.opo.album.group;

import android.graphics.Point;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumMonthRH;

public class GroupAlbumMonthRH extends AlbumMonthRH {
	private String albumId;
	private String albumUserId;
	private String nextId;

	public GroupAlbumMonthRH(BaseActivity act, Point size, int dayFormat, int limit, String order, String albumId, String albumUserId, String nextId) {
		super(act, size, dayFormat, limit, order);
		
		this.albumId = albumId;
		this.albumUserId = albumUserId;
		this.nextId = nextId;
	}
	
	@Override
	protected String getURL() {
		String url = "https://photos-api.example/opoAPI/v2/albums/group/month?width=%d&height=%d&mode=2&dayFormat=%d&limit=%d&order=%s&albumId=%s&albumUserId=%s&nextId=%s";

		// size, dayFormat, limit and order are AlbumMonthRH fields set by its constructor. String
		// values are inserted as they are, without URL encoding.
		return String.format(url, size.x, size.y, dayFormat, limit, order, albumId, albumUserId, nextId);
	}
}
