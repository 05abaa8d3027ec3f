/*
 * Answers one album invitation: the handler POSTs a JSON body such as {"accept":true} to the
 * message's invitation path with the user's token header and parses nothing back, so the caller
 * judges the outcome from failReason and code alone.
 */
package com.android.opo.message;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

// Request Handler for 同意或拒绝相册邀请
public class AcceptInvitateRH extends RequestHandler {
    private String msgId;
    private boolean isAccept;

    public AcceptInvitateRH(BaseActivity act, String msgId, boolean isAccept) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.msgId = msgId;
        this.isAccept = isAccept;
    }

    @Override
    protected int getHttpMothod() {
        return Request.Method.POST;
    }

    @Override
    protected String getURL() {
        return String.format("http://opo.example/opoAPI/v2/msgs/%s/invitation", msgId);
    }

    @Override
    protected String pack() {
        String pack = "";
        try {
            JSONObject jo = new JSONObject();
            // The flag goes out as a JSON boolean, not as a number or a string.
            jo.put("accept", isAccept);
            pack = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pack;
    }

    @Override
    protected void unpack(String result) throws JSONException {
    }

}
