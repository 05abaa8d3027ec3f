/*
 * Holds a user's profile and session data and converts it to and from JSON, so it can be kept as a
 * serializable node and restored from a cached JSON form. set fills the fields from a server or
 * cache object, and toJSON writes them back under the same keys, including pwdInit, friends, pw
 * and refleshToken as spelled, so the two methods must be kept in step. The head picture and the
 * bg object are nested JSON objects that are handled on their own.
 */
package com.android.opo.login;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UInfo extends OPONode implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public int bDay;
    public int sex;

    public boolean lifePublic = true;
    public int loginType;
    public String trdNickName;
    public boolean pwInit;
    /**
     * Created up front so that set can fill it and toJSON can serialize it without a null check;
     * when head is absent or null, it keeps its default state.
     */
    public Picture header = new Picture();

    public int docNum;
    public int friendNum;

    public String userId;
    public String mobile;
    public String email;
    public String password;
    public String token;
    public String refreshToken;
    public String incrId;

    public int refreshTime;

    public String alias;

    public List<String[]> lifeRecent;
    public List<String[]> albumRecent;

    public String bgFileId;

    public String bgURL;

    @Override
    public void set(JSONObject json) throws JSONException {
        // Keys read with json.getString, getInt or getBoolean are required: a missing one throws
        // JSONException and aborts set, and the fields before the failing key are already
        // overwritten.
        name = json.getString("name");
        bDay = json.getInt("bDay");
        sex = json.getInt("sex");

        mobile = json.getString("mobile");

        loginType = json.getInt("loginType");
        trdNickName = getString(json, "trdNickName");
        pwInit = json.getBoolean("pwdInit");

        if (!json.isNull("head")) {
            header.set(json.getJSONObject("head"));
        }
        docNum = json.getInt("docNum");
        friendNum = json.getInt("friends");
        userId = getString(json, "userId");
        token = getString(json, "token");
        password = getString(json, "pw");
        incrId = getString(json, "incrId");
        refreshToken = getString(json, "refleshToken");

        refreshTime = getInt(json, "refresh_time");

        // A missing or null lifePublic counts as public, which matches the field default.
        if (json.isNull("lifePublic")) {
            lifePublic = true;
        } else {
            lifePublic = json.getBoolean("lifePublic");
        }

        if (!json.isNull("bg")) {
            JSONObject picJson = json.getJSONObject("bg");
            bgURL = getString(picJson, "url");
            bgFileId = getString(picJson, "fileId");
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("bDay", bDay);
        json.put("sex", sex);
        json.put("lifePublic", lifePublic);
        json.put("loginType", loginType);
        json.put("trdNickName", trdNickName);
        json.put("pwdInit", pwInit);
        json.put("head", header.toJSON());
        json.put("docNum", docNum);
        json.put("friends", friendNum);
        json.put("userId", userId);
        json.put("mobile", mobile);
        json.put("pw", password);
        json.put("token", token);
        json.put("refleshToken", refreshToken);
        json.put("incrId", incrId);
        json.put("refresh_time", refreshTime);
        // bg is always written as an object, even when both background fields are null.
        JSONObject picJson = new JSONObject();
        picJson.put("url", bgURL);
        picJson.put("fileId", bgFileId);
        json.put("bg", picJson);
        return json;
    }



}
