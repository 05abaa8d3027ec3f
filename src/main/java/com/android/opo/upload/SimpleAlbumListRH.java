/*
 * Reads one page per request. The caller passes a cursor, and the response's "time" becomes the
 * cursor for the next page. Albums are appended to uploadAlbums in server order.
 */
package com.android.opo.upload;

import android.net.Uri;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request.Method;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the albums the user can upload or share into. The life album comes back with an
 * empty albumId. albumId (the current album, may be null) is left out of the list.
 */
public class SimpleAlbumListRH extends RequestHandler {
    /**
     * The cursor sent with this request, kept apart from time, which holds the reply's cursor.
     */
    private int reqTime;
    private String albumId;
    /**
     * Sent as it is in the query string.
     */
    private int flag;
    /**
     * Each handler holds one page only, so the caller joins pages itself.
     */
    public List<SimpleAlbum> uploadAlbums = new ArrayList<SimpleAlbum>();
    /** The next page's cursor; -1 means there is no more. */
    public int time = -1;

    public SimpleAlbumListRH(BaseActivity act, int time, String albumId, int flag) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.reqTime = time;
        this.albumId = albumId;
        this.flag = flag;
    }

    @Override
    protected String getURL() {
        // A null albumId becomes an empty parameter, and Uri.encode escapes reserved characters.
        // For example, time 0, no album and flag 1 give "?time=0&albumId=&flag=1".
        return String.format("http://api.example/opoAPI/albums/simple?time=%d&albumId=%s&flag=%d",
                reqTime, Uri.encode(albumId == null ? "" : albumId), flag);
    }

    @Override
    protected int getHttpMothod() {
        return Method.GET;
    }

    @Override
    protected void unpack(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        // A missing "time" throws before any album is read, and time then stays -1.
        time = json.getInt("time");
        JSONArray array = json.getJSONArray("albums");
        for (int i = 0; i < array.length(); i++) {
            SimpleAlbum album = new SimpleAlbum();
            // If a later entry fails to parse, the albums added before it stay in the list.
            album.set(array.getJSONObject(i));
            uploadAlbums.add(album);
        }
    }
}
