/*
 * Home-screen message tab: it inflates the message layout, adds a hidden empty-state view to the
 * list container, and creates the MessageCtrl that owns the list, listening for its load results.
 * Each result sets the empty tip and asks HomeActivity to refresh its unread badge. show() and
 * refresh() forward to MessageCtrl, and destory() passes the teardown on to it.
 */
package com.android.opo.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.home.ViewCtrl;

/**
 * 首页的消息标签页，承载消息列表（MessageCtrl）。MessageCtrl 的构造函数只在本包可见，
 * 所以由这里创建。
 */
public class MsgViewCtrl extends ViewCtrl implements BaseComMsgCtrl.GetCountListener {

    private View parent;
    private ViewGroup messageParent;
    private View noMessageTips;
    private TextView unreadTips;
    private MessageCtrl messageCtrl;
    private boolean isFirstShow = true;

    public MsgViewCtrl(BaseActivity act) {
        super(act);
        parent = LayoutInflater.from(act).inflate(R.layout.message, null);
        unreadTips = (TextView) parent.findViewById(R.id.msg_title_tips_1);
        messageParent = (ViewGroup) parent.findViewById(R.id.message_parent);

        // The view is inflated with the container as parent but not attached, so it gets the
        // container's layout params before addView.
        noMessageTips = LayoutInflater.from(act).inflate(R.layout.no_message_tips, messageParent, false);
        noMessageTips.setVisibility(View.GONE);
        messageParent.addView(noMessageTips);

        messageCtrl = new MessageCtrl(act, parent.findViewById(R.id.msg));
        messageCtrl.setGetCountListener(this);
        // The title badge starts hidden until a count is set.
        setUnreadCount(0);
    }

    @Override
    public View getView() {
        return parent;
    }

    /**
     * 标签页显示时调用，第一次显示时加载列表
     */
    public void show() {
        messageCtrl.show();
        // The flag is true only on the first call, so later shows pass false, while refresh()
        // always passes true.
        messageCtrl.refresh(isFirstShow);
        isFirstShow = false;
    }

    @Override
    public void refresh() {
        messageCtrl.refresh(true);
    }

    /**
     * 标题上的未读消息数，0 时隐藏
     */
    public void setUnreadCount(int count) {
        if (count > 0) {
            unreadTips.setText(String.valueOf(count));
            unreadTips.setVisibility(View.VISIBLE);
        } else {
            unreadTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void GetCount(boolean isEmpty, boolean showEmptyTips, boolean isError) {
        // The tip needs all three conditions; for example, an empty list after a failed load keeps
        // it hidden because isError is true.
        noMessageTips.setVisibility(isEmpty && showEmptyTips && !isError ? View.VISIBLE : View.GONE);
        if (!isError && act instanceof HomeActivity) {
            // 列表加载后未读数已清零
            ((HomeActivity) act).refreshUnreadTips();
        }
    }

    @Override
    public void destory() {
        messageCtrl.destory();
    }
}
