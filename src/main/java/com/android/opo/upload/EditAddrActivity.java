/*
 * Opened for a result: the "address" extra pre-fills the field, and Save sends the edited text
 * back under the same key.
 */
package com.android.opo.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.ui.TitleBar1Controler;

/**
 * 手动编辑照片的地址描述: 传入和返回的都是 "address"
 */
public class EditAddrActivity extends BaseActivity {

	private EditText addrEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.edit_addr);
		setContentView(R.layout.upload_addr_setting);

		TitleBar1Controler titleBarCtrler = new TitleBar1Controler(this);
		titleBarCtrler.rightTxt.setText(R.string.save);
		titleBarCtrler.rightTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		addrEdit = (EditText) findViewById(R.id.edit_addr);
		// Null when the caller passed no address, which leaves the field empty.
		String address = getIntent().getStringExtra("address");
		if (address != null) {
			addrEdit.setText(address);
			// Puts the cursor after the existing text so typing continues at the end.
			addrEdit.setSelection(address.length());
		}
	}

	private void save() {
		Intent i = new Intent();
		// The text is trimmed and may be empty. Leaving with Back sets no result, so the caller
		// gets RESULT_CANCELED.
		i.putExtra("address", addrEdit.getText().toString().trim());
		setResult(RESULT_OK, i);
		finish();
		exitAnim();
	}
}
