/*
 * One activity serves two screens of a group album's notice, chosen by the "edit" extra. The
 * showing screen displays the passed notice at once and then refreshes it from the server. For the
 * admin, it also opens an editing copy of itself for result and shows the album that comes back.
 * The editing screen saves the trimmed text through GroupAlbumNoticeSetRH, asking first when the
 * text is empty because that removes the notice. Both screens return RESULT_OK with their album on
 * leaving, which carries the new notice back.
 */
package com.android.opo.album.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 相册公告: shows a group album's notice; the admin edits it (saving an empty text removes it).
 * With the extra "edit" true it is the editing page, started by the showing one for result.
 * Returns RESULT_OK with "album".
 */
public class GroupAlbumNoticeActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_EDIT = 1;

	private GroupAlbum album;
	/**
	 * True on the editing screen. It decides the layout, which views exist and what onClick does.
	 */
	private boolean isEdit;
	private TitleBar1Controler titleBarCtrl;
	private OPOProgressDialog progressDialog;

	private TextView noticeContent;
	private View emptyNoticeParent;
	private View hasNoticeParent;
	private EditText noticeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		album = (GroupAlbum) getIntent().getSerializableExtra("album");
		isEdit = getIntent().getBooleanExtra("edit", false);

		progressDialog = new OPOProgressDialog(this);
		// Cancelling the progress dialog drops this screen's pending requests.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});

		if (isEdit) {
			setTitle(R.string.edit_notice);
			setContentView(R.layout.album_group_notice_edit);
			titleBarCtrl = new TitleBar1Controler(this);
			noticeEdit = (EditText) findViewById(R.id.notice_edit);
			noticeEdit.setText(album.notice);
			// Places the cursor after the existing text.
			noticeEdit.setSelection(noticeEdit.getText().length());
			titleBarCtrl.rightTxt.setVisibility(View.VISIBLE);
			titleBarCtrl.rightTxt.setText(R.string.save);
			titleBarCtrl.rightTxt.setOnClickListener(this);
		} else {
			setTitle(R.string.group_notice);
			setContentView(R.layout.album_group_notice);
			titleBarCtrl = new TitleBar1Controler(this);
			noticeContent = (TextView) findViewById(R.id.notice_content);
			emptyNoticeParent = findViewById(R.id.empty_notice_parent);
			hasNoticeParent = findViewById(R.id.has_notice_parent);
			View editBtn = findViewById(R.id.edit_notice_btn);
			// Only the admin gets the two ways into the editor; other members only read.
			if (album.isAdmini()) {
				titleBarCtrl.rightTxt.setVisibility(View.VISIBLE);
				titleBarCtrl.rightTxt.setText(R.string.edit);
				titleBarCtrl.rightTxt.setOnClickListener(this);
				editBtn.setOnClickListener(this);
			} else {
				titleBarCtrl.rightTxt.setVisibility(View.GONE);
				editBtn.setVisibility(View.GONE);
			}
			// The passed notice shows at once, then the server's copy replaces it. This load runs
			// without a progress dialog.
			showNotice();
			noticeRequest();
		}
	}

	private void showNotice() {
		// A null or empty notice shows the empty placeholder instead of the text.
		if (TextUtils.isEmpty(album.notice)) {
			emptyNoticeParent.setVisibility(View.VISIBLE);
			hasNoticeParent.setVisibility(View.GONE);
		} else {
			emptyNoticeParent.setVisibility(View.GONE);
			hasNoticeParent.setVisibility(View.VISIBLE);
			noticeContent.setText(album.notice);
		}
	}

	private void noticeRequest() {
		final GroupAlbumNoticeRH rh = new GroupAlbumNoticeRH(this, album.id);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// On failure the notice already on screen stays.
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					album.notice = rh.notice;
					showNotice();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void onClick(View v) {
		// In edit mode only the save action has this listener. On the showing screen, both the
		// title action and the edit button open the editor.
		if (isEdit) {
			onClickSave();
		} else {
			Intent i = new Intent(this, GroupAlbumNoticeActivity.class);
			i.putExtra("album", album);
			i.putExtra("edit", true);
			startActivityForResult(i, REQUEST_EDIT);
			enterAnim();
		}
	}

	private void onClickSave() {
		final String notice = noticeEdit.getText().toString().trim();
		// Trimmed text equal to the stored notice means no change. If it is empty there is nothing
		// to remove; otherwise just leave.
		if (notice.equals(album.notice)) {
			if (TextUtils.isEmpty(notice)) {
				OPOToast.show(R.drawable.ic_warning, R.string.no_notice_to_remove);
			} else {
				onClickBack();
			}
			return;
		}
		// Take a stored "Hi" edited down to "": the texts differ and the new one is empty, so the
		// dialog asks first and then saveNotice("") sends the removal.
		if (TextUtils.isEmpty(notice)) {
			new OPOConfirmDialog(this).setMessage(R.string.is_rm_notice)
					.setButton(R.string.cancel, R.string.ensure, new OPOConfirmDialog.OnBtnClickListener() {
						@Override
						public void onLeftBtnClick() {
						}

						@Override
						public void onRightBtnClick() {
							saveNotice(notice);
						}
					}).show();
		} else {
			saveNotice(notice);
		}
	}

	private void saveNotice(final String notice) {
		// The empty string picks the removal wording, both for the progress message and for the
		// success toast.
		progressDialog.setMessage(TextUtils.isEmpty(notice) ? R.string.remove_loading : R.string.save_loading).show();
		final GroupAlbumNoticeSetRH rh = new GroupAlbumNoticeSetRH(this, album.id, notice);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// The notice is stored only after success. Leaving then returns the album with
					// the new notice to the showing screen.
					album.notice = notice;
					OPOToast.show(R.drawable.ic_succeed, TextUtils.isEmpty(notice) ? R.string.remove_success : R.string.save_success);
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
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The editor's album replaces this one, so the saved notice shows without another request.
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			album = (GroupAlbum) data.getSerializableExtra("album");
			showNotice();
		}
	}

	@Override
	public void onClickBack() {
		Intent i = new Intent();
		i.putExtra("album", album);
		setResult(RESULT_OK, i);
		super.onClickBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this screen's pending requests so their callbacks do not run after it is gone.
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
