/*
 * Lets the user edit their display name. The title bar's right button submits, and
 * CommonTextChangeListener gets the original name and that button. commit() sends the new name
 * along with the current birthday, sex and lifePublic, so the other profile fields are resent
 * unchanged. On success it updates the in-memory UInfo and its disk cache, then leaves with
 * RESULT_OK.
 */
package com.android.opo.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.BaseUInfoEditRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.CommonTextChangeListener;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ChangeNameActivity extends BaseActivity {
	EditText changeName;
	TextView oldName;
	private TitleBar1Controler controler;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.chang_name);
		setContentView(R.layout.change_name);
		intiView();
	}

	private void intiView() {
		changeName = (EditText) findViewById(R.id.change_name);
		controler = new TitleBar1Controler(this);
		controler.rightTxt.setText("修改");
		controler.rightTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				commit();
			}
		});

		progressDialog = new OPOProgressDialog(this);

		String name = UserMgr.get().uInfo.name;
		changeName.setText(name);
		// Puts the cursor after the current name; name must not be null here.
		changeName.setSelection(name.length());
		changeName.addTextChangedListener(new CommonTextChangeListener(name,
				controler.rightTxt));
	}

	private void commit() {
		// Blank or unchanged names, compared after trimming, send nothing and show no message;
		// e.g. " Bob " is ignored when the name is "Bob".
		if (changeName.getText().toString().trim().equals("")
				|| changeName.getText().toString().trim()
						.equals(UserMgr.get().uInfo.name)) {
			return;
		}

		// The trimmed text is sent and cached.
		final String name = changeName.getText().toString().trim();

		progressDialog.show();
		String token = UserMgr.get().uInfo.token;
		final BaseUInfoEditRH rh = new BaseUInfoEditRH(this, token, name,
				UserMgr.get().uInfo.bDay,UserMgr.get().uInfo.sex,UserMgr.get().uInfo.lifePublic);

		OPORequest iReq = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						// The dialog is dismissed first in both the success and failure paths.
						progressDialog.dismiss();

						// A non-empty failReason means the server refused, so the cached name
						// stays as it was.
						if (!TextUtils.isEmpty(rh.failReason)) {
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
						} else {
							OPOToast.show(R.drawable.ic_succeed,
									R.string.save_success);
							
							//更新本地缓存信息
							UInfo info = UserMgr.get().uInfo;
							// The local name is changed only after server success, keeping memory
							// and disk in step with the server.
							info.name = name;
							OPOTools.writeOPONodeToDiskCache(
									FileMgr.getUInfoCachePath(getApplicationContext(), info.userId),info);
							
							// The result is set before onClickBack, so it is in place when the
							// screen is left.
							setResult(RESULT_OK);
							onClickBack();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
					}
				});
		GlobalXUtil.get().sendRequest(iReq);
	}
}
