/*
 * Shows the current user's avatar full screen, loaded through UserMgr. Tapping it closes the
 * screen through the same onClickBack path as the back action.
 */
package com.android.opo.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.opo.BaseActivity;
import com.android.opo.R;

/**
 * 全屏查看自己的头像, 点击关闭
 */
public class UserHeaderHDActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_header_hd);
		ImageView header = (ImageView) findViewById(R.id.user_header);
		UserMgr.get().setHeader(header);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBack();
			}
		});
	}
}
