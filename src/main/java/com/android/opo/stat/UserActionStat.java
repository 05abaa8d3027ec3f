/*
 * Reports a user action statistic. pack sends the stored type and param as JSON to the user stat
 * endpoint, with param passed through as given.
 */
package com.android.opo.stat;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户行为统计：1 进入首页（param 为用户 token）
 */
public class UserActionStat extends RequestHandler {
    private int statType;
    private String param;

    public UserActionStat(BaseActivity act, int statType, String param) {
        super(act);
        this.statType = statType;
        this.param = param;
    }

    @Override
    protected String getURL() {
        return "http://api.example/opoAPI/sys/stat/user";
    }

    @Override
    protected String pack() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", statType);
            // With org.json, putting a null value removes the key, so a null param is left out of
            // the body.
            json.put("param", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
