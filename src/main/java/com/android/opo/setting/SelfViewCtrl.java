/*
 * Builds the personal panel from selfview_ctrl, fills in the signed-in user's name, id line and
 * avatar from UserMgr, and routes taps on six rows to their screens. loadData runs once on
 * construction and again on every refresh, so profile changes made elsewhere show up when the
 * panel is refreshed.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.home.ViewCtrl;
import com.android.opo.login.UserMgr;
import com.android.opo.ui.widget.img.RoundedImageView;

public class SelfViewCtrl extends ViewCtrl implements OnClickListener {

	RelativeLayout adminRl;
	RelativeLayout settingRl;
	RelativeLayout themeRl;
	RelativeLayout aboutUsRl;
	RelativeLayout suggestionRl;
	RelativeLayout userRl;

	RoundedImageView roundedImageView;
	TextView nameTv;
	TextView idTv;

	private View parent;
	BaseActivity act;

	public SelfViewCtrl(BaseActivity act) {
		super(act);
		this.act = act;
		// Inflated without a parent view; getView hands this root to the host, which is
		// responsible for attaching it.
		parent = LayoutInflater.from(act).inflate(R.layout.selfview_ctrl, null);
		initView();
	}

	private void initView() {
		adminRl = (RelativeLayout) parent.findViewById(R.id.selfview_admin);
		settingRl = (RelativeLayout) parent.findViewById(R.id.selfview_setting);
		themeRl = (RelativeLayout) parent.findViewById(R.id.selfview_theme);
		aboutUsRl = (RelativeLayout) parent.findViewById(R.id.selfview_about_us);
		suggestionRl = (RelativeLayout) parent
				.findViewById(R.id.selfview_suggestion);
		userRl = (RelativeLayout) parent.findViewById(R.id.selfview_user);
		roundedImageView = (RoundedImageView) parent.findViewById(R.id.header);
		nameTv = (TextView) parent.findViewById(R.id.selfview_name);
		idTv = (TextView) parent.findViewById(R.id.selfview_id);

		adminRl.setOnClickListener(this);
		settingRl.setOnClickListener(this);
		themeRl.setOnClickListener(this);
		aboutUsRl.setOnClickListener(this);
		suggestionRl.setOnClickListener(this);
		userRl.setOnClickListener(this);
		loadData();
	}

	@Override
	public View getView() {
		return parent;
	}

	@Override
	public void refresh() {
		super.refresh();
		loadData();
	}

	public void loadData() {
		nameTv.setText(UserMgr.get().uInfo.name);
		// The id line is the localized id label, a full-width colon, then the user's incrId.
		idTv.setText(act.getResources().getString(R.string.id) + "："
				+ UserMgr.get().uInfo.incrId);
		UserMgr.get().setHeader(roundedImageView);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.selfview_user:
			intent = new Intent(act, MyDetailsActivity.class);
			act.startActivityForResult(intent, 113);
			break;
		case R.id.selfview_admin:
			intent = new Intent(act, AccountMangeActivity.class);
			act.startActivity(intent);
			break;
		case R.id.selfview_setting:
			intent = new Intent(act, SettingActivity.class);
			act.startActivity(intent);
			break;
		case R.id.selfview_theme:
			intent = new Intent(act, ChoiceThemeActivity.class);
			act.startActivity(intent);
			break;
		case R.id.selfview_about_us:
			intent = new Intent(act, AboutUsActivity.class);
			act.startActivity(intent);
			break;
		case R.id.selfview_suggestion:
			intent = new Intent(act, GiveAdviceActivity.class);
			act.startActivity(intent);
			break;
		}
		// The enter animation runs after any click on this listener, including an id that matched
		// no case.
		act.enterAnim();
	}

}
