/*
 * Bottom-anchored input dialog for writing a comment or replying to one user: the constructor
 * raises the soft keyboard and picks a hint, and send() checks the text and hands it to the
 * listener. The mode is fixed by isReply(), which needs both the name and the id to be non-empty,
 * so a name without an id still makes a comment.
 */
package com.android.opo.message;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.opo.R;
import com.android.opo.ui.dialog.OPODialog;
import com.android.opo.ui.dialog.OPOToast;

/**
 * 底部的评论输入框。名字和用户 id 为空时是评论，否则是回复该用户。
 */
public class MessageCommentDialog extends OPODialog {

    private EditText commentEdit;
    private TextView sendTv;
    private String uName;
    private String uid;
    private OnBtnClickListener listener;

    public interface OnBtnClickListener {
        void onCommentClick(String content);

        void onReplayClick(String content, String toUser);
    }

    public MessageCommentDialog(Context context, String uName, String uid) {
        super(context);
        this.uName = uName;
        this.uid = uid;
        // ALWAYS_VISIBLE raises the keyboard when the dialog shows, and ADJUST_RESIZE shrinks the
        // window so the input stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCanceledOnTouchOutside(true);
        if (isReply()) {
            commentEdit.setHint(context.getString(R.string.reply_who, uName));
        } else {
            commentEdit.setHint(R.string.comment_context);
        }
    }

    private boolean isReply() {
        return !TextUtils.isEmpty(uName) && !TextUtils.isEmpty(uid);
    }

    @Override
    protected View createContentView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.message_comment_dialog, null);
    }

    @Override
    protected void findActiveX(View parent) {
        super.findActiveX(parent);
        commentEdit = (EditText) parent.findViewById(R.id.comment_edit);
        sendTv = (TextView) parent.findViewById(R.id.sendTv);
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void setWindowParams(WindowManager.LayoutParams params) {
        // Gravity BOTTOM with full width makes the window span the bottom edge of the screen,
        // which together with ADJUST_RESIZE puts it directly over the keyboard.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * 监听在 show 之后才设置，所以在点击时才读取
     */
    public void setListener(OnBtnClickListener listener) {
        this.listener = listener;
    }

    private void send() {
        // The text is trimmed first, so input of only spaces counts as empty; in that case a
        // warning toast shows and the dialog stays open.
        String content = commentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            OPOToast.show(R.drawable.ic_warning, R.string.comment_context_type);
            return;
        }
        // The dialog closes before the callback runs and also when no listener is set, in which
        // case the text is dropped.
        dismiss();
        if (listener == null) {
            return;
        }
        if (isReply()) {
            // The reply callback receives the user id, not the displayed name.
            listener.onReplayClick(content, uid);
        } else {
            listener.onCommentClick(content);
        }
    }
}
