/*
 * Sends the token header and unpacks three strings from the reply.
 */
package com.android.opo.upload;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for an upload slot for the signed-in user's avatar: the key to put the image under, its
 * upload token and the URL it is downloaded from afterwards.
 */
public class UploadHeaderRH extends RequestHandler {
    public String uploadKey;
    public String uploadToken;
    public String downURL;

    public UploadHeaderRH(BaseActivity act) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
    }

    @Override
    protected String getURL() {
        return "http://opo.example/opoAPI/self/head";
    }

    @Override
    protected void unpack(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        // The upload key comes from the reply's "url" field, while downURL comes from
        // "downloadUrl". Any missing field throws, and the fields stay null until unpack succeeds.
        uploadKey = json.getString("url");
        uploadToken = json.getString("uploadToken");
        downURL = json.getString("downloadUrl");
    }
}
