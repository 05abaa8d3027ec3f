/*
 * A dialog for entering an invite code, meant to be subclassed to supply onInput.
 * createContentView inflates the layout and findActiveX wires the edit box and the two buttons.
 * Confirm trims the text and either warns about an empty code or closes the dialog and hands the
 * code to onInput.
 */
package com.android.opo.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;
import com.android.opo.ui.dialog.OPOToast;

/**
 * 输入邀请码的弹窗，确定后把邀请码交给 onInput。
 */
public abstract class InputInvCodeDialog extends OPODialog {

	private EditText codeEdit;

	public InputInvCodeDialog(Context context) {
		super(context);
		// Dims the screen behind the dialog and opens the keyboard when it shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	protected abstract void onInput(String code);

	@Override
	protected View createContentView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.input_invide_code_dialog, null);
	}

	@Override
	protected void findActiveX(View parent) {
		super.findActiveX(parent);
		codeEdit = (EditText) parent.findViewById(R.id.invide_code_edit);
		parent.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		parent.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString().trim();
				// Input that is only whitespace trims to empty, so it keeps the dialog open and
				// shows a warning.
				if (TextUtils.isEmpty(code)) {
					OPOToast.show(R.drawable.ic_warning, R.string.error_inv_code);
					return;
				}
				dismiss();
				onInput(code);
			}
		});
	}

	@Override
	protected void setWindowParams(WindowManager.LayoutParams params) {
		// Example: on a 1080 px wide screen the dialog is 1080 * 4 / 5 = 864 px wide.
		params.width = gAppInfoMgr.screenWidth * 4 / 5;
	}

	@Override
	public void show() {
		// Clears the last code each time, because callers such as HomeActivity reuse one instance.
		codeEdit.setText("");
		super.show();
	}
}
