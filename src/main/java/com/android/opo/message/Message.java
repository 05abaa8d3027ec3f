/*
 * One entry of the message list, filled from a JSON object by set(). The type field tells a system
 * message from an album invitation, and MessageRH builds the InviteMsg subclass for invitations.
 */
package com.android.opo.message;

import com.android.opo.OPONode;
import com.android.opo.home.Picture;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息列表的一条消息。type 为 1 的系统消息点击后打开 url；邀请消息见 InviteMsg。
 */
public class Message extends OPONode implements Serializable {

    private static final long serialVersionUID = 1l;

    /**
     * 系统消息
     */
    public static final int TYPE_SYSTEM = 1;
    /**
     * 相册邀请
     */
    public static final int TYPE_INVITATION = 2;

    public String id;
    public int type;
    public boolean isRead;
    public String content;
    public int time;
    public String url;
    /**
     * 发送者
     */
    public String userId;
    public String userName;
    public Picture header;

    public Message() {
        id = "";
        content = "";
        url = "";
        userId = "";
        userName = "";
        header = new Picture();
    }

    @Override
    public void set(JSONObject json) throws JSONException {
        id = getString(json, "id");
        type = getInt(json, "type");
        // A missing "isRead" counts as unread, so such a message shows the unread flag.
        isRead = json.optBoolean("isRead", false);
        content = getString(json, "content");
        time = getInt(json, "time");
        url = getString(json, "url");
        userId = getString(json, "userId");
        userName = getString(json, "userName");
        // header is replaced before parsing, so after set() it is never null and stays an empty
        // Picture when "head" is absent or JSON null.
        header = new Picture();
        if (!json.isNull("head")) {
            header.set(json.getJSONObject("head"));
        }
    }
}
