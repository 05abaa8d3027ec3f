/*
 * set fills every field from one comment JSON and turns its time into relative text, so setCurTime
 * must be called before it.
 */
package com.android.opo.gallery;

import android.text.format.DateUtils;

import com.android.opo.OPONode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a photo's comment list. cmtType 0 is a comment, 1 is a reply to toUname.
 */
public class Comment extends OPONode {

	private static final long serialVersionUID = 1l;

	public String id;
	public String uid;
	public String uname;
	public String headerURL;
	public String headerFileId;
	public String content;
	public String toUname;
	/** The comment's time as display text, relative to the server's time of the list. */
	public String timeStr;
	public int cmtType;
	/** Server time (seconds) of the list response, given before set. */
	private long curTime;

	public void setCurTime(long serverNow) {
		curTime = serverNow;
	}

	@Override
	public void set(JSONObject json) throws JSONException {
		id = getString(json, "id");
		uid = getString(json, "userId");
		uname = getString(json, "name");
		// Reset to empty first, so a comment without a head gets empty strings.
		headerURL = "";
		headerFileId = "";
		if (!json.isNull("head")) {
			JSONObject head = json.getJSONObject("head");
			headerURL = getString(head, "url");
			headerFileId = getString(head, "fileId");
		}
		content = getString(json, "content");
		toUname = getString(json, "toName");
		cmtType = getInt(json, "type");
		// time is in seconds and is multiplied by 1000 below. max keeps "now" from falling before
		// the comment time, so an unset curTime of 0 gives a zero span. The minimum resolution is
		// a minute.
		long time = getInt(json, "time");
		// For example 90 seconds before curTime reads "1 minute ago" (in the device language).
		timeStr = DateUtils.getRelativeTimeSpanString(time * 1000L, Math.max(curTime, time) * 1000L,
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
