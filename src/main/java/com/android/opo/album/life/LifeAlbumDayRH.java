/*
 * Fetches one page of a life album's day list. It sends the viewed member's userId as a header, or
 * an empty one for the user's own album. It also supplies the life-specific URL, document type,
 * array key and time-range fields to AlbumDayRH.
 */
package com.android.opo.album.life;

import android.graphics.Point;

import com.android.opo.BaseActivity;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.group.GroupAlbumMember;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeAlbumDayRH extends AlbumDayRH {

	/**
	 * Time passed into the URL; LifeAlbumActivity supplies its firstTime here.
	 */
	private int time;

	public LifeAlbumDayRH(BaseActivity act, Point size, String nextId,int limit,String order,int firstPage, Album album,int time) {
		super(act, size, nextId,limit,order, firstPage, album);

		GroupAlbumMember member = ((LifeAlbum)album).member;
		String memberId = "";
		if(member != null){
			memberId = member.userId;
		}
		// The header is always present; an empty value stands for the user's own album.
		mapHeader.put("userId", memberId);

		this.time = time;
	}

	@Override
	protected String getURL() {
		String URL = String.format("http://api.example/opoAPI/v2/albums/life/day?width=%d&height=%d&mode=0&nextId=%s&limit=%d&order=%s&time=%d&firstPage=%d",
				size.x,size.y,nextId,limit,order,time,firstPage);
		return URL;
	}

	@Override
	protected AlbumDoc genAlbumDoc() {
        return new LifeAlbumDoc();
    }

	@Override
	protected String getJSONArrayKey() {
		// Documents are read from the "lifeDocList" array of the response.
		return "lifeDocList";
	}

	@Override
	protected void setTimeSAndE(JSONObject obj) throws JSONException {
		// getInt throws JSONException if either key is missing.
		timeS = obj.getInt("timeS");
		timeE = obj.getInt("timeE");
	}

}
