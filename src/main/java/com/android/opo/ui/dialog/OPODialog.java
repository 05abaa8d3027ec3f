/*
 * Subclasses supply the content view and the control lookup. show applies the subclass's window
 * parameters to the current attributes just before displaying, so whatever setWindowParams sets
 * takes effect on every show.
 */
package com.android.opo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.opo.R;
import com.android.opo.util.AppInfoMgr;

/**
 * 弹窗基类：构造时建好内容视图（createContentView），找控件（findActiveX），再设为内容；
 * 显示前用 setWindowParams 调整窗口参数。
 */
public abstract class OPODialog extends Dialog {

	protected Context context;
	protected View parent;
	protected AppInfoMgr gAppInfoMgr;

	public OPODialog(Context pContext) {
		super(pContext, R.style.dialog_style);
		context = pContext;
		gAppInfoMgr = AppInfoMgr.get();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These hooks run inside the superclass constructor, before the subclass constructor body
		// and its field initialisers. Overrides may rely only on their argument and the fields
		// assigned above.
		parent = createContentView(pContext);
		findActiveX(parent);
		setContentView(parent);
	}

	/**
	 * 创建弹窗的内容视图
	 */
	protected abstract View createContentView(Context pContext);

	/**
	 * 在内容视图里找控件
	 */
	protected void findActiveX(View parent) {
	}

	/**
	 * 显示前调整窗口参数（宽高、位置、背景变暗）
	 */
	protected void setWindowParams(WindowManager.LayoutParams params) {
	}

	@Override
	public void show() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		setWindowParams(params);
		getWindow().setAttributes(params);
		super.show();
	}
}
