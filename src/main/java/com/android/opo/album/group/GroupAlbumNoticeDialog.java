/*
 * An abstract dialog that shows a notice text under the title bar. Subclasses decide what editing
 * does through toEditNotice, which runs after the dialog has closed.
 */
package com.android.opo.album.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;

/**
 * Pops a group album's notice below the title bar. The edit action is left to the owner.
 */
public abstract class GroupAlbumNoticeDialog extends OPODialog {

	private TextView noticeContent;
	private View editBtn;

	public GroupAlbumNoticeDialog(Context context) {
		super(context);
		// A tap outside the dialog closes it.
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected View createContentView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.album_group_notice_dialog, null);
	}

	@Override
	protected void findActiveX(View parent) {
		super.findActiveX(parent);
		// noticeContent exists only after this runs, so setContent needs the content view to be
		// built first.
		noticeContent = (TextView) parent.findViewById(R.id.notice_content);
		editBtn = parent.findViewById(R.id.edit_notice_btn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the subclass's edit action runs.
				dismiss();
				toEditNotice();
			}
		});
	}

	public void setContent(String notice) {
		noticeContent.setText(notice);
	}

	protected abstract void toEditNotice();

	@Override
	protected void setWindowParams(WindowManager.LayoutParams params) {
		int left = context.getResources().getDimensionPixelSize(R.dimen.al_notice_dialog_left_padding);
		int top = context.getResources().getDimensionPixelSize(R.dimen.al_notice_dialog_top_padding);
		// Equal side margins: width is the screen less left on each side, and x shifts by left.
		// For example, a 1080 px screen with 40 px padding gives width 1000 at x 40. A dimAmount
		// of 0 leaves the screen behind undimmed.
		params.width = gAppInfoMgr.screenWidth - left * 2;
		params.x = left;
		params.y = top;
		params.dimAmount = 0f;
	}
}
