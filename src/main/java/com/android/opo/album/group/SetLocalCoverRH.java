/*
 * Asks the server where and how to upload a new cover picture for an album. pack() sends the
 * picture's time with an empty description and an empty location. getURL() picks the life-album
 * endpoint when type is 1 and otherwise puts the album id into the path. unpack() fills the public
 * fields that callers read after the request completes.
 */
package com.android.opo.album.group;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumDoc;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLocalCoverRH extends RequestHandler {

	/**
	 * Album id, used only in the non-life URL; it may be ignored when type is 1.
	 */
	private String id;

	/**
	 * These three fields are filled by unpack() and stay null until a response has been parsed.
	 */
	public String uploadKey;
	public String uploadToken;
	public String downloadUrl;
	/**
	 * Selects the endpoint: 1 gives the life-album cover path, and any other value gives the
	 * per-album path.
	 */
	public int type;
	public AlbumDoc albumDoc;

	public SetLocalCoverRH(BaseActivity act, AlbumDoc albumDoc, String id, int type) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.id = id;
		this.type = type;
		this.albumDoc = albumDoc;
	}

	@Override
	protected String pack() {
		// If building the JSON throws, the empty string is returned as the body.
		String pack = "";
		try {
			JSONObject json = new JSONObject();
			json.put("desc", "");
			JSONObject jsonObject = new JSONObject();
			// Only the document's time is sent, so the body is
			// {"desc":"","pic":{"time":t,"loc":{"name":"","lat":0,"lng":0}}}.
			jsonObject.put("time", albumDoc.time);
			JSONObject jsonObjectLoc = new JSONObject();
			jsonObjectLoc.put("name", "");
			jsonObjectLoc.put("lat", 0);
			jsonObjectLoc.put("lng", 0);
			jsonObject.put("loc", jsonObjectLoc);
			json.put("pic", jsonObject);
			pack = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
	    if(type == 1){
	        return "https://api.example/opoAPI/v2/albums/life/cover";
	    }else {

	        return String.format("https://api.example/opoAPI/albums/%s/cover", id);
        }
	}

	@Override
	protected void unpack(String result) throws JSONException {
		JSONObject jsonObject = new JSONObject(result);
		// getString throws JSONException if any of the three keys is missing, which leaves the
		// fields after it unset.
		uploadKey = jsonObject.getString("url");
		uploadToken = jsonObject.getString("uploadToken");
		downloadUrl = jsonObject.getString("downloadUrl");
	}

}
