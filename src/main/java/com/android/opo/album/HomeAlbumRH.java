package com.android.opo.album;

import com.android.opo.BaseActivity;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the signed-in user's albums for the home list: the life album and the group albums
 * the user is a member of.
 */
public class HomeAlbumRH extends RequestHandler {

	private int reqTimeE;
	private int width;
	private int height;
	private int mode;

	/** Cursor of the next page; -1 when there are no more. */
	public int timeE;
	public List<Album> lstAlbum;

	public HomeAlbumRH(BaseActivity act, int timeE, int width, int height, int mode) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.reqTimeE = timeE;
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.timeE = -1;
		lstAlbum = new ArrayList<Album>();
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected String getURL() {
		return String.format("http://api.example/opoAPI/v2/albums/home?time=%d&width=%d&height=%d&mode=%d",
				reqTimeE, width, height, mode);
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		timeE = json.getInt("timeE");
		JSONArray array = json.getJSONArray("albums");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Album album;
			if (item.optInt("albumType") == 1) {
				album = new LifeAlbum();
			} else {
				album = new GroupAlbum();
			}
			album.setHomeJSON(item);
			lstAlbum.add(album);
		}
	}
}
