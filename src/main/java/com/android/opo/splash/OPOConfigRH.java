package com.android.opo.splash;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class OPOConfigRH extends RequestHandler {

    public OPOConfig config;

    public OPOConfigRH(BaseActivity act) {
        super(act);
    }

    @Override
    protected String getURL() {
        return "http://server.example/api/sys/p";
    }

    @Override
    protected int getHttpMothod() {
        return 0;
    }

    @Override
    protected void unpack(String info) throws JSONException {
        JSONObject json = new JSONObject(info);
        config = new OPOConfig();
        config.set(json);
    }

}
