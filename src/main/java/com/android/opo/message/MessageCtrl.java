/*
 * Drives the message list inside the parent view. Pulling down reloads the first page, reaching
 * the last item fetches the next page, swiping a row offers a remove button, and invitation rows
 * can be accepted. Every network call goes through GlobalXUtil as an OPORequest and changes
 * lstMessage, which the adapter displays, only when the reply has no failReason. timeE is the
 * paging cursor from the last loaded page, and isPullupRefresh keeps a second page request from
 * starting while one is running. After each change to the list, the empty-list tips are checked
 * again through the listener.
 */
package com.android.opo.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.WebActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshSwipeMenuListView;
import com.android.opo.ui.widget.lst.sm.SwipeMenu;
import com.android.opo.ui.widget.lst.sm.SwipeMenuCreator;
import com.android.opo.ui.widget.lst.sm.SwipeMenuItem;
import com.android.opo.ui.widget.lst.sm.SwipeMenuListView;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class MessageCtrl extends BaseComMsgCtrl {
    private List<Message> lstMessage;
    private MessageAdapter adapter;
    private OPOProgressDialog progressDialog;
    private PullToRefreshSwipeMenuListView pullToRefreshListView;
    private SwipeMenuListView listView;
    /**
     * timeS is never changed here, so every pull-down asks for time 0; timeE stays -1 until a page
     * has loaded, and load-more is blocked until then.
     */
    private int timeS = 0;
    private int timeE = -1;

    MessageCtrl(BaseActivity pAct, View parent) {
        super(pAct, parent);
    }

    @Override
    protected void init() {
        // Created here rather than at its declaration, because init runs from the superclass
        // constructor.
        lstMessage = new ArrayList<>();
        progressDialog = new OPOProgressDialog(act)
                .setMessage(R.string.loading_dialog_msg);
        // 获取控件
        pullToRefreshListView = (PullToRefreshSwipeMenuListView) parent
                .findViewById(R.id.msg_list_view);
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(
                R.color.comment_loading_text_color);
        listView = pullToRefreshListView.getRefreshableView();
        listView.setSelector(act.getResources().getDrawable(R.drawable.bg_blank));
        listView.setDivider(new ColorDrawable(act.getResources().getColor(
                R.color.text_one)));
        listView.setDividerHeight(1);

        // The adapter's invitation and system-message callbacks are routed back into this
        // controller; only acceptance is wired, and it always passes true.
        adapter = new MessageAdapter(act, lstMessage) {
            @Override
            protected void agreeInvitation(InviteMsg msg) {
                acceptOrRefuseInvitation(msg, true);
            }

            @Override
            protected void onClickSysMsg(String url) {
                toWebActivity(url);

            }
        };
        listView.setAdapter(adapter);

        // 设置编辑状态下菜单
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each remove button is as wide as the button dimension plus the margin; for
                // example, 80 px plus 10 px gives a 90 px item.
                int width = act.getResources().getDimensionPixelSize(
                        R.dimen.message_btn_width)
                        + act.getResources().getDimensionPixelSize(
                        R.dimen.message_margin);
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(act);
                openItem.setBackground(new ColorDrawable(act.getResources()
                        .getColor(R.color.delete_red)));
                // set item width
                openItem.setWidth(width);
                // set item title
                openItem.setTitle(R.string.remove_btn);

                openItem.setTitleSize(act.getResources().getDimensionPixelSize(
                        R.dimen.message_txt_size_1));
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
            }

        };
        // set creator
        listView.setMenuCreator(menuCreator);
        // 删除点击事件
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                           int index) {
                // The menu has a single item, so index 0 is the remove button.
                if (index == 0) {
                    removeMessage(position);
                }
                return false;
            }
        });
        // The controller itself handles pull-down and last-item events through the interfaces the
        // base class implements.
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setOnLastItemVisibleListener(this);
    }

    @Override
    public void hide() {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        parent.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        parent.setVisibility(View.VISIBLE);
        if (lstMessage.size() != 0) {
        }
    }

    @Override
    public void refresh(boolean isFirstRequest) {
        // A first request always starts refreshing; later calls do so only when nothing is loaded
        // yet.
        if (isFirstRequest) {
            pullToRefreshListView.setRefreshing();
        } else {
            if (lstMessage.size() == 0) {
                pullToRefreshListView.setRefreshing();
            }
        }
    }

    @Override
    public void destory() {

    }

    @Override
    public void isShowEmptyListTips() {
        // 隐藏空列表提示，显示提示控件
        if (mGetCountListener != null) {
            // The tips are always asked to show and no error is ever reported; only the empty flag
            // follows the list size.
            if (lstMessage.size() == 0) {
                mGetCountListener.GetCount(true, true, false);
            } else {
                mGetCountListener.GetCount(false, true, false);
            }
        }
    }

    private void removeMessage(final int pos) {
        // The dialog is dismissed on both the response path and the error path.
        progressDialog.show();
        final Message msg = lstMessage.get(pos);
        final RemoveMessageRH rh = new RemoveMessageRH(act, msg.id);
        OPORequest request = new OPORequest(rh,
                new Response.Listener<RequestHandler>() {

                    @Override
                    public void onResponse(RequestHandler response) {
                        progressDialog.dismiss();
                        // A non-empty failReason means the server refused; the row is removed
                        // locally only when failReason is empty, using the position captured when
                        // the row was swiped.
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning, rh.failReason);
                        } else {
                            lstMessage.remove(pos);
                            adapter.notifyDataSetChanged();
                            isShowEmptyListTips();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }

        });
        GlobalXUtil.get().sendRequest(request, "request_message_tag");
    }

    private void acceptOrRefuseInvitation(final InviteMsg msg,
                                          final boolean isAccept) {
        progressDialog.show();
        final AcceptInvitateRH rh = new AcceptInvitateRH(act, msg.id, isAccept);
        OPORequest request = new OPORequest(rh,
                new Response.Listener<RequestHandler>() {

                    @Override
                    public void onResponse(RequestHandler response) {
                        progressDialog.dismiss();
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning, rh.failReason);
                        } else {
                            // invitation becomes 1 for accept and 2 for refuse, and the message is
                            // marked read.
                            if (isAccept) {
                                msg.invitation = 1;
                            } else {
                                msg.invitation = 2;
                            }
                            msg.isRead = true;
                            // The list is redrawn first; act must be a HomeActivity, since it is
                            // cast so the album list can be reloaded after the invitation is
                            // answered.
                            adapter.notifyDataSetChanged();
                            ((HomeActivity) act).reloadAlbumList();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
            }

        });
        // All message requests share one tag in GlobalXUtil.
        GlobalXUtil.get().sendRequest(request, "request_message_tag");
    }

    /**
     * 获取消息列表
     */
    private void getNewMessageList(int time, final String order) {
        // Requests up to 20 messages from time; order is empty for a reload and "desc" for loading
        // more.
        final MessageRH rh = new MessageRH(act, time, 20);
        OPORequest request = new OPORequest(rh,
                new Response.Listener<RequestHandler>() {
                    @Override
                    public void onResponse(RequestHandler response) {
                        // The refresh indicator is completed on every response, whether it failed
                        // or not.
                        pullToRefreshListView.onRefreshComplete();
                        if (!TextUtils.isEmpty(rh.failReason)) {
                            OPOToast.show(R.drawable.ic_warning, rh.failReason);
                            if (order.equals("desc")) {
                                // When there is a failReason, only a desc request releases the
                                // guard; a failed reload keeps the current rows.
                                isPullupRefresh = false;
                            }
                        } else {
                            // An empty order is a reload: the list is cleared and the stored
                            // sysMsgs counter is reset to 0 before the new page is added, while a
                            // desc page is appended and releases the load-more guard.
                            if (TextUtils.isEmpty(order)) {
                                lstMessage.clear();
                                SharedPreferences.Editor editor = OPOTools
                                        .getEditor(act, "user_account");
                                editor.putInt("sysMsgs", 0);
                                editor.commit();
                            } else {
                                isPullupRefresh = false;
                            }
                            lstMessage.addAll(rh.lstMsg);
                            // The reply's timeE becomes the cursor for the next load-more call.
                            timeE = rh.timeE;
                            // 列表刷新
                            adapter.notifyDataSetChanged();
                            // 提示
                            isShowEmptyListTips();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 加载错误
                OPOToast.show(R.drawable.ic_warning, R.string.net_error);
                // A failed load-more only releases the guard, while a failed reload stops the
                // refresh indicator.
                if (order.equals("desc")) {
                    isPullupRefresh = false;
                } else {
                    pullToRefreshListView.onRefreshComplete();
                }
            }

        });

        GlobalXUtil.get().sendRequest(request, "request_message_tag");
    }

    @Override
    public void onLastItemVisible() {
        // 拉起刷新
        if (!isPullupRefresh) {
            if (timeE != -1) {
                isPullupRefresh = true;
                getNewMessageList(timeE, "desc");
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // 下拉刷新
        getNewMessageList(timeS, "");
    }

    private void toWebActivity(String url) {
        Intent i = new Intent(act, WebActivity.class);
        // The title extra is always an empty string.
        i.putExtra("title", "");
        i.putExtra("url", url);
        act.startActivity(i);
        act.enterAnim();
    }

}
