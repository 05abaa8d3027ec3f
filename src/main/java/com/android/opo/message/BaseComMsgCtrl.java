/*
 * Base for the message-list controllers, wiring pull-down refresh and last-item loading to one
 * parent view; subclasses build their widgets in init and report list state through
 * GetCountListener.
 */
package com.android.opo.message;

import android.view.View;

import com.android.opo.BaseActivity;
import com.android.opo.ui.widget.lst.PullToRefreshBase;

public abstract class BaseComMsgCtrl implements PullToRefreshBase.OnLastItemVisibleListener,
        PullToRefreshBase.OnRefreshListener {

    /**
     * 父视图
     */
    protected View parent;

    protected boolean isPullupRefresh;
    protected BaseActivity act;
    protected boolean havaData;
    /**
     * 获取数据转态回调接口
     */
    public GetCountListener mGetCountListener;

    BaseComMsgCtrl(BaseActivity pAct, View parent) {
        this.act = pAct;
        this.parent = parent;
        // init runs inside this constructor, before a subclass's field initializers, so a subclass
        // field that init assigns must not also have an initializer, or it would be overwritten.
        init();
    }

    /**
     * 初始化控件
     */
    protected abstract void init();

    /**
     * 隐藏视图
     */
    public abstract void hide();

    /**
     * 显示视图
     */
    public abstract void show();

    /**
     * 刷新列表
     */
    public abstract void refresh(boolean isFirstRequest);

    public abstract void destory();

    public View getView() {
        return parent;
    }

    /**
     * 是否展示列表为空存提醒控件
     */
    public abstract void isShowEmptyListTips();

    interface GetCountListener {
        void GetCount(boolean isEmpty, boolean showEmptyTips, boolean isError);
    }

    public void setGetCountListener(GetCountListener pGetCountListener) {
        this.mGetCountListener = pGetCountListener;
    }

}
