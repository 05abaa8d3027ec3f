/*
 * Fetches system configuration with a GET request. Once the response text arrives, it is parsed
 * into a fresh OPOConfig stored in the public config field.
 */
package com.android.opo.splash;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class OPOConfigRH extends RequestHandler {

    /**
     * Stays null until unpack runs; SplashActivity reads it only when failReason is empty.
     */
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
        return Request.Method.GET;
    }

    @Override
    protected void unpack(String info) throws JSONException {
        JSONObject json = new JSONObject(info);
        config = new OPOConfig();
        config.set(json);
    }

}
