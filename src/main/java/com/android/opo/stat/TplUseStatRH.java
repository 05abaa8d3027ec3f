/*
 * Reports which templates were used. The constructor builds the JSON body once from the gids array
 * and keeps it in the pack field, which pack() returns unchanged. The body is therefore fixed when
 * the handler is created.
 */
package com.android.opo.stat;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模版引用统计
 */
public class TplUseStatRH extends RequestHandler {
    // 发送的请求体，统计成功后写进日志
    String pack;

    public TplUseStatRH(BaseActivity act, String[] gids) {
        super(act);
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Ids keep their array order; an empty array sends an empty gids list.
            for (String gid : gids) {
                array.put(gid);
            }
            json.put("gids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pack = json.toString();
    }

    @Override
    protected String getURL() {
        return "http://api.example/opoAPI/sys/stat/tpl";
    }

    @Override
    protected String pack() {
        return pack;
    }
}
