/*
 * Message subtype for album invitations, which MessageRH builds when type is 2; set() fills the
 * common fields through the parent first, then reads the invitation state and the album fields.
 */
package com.android.opo.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请加入相册的消息。invitation：0 未处理，1 已同意，2 已拒绝。
 */
public class InviteMsg extends Message {

    private static final long serialVersionUID = 1l;

    public int invitation;
    public String albumId;
    public String albumName;

    public InviteMsg() {
        albumId = "";
        albumName = "";
    }

    @Override
    public void set(JSONObject json) throws JSONException {
        super.set(json);
        invitation = getInt(json, "invitation");
        albumId = getString(json, "albumId");
        albumName = getString(json, "albumName");
    }
}
