/*
 * Feedback screen: the title bar's right text submits the trimmed text of the edit field through
 * an AdviceRH request. A progress dialog covers the request, and a non-empty failReason or a
 * network error shows a warning toast. Success closes the screen, and pending requests are
 * cancelled by TAG in onDestroy.
 */
package com.android.opo.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 意见反馈
 */
public class GiveAdviceActivity extends BaseActivity {

	private EditText adviceEdit;
	private OPOProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.give_advice);
		setContentView(R.layout.give_advice);

		TitleBar1Controler titleBarCtrler = new TitleBar1Controler(this);
		titleBarCtrler.rightTxt.setText(R.string.commit);
		titleBarCtrler.rightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		adviceEdit = (EditText) findViewById(R.id.advice_desc);
		progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_commit);
	}

	private void commit() {
		// Trimmed first, so input of only spaces counts as empty and is refused before any
		// request.
		String content = adviceEdit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			OPOToast.show(R.drawable.ic_warning, R.string.is_empty_advice);
			return;
		}
		progressDialog.show();
		// Final so the listener reads failReason from this very handler.
		final AdviceRH rh = new AdviceRH(this, content);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.commit_success);
					// The screen is left through onClickBack only after a success.
					onClickBack();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				// The dialog is dismissed on both paths, so it never stays on screen after a
				// reply.
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
