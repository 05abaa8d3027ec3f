/*
 * The constructor puts the signed-in user's token in the header. pack builds the JSON body, and
 * getURL chooses between the album share path and the life-album share path.
 */
package com.android.opo.upload;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumDoc;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies photos that are already on the server (from an album of type srcType) into another
 * album, or into the life album when albumId is empty. Only failReason is read.
 */
public class SharePhotoRH extends RequestHandler {
    private List<AlbumDoc> lstPhoto;
    private int srcType;
    private String albumId;
    private String desc;

    public SharePhotoRH(BaseActivity act, List<AlbumDoc> lstPhoto, int srcType, String albumId, String desc) {
        super(act);
        // Needs a signed-in user whose info holds the token.
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.lstPhoto = lstPhoto;
        this.srcType = srcType;
        this.albumId = albumId;
        this.desc = desc;
    }

    @Override
    protected String pack() {
        // Stays empty if building the JSON fails, so the body is then an empty string.
        String pack = "";
        try {
            JSONObject json = new JSONObject();
            // For example, the body comes out as {"desc":"hi","srcType":1,"docIds":["a","b"]}. A
            // null desc leaves the key out, because org.json's put removes the key when the value
            // is null.
            json.put("desc", desc);
            json.put("srcType", srcType);
            JSONArray array = new JSONArray();
            for (int i = 0; i < lstPhoto.size(); i++) {
                // Ids keep the list order, and duplicates are sent as they are.
                array.put(lstPhoto.get(i).docId);
            }
            json.put("docIds", array);
            pack = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pack;
    }

    @Override
    protected String getURL() {
        String url;
        // A non-empty id becomes a path segment of the album share URL. A null or empty id uses
        // the life-album URL.
        if (!TextUtils.isEmpty(albumId)) {
            url = String.format("http://api.example/opoAPI/albums/%s/docs/share", albumId);
        } else {
            // 未指定相册时分享到生活圈
            url = "http://api.example/opoAPI/v2/albums/life/share";
        }
        return url;
    }
}
