/*
 * Base request for one page of an album's day list, sent as a GET that carries the user's token.
 * Its unpack reads the page's id range and theme, and on the first page refreshes the album's
 * cover, count and name. It then turns the array stored under the subclass's key into AlbumDoc
 * objects made by genAlbumDoc, appending them to lstAlbumDoc.
 */
package com.android.opo.album;

import android.graphics.Point;
import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlbumDayRH extends RequestHandler {
	
	public String idS;
	public String idE;
	public String themeId = "";
	public int timeS;
	public int timeE;

	protected Point size;
	protected int limit;
	protected String nextId;
	protected String order;

	protected Album album;
	protected int firstPage;

	public List<AlbumDoc> lstAlbumDoc;

	@Override
	protected int getHttpMothod() {
		return Request.Method.GET;
	}

	public AlbumDayRH(BaseActivity act, Point size, String nextId, int limit, String order, int firstPage, Album album) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.size = size;
		this.limit = limit;
		this.nextId = nextId;
		this.order = order;
		this.album = album;
		this.firstPage = firstPage;
		lstAlbumDoc = new ArrayList<AlbumDoc>();
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonRslt = new JSONObject(result);

		// These use JSONObject.getString directly, so a response missing idS, idE or versionName
		// throws JSONException.
		idS = jsonRslt.getString("idS");
		idE = jsonRslt.getString("idE");
		setTimeSAndE(jsonRslt);
		themeId = jsonRslt.getString("versionName");

		// An empty nextId marks the first page, and only that page updates the album's list data.
		if (TextUtils.isEmpty(nextId) && album != null) {
			album.setListJSON(jsonRslt);
		}

		String jsonArrayKey = getJSONArrayKey();

		JSONArray jAlbumArr = jsonRslt.getJSONArray(jsonArrayKey);
		for (int i = 0; i < jAlbumArr.length(); i++) {
			JSONObject doc = jAlbumArr.getJSONObject(i);
			AlbumDoc albumDoc = genAlbumDoc();
			albumDoc.set(doc);
			lstAlbumDoc.add(albumDoc);
		}
	}
	
	/**
	 * Does nothing by default; it is the point where unpack reads timeS and timeE.
	 */
	protected void setTimeSAndE(JSONObject jsonRslt)throws JSONException{
		
	}

	protected abstract String getJSONArrayKey();

	protected abstract AlbumDoc genAlbumDoc();

}
