/*
 * Holds server configuration, currently only the upload limit, and converts it to and from JSON
 * under the key "uploadLimit".
 */
package com.android.opo.splash;

import com.android.opo.OPONode;

import org.json.JSONException;
import org.json.JSONObject;

public class OPOConfig extends OPONode {
    public int uploadLimit = 6;

    @Override
    public void set(JSONObject json) throws JSONException {
        // The default of 6 lasts only until set is called; after that the field holds whatever
        // getInt returns.
        uploadLimit = getInt(json, "uploadLimit");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uploadLimit", uploadLimit);
        return json;
    }
}
