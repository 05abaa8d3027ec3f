/*
 * Request handler for creating an album: pack builds the JSON body, getURL gives the endpoint, and
 * unpack reads the new album's id from the response. The user's token goes in the header, so
 * UserMgr.get().uInfo must already be set when the handler is constructed.
 */
package com.android.opo.creator;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlbumRH extends RequestHandler {

    private String albumName, albumDesc;
    private boolean isPublic;

    protected String id;

    public CreateAlbumRH(BaseActivity act, String pAlbumName, String pAlbumDesc, int pIsPublic) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
        albumName = pAlbumName;
        albumDesc = pAlbumDesc;
        // The int flag becomes a JSON boolean: 1 maps to true and any other value to false.
        isPublic = pIsPublic == 1;
    }

    @Override
    protected String pack() {
        String pack = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", albumName);
            jsonObj.put("desc", albumDesc);
            jsonObj.put("isPublic", isPublic);
            pack = jsonObj.toString();
        } catch (JSONException e) {
            // If building the JSON fails, pack returns an empty body.
            e.printStackTrace();
        }
        return pack;
    }

    @Override
    protected String getURL() {
        return "http://api.site.example/opoAPI/albums?cid=1";
    }

    @Override
    protected void unpack(String result) throws JSONException {
        // Throws JSONException when the response has no "id", leaving id null.
        id = new JSONObject(result).getString("id");
    }
}
