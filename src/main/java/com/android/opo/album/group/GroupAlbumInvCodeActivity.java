/*
 * Shows a group album's invitation code with its remaining lifetime and shares it through WeChat,
 * WeChat Moments or QQ. onCreate reads the album from the intent extra "album" and requests a code
 * at once, and the reset button requests a new one. Each successful response stores code and link
 * in fields, and both share methods later put them into the shared message. One progress dialog
 * serves both loading and sharing. Its message text is how onResume tells a share dialog apart and
 * dismisses it after the user returns from the other app.
 */
package com.android.opo.album.group;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.sharesdk.PlatformActionUIHandler;
import com.android.opo.sharesdk.QQUtil;
import com.android.opo.sharesdk.WeChatUtil;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class GroupAlbumInvCodeActivity extends BaseActivity implements View.OnClickListener {


	private TextView txtInvitedCode;
	private TextView expireTimeTV;
	private TextView wechatShareBtn;
	private TextView momentShareBtn;
	private TextView qqShareBtn;
	private Button resetCodeBtn;
	private TitleBar1Controler titleBarCtrler;

	private OPOProgressDialog progressDialog;

	private GroupAlbum album;
	/**
	 * Holds the code from the last successful response, and stays null until one arrives; link is
	 * handled the same way.
	 */
	private String code;
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up before the share buttons that use it are wired below.
		GlobalXUtil.initShareSDK(this);
		
		setTitle(R.string.share_invitation_code);
		setContentView(R.layout.generate_invite_code);

		titleBarCtrler = new TitleBar1Controler(this);

		txtInvitedCode = (TextView) findViewById(R.id.invitation_code_txt);
		expireTimeTV = (TextView) findViewById(R.id.expire_time_txt);

		wechatShareBtn = (TextView) findViewById(R.id.wechat_share_btn);
		wechatShareBtn.setOnClickListener(this);

		momentShareBtn = (TextView) findViewById(R.id.moment_share_btn);
		momentShareBtn.setOnClickListener(this);
		
		qqShareBtn = (TextView) findViewById(R.id.qq_share_btn);
		qqShareBtn.setOnClickListener(this);

		resetCodeBtn = (Button) findViewById(R.id.reset_inv_code_btn);
		resetCodeBtn.setOnClickListener(this);

		progressDialog = new OPOProgressDialog(this);

		// generateCode reads album.id right after this, so the launching intent must carry this
		// extra.
		album = (GroupAlbum) getIntent().getSerializableExtra("album");
		
		generateCode(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat_share_btn:
			shareCode(Wechat.NAME);
			break;
		case R.id.moment_share_btn:
			shareCode(WechatMoments.NAME);
			break;
		case R.id.qq_share_btn:
			shareQQ();
			break;
		case R.id.reset_inv_code_btn:
			generateCode(1);
			break;

		default:
			break;
		}
	}

	/**
	 * reset is 0 for the first request from onCreate and 1 when the user taps the reset button,
	 * and the value is passed to GenInvitedCodeRH. Any earlier request under TAG is cancelled
	 * first, so an older reply cannot overwrite a newer code.
	 */
	private void generateCode(int reset) {
		GlobalXUtil.get().cancelRequest(TAG);
		progressDialog.setMessage(R.string.loading_dialog_msg).show();

		final GenInvitedCodeRH rh = new GenInvitedCodeRH(this, album.id, reset);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {

			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				// A non-empty failReason means the request did not produce a code, so only a toast
				// is shown and the previous code and link are kept.
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					code = rh.code;
					link = rh.link;
					// expire is in seconds; shown in days, or in whole hours (at least 1) when under a day
					float hour = ((float) rh.expire) / (24 * 60 * 60);
					// Example: 172800 s gives 2.0 and shows 2 days, and 90000 s gives about 1.04,
					// which Math.ceil rounds up to 2 days.
					if (hour >= 1) {
						expireTimeTV.setText(getString(R.string.inv_code_expire_time, (int) Math.ceil(hour)));
					} else {
						// Example: 7200 s gives about 0.083 of a day, and times 24 that is 2
						// hours. 1800 s gives 0.5, which is truncated to 0 and then raised to 1.
						hour = ((int) (hour * 24));
						hour = hour < 1 ? 1 : hour;
						expireTimeTV.setText(getString(R.string.inv_code_expire_hours, (int)hour));
					}
					txtInvitedCode.setText(code);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error, code, link and the shown text stay as they were.
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
				progressDialog.dismiss();
			}
		});

		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a late response from touching the dialog and views of a destroyed
		// activity.
		GlobalXUtil.get().cancelRequest(TAG);
	}
	
	/**
	 * shareTo is the ShareSDK platform name, either Wechat.NAME or WechatMoments.NAME. The message
	 * is set here, but the dialog is shown only from onStart, and this message text is what
	 * onResume checks for.
	 */
	private void shareCode(String shareTo) {
		String title = getString(R.string.share_invite_code_title);
		String text = getString(R.string.share_invite_code_desc, code);
		
		progressDialog.setMessage(R.string.launch_wechat_client);
		
		// The launcher icon is decoded again on every call and used as the thumbnail.
		WeChatUtil.shareURL(shareTo, title, text, link, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
				new PlatformActionUIHandler() {
					
					@Override
					protected void onStart() {
						progressDialog.show();
					}
					
					@Override
					protected void onCancel(Object data) {
						progressDialog.dismiss();
					}
					
					@Override
					protected void onError(Object data) {
						progressDialog.dismiss();
					}

					@Override
					protected void onSuccess(Object data) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
					}
				});
	}
	
	private void shareQQ() {
		String title = getString(R.string.share_invite_code_title);
		String text = getString(R.string.share_invite_code_desc, code);
		
		progressDialog.setMessage(R.string.share_qq);
		
		// Unlike the WeChat path, the thumbnail here is an image URL read from a string resource.
		QQUtil.shareUrl(title, text, link, getResources().getString(R.string.share_qq_url),
				new PlatformActionUIHandler() {
					
					@Override
					protected void onStart() {
						progressDialog.show();
					}
					
					@Override
					protected void onCancel(Object data) {
						progressDialog.dismiss();
					}
					
					@Override
					protected void onError(Object data) {
						progressDialog.dismiss();
					}

					@Override
					protected void onSuccess(Object data) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// returning from the share client: drop the launch/share progress dialog
		String msg = progressDialog.getMessage();
		// Only share dialogs are dropped. The dialog of a pending code request has the loading
		// message and stays up.
		if ( msg.equals(getString(R.string.launch_wechat_client)) || msg.equals(getString(R.string.share_qq)) )  {
			progressDialog.dismiss();
		}
	}

}
