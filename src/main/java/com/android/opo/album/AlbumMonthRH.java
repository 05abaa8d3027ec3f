package com.android.opo.album;

import android.graphics.Point;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of an album's month overview. Subclasses give the URL.
 */
public abstract class AlbumMonthRH extends RequestHandler {

	public String idS;
	public String idE;
	public int timeS;
	/**
	 * -1 means there are no older months.
	 */
	public int timeE;
	public List<AlbumMonthDoc> lstAlbumMonthDocs;

	protected Point size;
	protected int dayFormat;
	protected int limit;
	protected String order;

	public AlbumMonthRH(BaseActivity act, Point size, int dayFormat, int limit, String order) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.size = size;
		this.dayFormat = dayFormat;
		this.limit = limit;
		this.order = order;
		lstAlbumMonthDocs = new ArrayList<AlbumMonthDoc>();
	}

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		idS = json.getString("idS");
		idE = json.getString("idE");
		timeS = json.getInt("timeS");
		timeE = json.getInt("timeE");

		JSONArray array = json.getJSONArray("monthDocList");
		for (int i = 0; i < array.length(); i++) {
			AlbumMonthDoc doc = new AlbumMonthDoc();
			doc.set(array.getJSONObject(i));
			lstAlbumMonthDocs.add(doc);
		}
	}
}
