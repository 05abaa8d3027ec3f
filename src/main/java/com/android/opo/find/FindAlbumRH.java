/*
 * Builds a GET request for one page of public albums: the cursor time, limit albums per page and
 * the wanted cover size. unpack reads the next cursor into timeE and turns each entry into a
 * LifeAlbum or GroupAlbum, which setFindJSON then fills.
 */
package com.android.opo.find;

import com.android.opo.BaseActivity;
import com.android.opo.album.Album;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumMember;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页：公开相册列表，按时间分页。
 */
public class FindAlbumRH extends RequestHandler {
	private int time;
	private int limit;
	private int width;
	private int height;

	/**
	 * 下一页的起始时间，-1 表示没有更多
	 */
	public int timeE;
	public List<Album> lstAlbum;

	public FindAlbumRH(BaseActivity act, int time, int limit, int width, int height) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.time = time;
		this.limit = limit;
		this.width = width;
		this.height = height;
		// timeE starts at -1, so if unpack never runs it reads as no more pages.
		timeE = -1;
		lstAlbum = new ArrayList<Album>();
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return String.format("http://opo.example/opoAPI/v2/albums/find?time=%d&limit=%d&width=%d&height=%d",
				time, limit, width, height);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		timeE = jo.getInt("timeE");
		JSONArray array = jo.getJSONArray("albums");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Album album;
			// albumType 1 是别人的生活相册，其余是公开的群相册
			if (item.optInt("albumType") == 1) {
				LifeAlbum lifeAlbum = new LifeAlbum();
				// isNull is also true for a missing key, so an entry without an owner leaves
				// member null.
				if (!item.isNull("owner")) {
					lifeAlbum.member = new GroupAlbumMember();
					lifeAlbum.member.set(item.getJSONObject("owner"));
				}
				album = lifeAlbum;
			} else {
				album = new GroupAlbum();
			}
			// The owner is parsed first; setFindJSON then fills the fields shared by both album
			// kinds.
			album.setFindJSON(item);
			lstAlbum.add(album);
		}
	}
}
