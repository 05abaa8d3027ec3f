/*
 * Fetches one page of comments for a document with a GET request that carries the current user's
 * token as a header. The activity reads lstComments, photo and timeE from it once unpack has run.
 */
package com.android.opo.gallery;

import android.util.Log;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlreadyCommentListRH extends RequestHandler {
	public AlreadyCommentListRH(BaseActivity act, String id, int type, int time, int limit) {
		super(act);
		this.id = id;
		this.type = type;
		this.time = time;
		this.limit = limit;
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	private String id;
	private int type;
	private int time;
	private int limit;
	protected List<Comment> lstComments;
	protected PhotoDetails photo;
	protected int timeE;
	private long curTime;

	@Override
	protected String getURL() {
		// The path holds type then id; time and limit go in the query string.
		return String.format("http://api.example/opoAPI/docs/%d/%s/comments?time=%d&limit=%d", type, id, time, limit);
	}

	@Override
	protected int getHttpMothod() {
		return Method.GET;
	}

	@Override
	protected void unpack(String rspContent) throws JSONException {
		Log.i("ddd", rspContent);
		// A fresh list is built on each unpack; a missing timeE, comments, curTime or pic key
		// throws JSONException.
		lstComments = new ArrayList<Comment>();
		JSONObject root = new JSONObject(rspContent);
		timeE = root.getInt("timeE");
		JSONArray arrObj = root.getJSONArray("comments");
		curTime = root.getLong("curTime");
		for (int i = 0; i < arrObj.length(); i++) {
			Comment comment = new Comment();
			// Each comment is given the response's curTime before its own fields are read from
			// JSON.
			comment.setCurTime(curTime);
			comment.set(arrObj.getJSONObject(i));
			lstComments.add(comment);
		}
		photo = new PhotoDetails();
		photo.set(root.getJSONObject("pic"));
	}
}
