/*
 * Deletes one message with an HTTP DELETE on the message's path, sending the user's token. There
 * is no body, because pack() keeps its null default, and nothing is parsed, so any 2xx answer
 * means success.
 */
package com.android.opo.message;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;

// Request Handler for 删除消息
public class RemoveMessageRH extends RequestHandler {
    private String msgId;

    public RemoveMessageRH(BaseActivity act, String msgId) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.msgId = msgId;
    }

    @Override
    protected int getHttpMothod() {
        return Request.Method.DELETE;
    }

    @Override
    protected String getURL() {
        return String.format("http://opo.example/opoAPI/v2/msgs/%s", msgId);
    }

    @Override
    protected void unpack(String result) throws JSONException {
    }

}
