/*
 * Reports a system action statistic. The constructor stores the numeric type, and pack sends it as
 * the only JSON field to the stat endpoint. No token header is added, unlike the settings
 * requests.
 */
package com.android.opo.stat;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统行为统计：1 首次运行，3 启动，4 链接分享
 */
public class ActionStatRH extends RequestHandler {
    private int statType;

    public ActionStatRH(BaseActivity act, int statType) {
        super(act);
        this.statType = statType;
    }

    @Override
    protected String getURL() {
        return "http://api.example/opoAPI/sys/stat";
    }

    @Override
    protected String pack() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", statType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
