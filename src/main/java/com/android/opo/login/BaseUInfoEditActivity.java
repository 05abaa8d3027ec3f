/*
 * Screen where a user enters name, sex and birthday and submits them to the server. onCreate reads
 * a UInfo from the "uinfo" intent extra and seeds the birthday, sex toggle and name hint from it.
 * The title bar's right button calls commit, which sends a BaseUInfoEditRH request tagged with TAG
 * and, on success, returns the UInfo to the caller through onClickBack. The sex choice lives in
 * isMale and the birthday in bDay, and the click handlers and date picker update both.
 */
package com.android.opo.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPODatePickerDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 基本信息录入
 * 
 */
public class BaseUInfoEditActivity extends BaseActivity implements
		View.OnClickListener {
	private final String TAG = BaseUInfoEditActivity.class.getSimpleName();

	private TitleBar1Controler titleBarCtrler;
	private ImageView maleCB;
	private ImageView femaleCB;
	private LinearLayout maleLi;
	private LinearLayout femaleLi;
	private EditText nameEdit;
	private RelativeLayout bDayParent;
	private TextView bDayTxt;
	private OPOProgressDialog progressDialog;
	private OPODatePickerDialog datePickerDialog;

	/**
	 * Must arrive through the intent, because onCreate reads its fields directly.
	 */
	private UInfo info;
	private boolean isMale = true;
	/**
	 * Birthday as a timestamp in seconds, with 0 meaning not set; when it is 0 the picker opens at
	 * the current time.
	 */
	private int bDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.base_info);
		setContentView(R.layout.user_base_info_enter);

		info = (UInfo) getIntent().getSerializableExtra("uinfo");
		titleBarCtrler = new TitleBar1Controler(this);
		titleBarCtrler.returnBtn.setVisibility(View.GONE);
		titleBarCtrler.rightTxt.setText(R.string.finish_btn);
		titleBarCtrler.rightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});

		maleCB = (ImageView) findViewById(R.id.is_male);
		femaleCB = (ImageView) findViewById(R.id.is_female);
		maleLi = (LinearLayout) findViewById(R.id.is_male_parent);
		femaleLi = (LinearLayout) findViewById(R.id.is_female_parent);
		maleLi.setOnClickListener(this);
		femaleLi.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.username_edit);

		bDayParent = (RelativeLayout) findViewById(R.id.birthday_parent);
		bDayTxt = (TextView) findViewById(R.id.birthday_txt);
		bDay = info.bDay;
		// The listener reads datePickerDialog at click time, so it works even though the dialog is
		// assigned further down in onCreate.
		bDayParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bDay != 0) {
					datePickerDialog.init(bDay);
				} else {
					datePickerDialog.init((int) (System.currentTimeMillis() / 1000));
				}
				datePickerDialog.show();
			}
		});

		progressDialog = new OPOProgressDialog(this)
				.setMessage(R.string.save_loading);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});

		datePickerDialog = new OPODatePickerDialog(this,
				new OPODatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(int year, int monthOfYear,
							int dayOfMonth) {
						bDay = datePickerDialog.getCurrTimeStamp();
						// monthOfYear is zero-based, hence the +1: month index 0 shows as 01.
						bDayTxt.setText(String.format("%d.%02d.%02d", year,
								monthOfYear + 1, dayOfMonth));
					}
				});

		if (bDay != 0) {
			bDayTxt.setText(OPOTools.convertTimeStamp2TimeStr(bDay,
					"yyyy.MM.dd"));
		} else {
			bDayTxt.setText("");
		}
		// The current name is shown only as a hint, so commit rejects an untouched field and the
		// user must type a name.
		nameEdit.setHint(info.name);
		// Only sex code 1 selects male; any other stored value shows female.
		isMale = (info.sex == 1);
		toggle();
	}

	/**
	 * 提交个人信息到服务器
	 */
	private void commit() {
		final String username = nameEdit.getText().toString();
		if (TextUtils.isEmpty(username)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_username_tips);
		} else {
			// Sex is sent as 1 for male and 2 for female, mirroring the check in onCreate.
			final int sex = isMale ? 1 : 2;
			progressDialog.show();
			final BaseUInfoEditRH rh = new BaseUInfoEditRH(this, info.token,
					username, bDay, sex, info.lifePublic);
			OPORequest request = new OPORequest(rh,
					new Response.Listener<RequestHandler>() {
						@Override
						public void onResponse(RequestHandler response) {
							progressDialog.dismiss();
							// A non-empty failReason from the handler marks a server-side refusal
							// even though the HTTP call succeeded.
							if (!TextUtils.isEmpty(rh.failReason)) {
								OPOToast.show(R.drawable.ic_warning,
										rh.failReason);
							} else {
								onClickBack();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							progressDialog.dismiss();
							OPOToast.show(R.drawable.ic_warning,
									R.string.net_error);
						}
					});
			GlobalXUtil.get().sendRequest(request, TAG);
		}
	}

	private void toggle() {
		if (isMale) {
			// The selected option's row is disabled so that tapping it again does nothing, while
			// the other row stays clickable.
			maleLi.setEnabled(false);
			maleCB.setImageResource(R.drawable.ic_checked);
			femaleLi.setEnabled(true);
			femaleCB.setImageResource(R.drawable.ic_uncheck);
		} else {
			femaleLi.setEnabled(false);
			maleLi.setEnabled(true);
			maleCB.setImageResource(R.drawable.ic_uncheck);
			femaleCB.setImageResource(R.drawable.ic_checked);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.is_male_parent:
			isMale = true;
			break;
		case R.id.is_female_parent:
			isMale = false;
			break;
		}
		// toggle also runs for an unmatched view id, which simply repaints the current state.
		toggle();
	}

	@Override
	public void onClickBack() {
		Intent i = new Intent();
		i.putExtra("uinfo", info);
		setResult(RESULT_OK, i);
		finish();
	}
}
