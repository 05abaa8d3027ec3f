/*
 * Performs the WeChat login call. The constructor keeps the WeChat openId, access token and push
 * token, and pack turns them into the JSON request body. unpack copies the session values from the
 * server reply into public fields for the caller to read.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.net.RequestHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatLoginRH extends RequestHandler {
    private static final String TAG = WechatLoginRH.class.getSimpleName();

    private String openId;
    private String accessToken;
    private String pushToken;
    public String token = "";
    public boolean newUser;
    public String uploadToken;
    public String downLoadURL;
    public String uploadKey;
    public String refreshToken;

    public WechatLoginRH(BaseActivity act, String accessToken, String openId, String pushToken) {
        super(act);
        this.accessToken = accessToken;
        this.openId = openId;
        this.pushToken = pushToken;
    }

    @Override
    protected String getURL() {

        return "https://opo.example/opoAPI/self/wechat/login?cid=1";
    }

    @Override
    protected String pack() {
        // If building the JSON fails, an empty body is returned instead of an exception being
        // thrown.
        String packData = "";
        try {

            JSONObject jo = new JSONObject();
            jo.put("openid", openId);
            jo.put("accessToken", accessToken);
            jo.put("pushToken", pushToken);
            jo.put("clientType", 0);
            packData = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packData;
    }

    @Override
    protected void unpack(String result) throws JSONException {
        // Every key is required: a missing one throws JSONException and leaves the later fields at
        // their previous values, so token stays empty if it fails first.
        JSONObject json = new JSONObject(result);
        token = json.getString("token");
        newUser = json.getBoolean("newUser");
        uploadToken = json.getString("uploadToken");
        downLoadURL = json.getString("downloadUrl");
        uploadKey = json.getString("url");
        refreshToken = json.getString("refleshToken");
    }
}
