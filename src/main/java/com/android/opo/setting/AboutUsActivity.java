/*
 * Shows the about screen: the app version, a copyable WeChat ID, and rows that open a Sina Weibo
 * page and a company page in WebActivity. The WeChat ID and the Weibo URL start as string
 * resources. The request started at the end of onCreate may replace them with non-empty values
 * from the server. Row taps are dispatched by view id in onClick, while the copy button has its
 * own listener.
 */
package com.android.opo.setting;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.WebActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.AppInfoMgr;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private TitleBar1Controler titleBar1Ctrler;
	private TextView txtGotoGrade;
	private TextView txtSuggest;
	private TextView versionName;
	private TextView copyTv;
	private RelativeLayout sinaRl;
	private TextView wechatTv;
	private RelativeLayout companyRl;
	/**
	 * Holds the resource default until a server response replaces it; the copy button always
	 * copies the current value.
	 */
	String wechatNum = "";
	String sinnUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_us);
		setContentView(R.layout.about_us);

		titleBar1Ctrler = new TitleBar1Controler(this);

		versionName = (TextView) findViewById(R.id.version_name);
		txtGotoGrade = (TextView) findViewById(R.id.goto_grade);
		txtSuggest = (TextView) findViewById(R.id.suggest);
		copyTv = (TextView) findViewById(R.id.copy);
		sinaRl = (RelativeLayout) findViewById(R.id.sina_rl);
		wechatTv = (TextView) findViewById(R.id.we_what_tv);
		companyRl = (RelativeLayout) findViewById(R.id.company_rl);
		wechatNum = getResources().getString(R.string.wechat_num);
		sinnUrl = getResources().getString(R.string.sina_url);
		copyTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int sdk = android.os.Build.VERSION.SDK_INT;
				// The comparison is strict, so API 11 itself takes the older android.text
				// clipboard path; newer versions use ClipData.
				if (sdk > Build.VERSION_CODES.HONEYCOMB) {
					android.content.ClipboardManager c = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setPrimaryClip(ClipData.newPlainText(
							getResources().getString(R.string.wechat_num),
							wechatNum));
				} else {
					android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					c.setText(wechatNum);
				}

				OPOToast.show(R.drawable.ic_succeed, R.string.copy_success);
			}
		});

		txtGotoGrade.setOnClickListener(this);
		txtSuggest.setOnClickListener(this);
		sinaRl.setOnClickListener(this);
		companyRl.setOnClickListener(this);

		versionName.setText(getString(R.string.version_name,
				AppInfoMgr.get().versionName));

		getWhat();

	}

	/**
	 * WechatRH fills failReason, wechat and weibo before onResponse runs, so the listener reads
	 * results from rh rather than from response.
	 */
	private void getWhat() {
		final WechatRH rh = new WechatRH(this);
		OPORequest iReq = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						// A non-empty failReason shows the server's message, and the resource
						// defaults are kept.
						if (!TextUtils.isEmpty(rh.failReason)) {
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						} else {
							// Empty values leave the defaults in place. The WeChat ID also updates
							// the visible text, but the Weibo URL only affects the next tap on its
							// row.
							if (!TextUtils.isEmpty(rh.wechat)) {
								wechatNum = rh.wechat;
								wechatTv.setText(wechatNum);
							}

							if (!TextUtils.isEmpty(rh.weibo)) {
								sinnUrl = rh.weibo;
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});

		GlobalXUtil.get().sendRequest(iReq);
	}

	private void toGiveAdvice() {
		Intent i = new Intent(this, GiveAdviceActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggest:
			toGiveAdvice();
			break;
		case R.id.sina_rl:

			// sinnUrl is read at tap time, so the server URL is used only if the response came
			// back first.
			Intent intent0 = new Intent(this, WebActivity.class);
			intent0.putExtra("title", getString(R.string.sinaweibo));
			intent0.putExtra("url",
					sinnUrl);
			startActivity(intent0);
			enterAnim();
			break;
		case R.id.company_rl:
			Intent i = new Intent(this, WebActivity.class);
			i.putExtra("title", getString(R.string.about_company));
			i.putExtra("url",
					getResources().getString(R.string.company_url));
			startActivity(i);
			enterAnim();
			break;
		}
	}

}
