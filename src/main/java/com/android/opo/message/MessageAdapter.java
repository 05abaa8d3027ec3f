/*
 * Binds the shared message list to rows of message_list_item. Every row shows the time and the
 * unread flag, then either an invitation layout with the sender's avatar and an agree button, or a
 * system layout with a fixed icon and a clickable row. The two user actions go to the abstract
 * agreeInvitation and onClickSysMsg, which a subclass implements. The adapter never changes the
 * list itself, so after an agreement the caller must update the InviteMsg and notify the adapter.
 */
package com.android.opo.message;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.util.OPOTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 消息列表适配器。系统消息点击打开链接，未处理的邀请显示同意按钮。
 * 列表与调用者共用，修改后调用 notifyDataSetChanged。
 */
public abstract class MessageAdapter extends BaseAdapter {
    private BaseActivity act;
    private List<Message> lstMsg;
    /**
     * One options object serves every avatar; loading, empty and failed URIs all show the same
     * placeholder.
     */
    private DisplayImageOptions options;

    public MessageAdapter(BaseActivity act, List<Message> lst) {
        this.act = act;
        this.lstMsg = lst;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_header_loading)
                .showImageForEmptyUri(R.drawable.ic_header_loading)
                .showImageOnFail(R.drawable.ic_header_loading)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * 同意邀请
     */
    protected abstract void agreeInvitation(InviteMsg msg);

    /**
     * 点击系统消息
     */
    protected abstract void onClickSysMsg(String url);

    @Override
    public int getCount() {
        return lstMsg.size();
    }

    @Override
    public Message getItem(int position) {
        return lstMsg.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when an item above is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Rows are recycled: a reused view keeps its ViewHolder in the tag, but it also keeps the
        // listeners and visibility set for its previous message, so every branch below resets
        // them.
        if (convertView == null) {
            convertView = View.inflate(act, R.layout.message_list_item, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Message msg = getItem(position);
        vh.time.setText(OPOTools.convertTimeStamp2TimeStr(msg.time, "yyyy-MM-dd HH:mm"));
        // INVISIBLE rather than GONE keeps the flag's space in the layout.
        vh.flag.setVisibility(msg.isRead ? View.INVISIBLE : View.VISIBLE);

        // The runtime class picks the layout, not the type field; MessageRH creates an InviteMsg
        // exactly when type is 2.
        if (msg instanceof InviteMsg) {
            final InviteMsg inviteMsg = (InviteMsg) msg;
            ImageLoader.getInstance().displayImage(msg.header.url, vh.header, options,
                    msg.header.fileId);
            vh.name.setText(msg.userName);
            vh.content.setText(act.getString(R.string.invite_to_join_album, inviteMsg.albumName));
            vh.btn.setVisibility(View.VISIBLE);
            // invitation 0 means pending and is the only state with an active button; 1 shows
            // agreed, and any other value shows refused.
            if (inviteMsg.invitation == 0) {
                vh.btn.setText(R.string.agree);
                vh.btn.setEnabled(true);
                vh.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agreeInvitation(inviteMsg);
                    }
                });
            } else {
                vh.btn.setText(inviteMsg.invitation == 1 ? R.string.agreed : R.string.refused);
                vh.btn.setEnabled(false);
                vh.btn.setOnClickListener(null);
            }
            // A recycled system row would keep its click listener, so invitation rows clear it.
            convertView.setOnClickListener(null);
        } else {
            vh.header.setImageResource(R.drawable.ic_message_system);
            // 系统消息没有发送者时以应用名义显示
            vh.name.setText(TextUtils.isEmpty(msg.userName) ? act.getString(R.string.cn_app_name) : msg.userName);
            vh.content.setText(msg.content);
            vh.btn.setVisibility(View.GONE);
            // This is cleared as well, because the hidden button may still hold a listener from a
            // recycled invitation row.
            vh.btn.setOnClickListener(null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSysMsg(msg.url);
                }
            });
        }
        return convertView;
    }

    class ViewHolder {
        ImageView header;
        TextView name;
        TextView content;
        TextView time;
        TextView btn;
        View flag;

        ViewHolder(View v) {
            header = (ImageView) v.findViewById(R.id.item_header);
            name = (TextView) v.findViewById(R.id.item_name);
            content = (TextView) v.findViewById(R.id.item_content);
            time = (TextView) v.findViewById(R.id.item_time);
            btn = (TextView) v.findViewById(R.id.item_btn);
            flag = v.findViewById(R.id.item_flag);
        }
    }
}
