package com.android.opo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the JSON models: set() reads the node from JSON, toJSON() writes it back (disk caches).
 * getInt/getString are lenient: a missing key or JSON null gives 0 / "".
 */
public class OPONode implements Serializable {

    public void set(JSONObject json) throws JSONException {
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject();
    }

    protected int getInt(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return 0;
        }
        return json.optInt(key, 0);
    }

    protected String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }
}
