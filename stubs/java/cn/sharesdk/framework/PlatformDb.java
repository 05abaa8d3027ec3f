// Stand-in for the ShareSDK per-platform account store (cn.sharesdk.framework.PlatformDb):
// holds what a sign-in returned (user id, token, avatar URL).
package cn.sharesdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {
    private String userId;
    private String token;
    private String userIcon;

    void put(String userId, String token, String userIcon) {
        this.userId = userId;
        this.token = token;
        this.userIcon = userIcon;
    }

    /** The account as JSON, the way the platform SDK exports it (openid, token, icon). */
    public String exportData() {
        JSONObject json = new JSONObject();
        try {
            json.put("openid", userId);
            json.put("userID", userId);
            json.put("token", token);
            json.put("icon", userIcon);
        } catch (JSONException e) {
            // values are plain strings
        }
        return json.toString();
    }

    public String getToken() {
        return token;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserId() {
        return userId;
    }
}
