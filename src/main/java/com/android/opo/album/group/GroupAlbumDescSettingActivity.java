/*
 * Adds a name field for group albums on top of the life-album description screen. The name starts
 * as the album's and is watched, and every edit reruns refreshState so save turns on once the name
 * differs. doSave sends name and description together through GroupAlbumInfoSetRH and updates the
 * album object in place before saveSuccess runs. Non-admins see both fields disabled and no save
 * action.
 */
package com.android.opo.album.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.life.LifeAlbumDescActivity;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Name and description of a group album: the admin edits them, members read them.
 */
public class GroupAlbumDescSettingActivity extends LifeAlbumDescActivity {

	private EditText nameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nameEdit = (EditText) findViewById(R.id.album_name);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.setText(album.name);
		nameEdit.addTextChangedListener(new TextWatcher() {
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
		// Run once so the save state matches the starting text before any edit.
		refreshState();

		// This comes after refreshState, so the disabled, hidden state for non-admins is what
		// remains.
		if (!((GroupAlbum) album).isAdmini()) {
			nameEdit.setEnabled(false);
			editText.setEnabled(false);
			titleBar1Controler.rightTxt.setVisibility(View.GONE);
		}
	}

	@Override
	protected void refreshState() {
		super.refreshState();
		// The null check lets this run before onCreate has assigned nameEdit. It only ever enables
		// save; a name equal to the album's leaves whatever state super.refreshState set.
		if (nameEdit != null && !nameEdit.getText().toString().equals(album.name)) {
			titleBar1Controler.rightTxt.setEnabled(true);
			titleBar1Controler.rightTxt.setTextColor(getResources().getColor(R.color.title_right_txt_color));
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.set_group_info;
	}

	@Override
	protected void doSave() {
		// Both values are trimmed, so "A " and "A" count as the same text. An empty name stops
		// with a warning and sends no request.
		final String name = nameEdit.getText().toString().trim();
		final String desc = editText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			OPOToast.show(R.drawable.ic_warning, R.string.empty_album_name);
			return;
		}
		// Nothing changed, so leave without a request.
		if (name.equals(album.name) && desc.equals(album.desc)) {
			onClickBack();
			return;
		}

		progressDialog.show();
		final GroupAlbumInfoSetRH rh = new GroupAlbumInfoSetRH(this, album.id, name, desc);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// The album changes only after the server accepts, so on failure it keeps the
					// old name and description.
					album.name = name;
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
