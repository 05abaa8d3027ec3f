/*
 * Keeps one shared custom toast with an icon and a line of text. init builds it once, and the
 * static show methods overwrite the icon and text on that single instance before showing it. init
 * must run before any show call, because the static view fields and _instance are null until then.
 */
package com.android.opo.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.opo.R;

/**
 * 提示弹窗。
 */
public class OPOToast extends Toast {
	
	/**
	 * These static views belong to the one instance; later init calls are ignored, so the views
	 * stay bound to the layout inflated with the first context.
	 */
	private static ImageView	imgIcon;
	private static TextView		txtContent;
	private static OPOToast		_instance;
	
	private OPOToast(Context context) {
		
		super(context);
		
		View view = LayoutInflater.from(context).inflate(R.layout.common_toast, null);
		imgIcon = (ImageView) view.findViewById(R.id.ic_prompt);
		imgIcon.setVisibility(View.VISIBLE);
		txtContent = (TextView) view.findViewById(R.id.txt_prompt);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_prompt);
		// Replaces the prompt box's layout params with wrap-content RelativeLayout params, so the
		// box shrinks to fit the icon and text.
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
		 RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


		layout.setLayoutParams(lParam);
		
		super.setView(view);
	}
	
	public static void init(Context pContext) {
		if (_instance == null) {
			_instance = new OPOToast(pContext);
		}
	}
	
	public static void show(int pIcon, String pContent) {
		imgIcon.setBackgroundResource(pIcon);
		txtContent.setText(pContent);
		// Gravity is reset to the centre on every call. Calling show again reuses the same toast
		// with new contents.
		_instance.setGravity(Gravity.CENTER, 0, 0);
		_instance.show();
	}
	
	public static void show(int pIcon, int pStrId) {
		imgIcon.setBackgroundResource(pIcon);
		txtContent.setText(pStrId);
		_instance.setGravity(Gravity.CENTER, 0, 0);
		_instance.show();
	}

}
