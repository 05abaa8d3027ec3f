/*
 * Fetches a life album's month overview, sending the userId header as either the member's id or
 * empty.
 */
package com.android.opo.album.life;

import android.graphics.Point;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumMonthRH;

public class LifeAlbumMonthRH extends AlbumMonthRH {
	public LifeAlbumMonthRH(BaseActivity act, Point size, int dayFormat,int limit,String order) {
		super(act, size, dayFormat, limit,order);
		// Same as the other constructor with an empty userId, meaning the user's own album.
		mapHeader.put("userId", "");
	}

	public LifeAlbumMonthRH(BaseActivity act, Point size, int dayFormat,int limit,String order,String userId) {
		super(act, size, dayFormat, limit,order);
		mapHeader.put("userId", userId);
	}

	@Override
	protected String getURL() {
		// nextId is not part of this URL; paging uses only dayFormat, limit and order.
		String URL = String.format("http://api.example/opoAPI/v2/albums/life/month?width=%d&height=%d&mode=2&dayFormat=%d&limit=%d&order=%s",
				size.x,size.y,dayFormat,limit,order);
		return URL;
	}
}
