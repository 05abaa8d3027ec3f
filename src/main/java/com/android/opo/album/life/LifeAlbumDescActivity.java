/*
 * Reuses the base name editor screen for the life album description. onCreate caps input at 100
 * characters and fills in the current description. refreshState keeps a counter and the save
 * button in step with the text. doSave sends the trimmed text with LifeAlbumDescSetRH and writes
 * it into album.desc only after the server accepts it.
 */
package com.android.opo.album.life;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 相册简介设置页面: edits the description of one's own life album.
 */
public class LifeAlbumDescActivity extends LifeAlbumNameSettingActivity {

	protected static final int MAX_DESC_LENGTH = 100;

	protected TextView lengthText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lengthText = (TextView) findViewById(R.id.text_length);
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DESC_LENGTH)});
		// Registered after the name watcher of the base, so the save button follows the
		// description, not the name.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshState();
			}
		});
		// A null description is shown as empty text, and the cursor is then moved to its end.
		String desc = album.desc == null ? "" : album.desc;
		editText.setText(desc);
		editText.setSelection(editText.getText().length());
		refreshState();
	}

	/**
	 * Shows the length count, and enables saving only for a changed text.
	 */
	protected void refreshState() {
		String text = editText.getText().toString();
		lengthText.setText(text.length() + "/" + MAX_DESC_LENGTH);
		// A null desc counts as "", so with no description and an empty box the button stays
		// disabled. For example, desc "hi" with text "hi!" enables it.
		boolean changed = !text.equals(album.desc == null ? "" : album.desc);
		titleBar1Controler.rightTxt.setEnabled(changed);
		titleBar1Controler.rightTxt.setTextColor(getResources().getColor(
				changed ? R.color.title_right_txt_color : R.color.unable_click_color));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.album_life_describe_setting;
	}

	@Override
	protected int getTitleId() {
		return R.string.album_intro;
	}

	@Override
	protected void doSave() {
		final String desc = editText.getText().toString().trim();
		// If the trimmed text equals the stored one, the screen closes without sending a request.
		if (desc.equals(album.desc)) {
			onClickBack();
			return;
		}

		progressDialog.show();
		final LifeAlbumDescSetRH rh = new LifeAlbumDescSetRH(this, desc);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// album.desc changes only on success, so after a failure the old value still
					// drives refreshState's comparison.
					album.desc = desc;
					saveSuccess();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}
}
