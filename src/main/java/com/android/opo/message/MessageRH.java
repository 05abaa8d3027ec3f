/*
 * Fetches one page of messages with a GET that carries a time cursor, a limit and the user's
 * token. unpack() turns each JSON item into a Message or an InviteMsg and stores the cursor for
 * the next page in timeE. Callers page by passing the previous timeE as time until it comes back
 * as -1.
 */
package com.android.opo.message;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// Request Handler for 获取消息列表
public class MessageRH extends RequestHandler {
    private int time;
    private int limit;

    public List<Message> lstMsg;
    /**
     * 下一页的起始时间，-1 表示没有更多
     */
    public int timeE;

    /**
     * @param time 0 表示从最新一条开始
     */
    public MessageRH(BaseActivity act, int time, int limit) {
        super(act);
        mapHeader.put("token", UserMgr.get().uInfo.token);
        this.time = time;
        this.limit = limit;
        lstMsg = new ArrayList<Message>();
        // timeE stays -1 unless a 2xx body is parsed, so a failed call reads as having no more
        // pages.
        timeE = -1;
    }

    @Override
    protected int getHttpMothod() {
        return Request.Method.GET;
    }

    @Override
    protected String getURL() {
        return String.format("http://opo.example/opoAPI/v2/msgs?time=%d&limit=%d", time, limit);
    }

    @Override
    protected void unpack(String result) throws JSONException {
        JSONObject jo = new JSONObject(result);
        timeE = jo.getInt("timeE");
        JSONArray array = jo.getJSONArray("msgs");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Message msg;
            // optInt returns 0 for a missing or non-numeric type, so such items become a plain
            // Message; only type 2 builds an InviteMsg.
            if (item.optInt("type") == Message.TYPE_INVITATION) {
                msg = new InviteMsg();
            } else {
                msg = new Message();
            }
            // If one item fails to parse, the exception ends the loop, and the items added before
            // it stay in lstMsg.
            msg.set(item);
            lstMsg.add(msg);
        }
    }

}
