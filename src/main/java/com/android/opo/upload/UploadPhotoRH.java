/*
 * Handles the first upload phase. pack builds a JSON body with the description and each photo's
 * time and location, and getURL picks an album-specific endpoint or a fixed one. unpack turns the
 * reply array into url, uploadToken and docId triples in tokenArray.
 */
package com.android.opo.upload;

import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.album.AlbumDoc;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoRH extends RequestHandler {
    private List<AlbumDoc> lstPhoto;
    private String albumId;
    private String desc;
    /**
     * Filled by unpack; UploadPhoto reads index 0 as the upload key, 1 as the token and 2 as the
     * docId.
     */
    public List<String[]> tokenArray = new ArrayList<String[]>();

    public UploadPhotoRH(BaseActivity act, List<AlbumDoc> lstPhoto, String albumId, String desc) {
        super(act);
        // Sends the current user's token as a request header.
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.albumId = albumId;
        this.desc = desc;
        this.lstPhoto = lstPhoto;
    }

    @Override
    protected String pack() {
        // If a JSONException occurs, the stack trace is printed and an empty body is returned.
        String pack = "";
        try {
            JSONObject json = new JSONObject();
            json.put("desc", desc);
            JSONArray array = new JSONArray();
            AlbumDoc child;
            for (int i = 0; i < lstPhoto.size(); i++) {
                child = lstPhoto.get(i);
                JSONObject childJSON = new JSONObject();
                childJSON.put("time", child.picTime);
                childJSON.put("loc", child.address.toJSON());
                array.put(childJSON);
            }
            json.put("pics", array);
            pack = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pack;
    }
    @Override
    protected String getURL() {
        String url;
        if(!TextUtils.isEmpty(albumId)) {
            url = String.format("https://photo-service.example/opoAPI/albums/%s/docs/new", albumId);
        } else {
            // 未指定相册时上传到生活圈
            url = "https://photo-service.example/opoAPI/v2/albums/life";
        }
        return url;
    }

    @Override
    protected void unpack(String result) throws JSONException {
        JSONObject itemJson;
        JSONArray array = new JSONArray(result);
        // Walks the reply from its last element, so tokenArray holds it in reverse; for example, a
        // reply of a, b, c yields c, b, a, and UploadPhoto pairs index 0 with the first selected
        // photo.
        for (int i = array.length() - 1; i >= 0; i--) {
            itemJson = array.getJSONObject(i);
            String[] strArray = {itemJson.getString("url"),
                    itemJson.getString("uploadToken"),
                    itemJson.getString("docId")};
            tokenArray.add(strArray);
        }
    }
}
