/*
 * Fetches the unread counts for system, album and album-notice messages with a GET request
 * authorized by the current user's token.
 */
package com.android.opo.message;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

// Request Handler for 获取未读消息数
public class UnreadComRh extends RequestHandler {
    public int sysMsgs;
    public int albumMsgs;
    public int albumNoticeMsgs;

    public UnreadComRh(BaseActivity act) {
        super(act);
        // UserMgr.init must have run and uInfo must be present, since the token is read when the
        // handler is built.
        mapHeader.put("token", UserMgr.get().uInfo.token);
    }

    @Override
    protected int getHttpMothod() {
        return Request.Method.GET;
    }

    @Override
    protected String getURL() {
        return "http://opo.example/opoAPI//v2/msgs/main";
    }

    @Override
    protected void unpack(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        // All three counts are required; a missing key throws JSONException.
        albumMsgs = jo.getInt("albumMsgs");
        sysMsgs = jo.getInt("sysMsgs");
        albumNoticeMsgs = jo.getInt("albumNoticeMsgs");
    }

}
