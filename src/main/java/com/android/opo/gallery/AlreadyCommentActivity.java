/*
 * Shows the comment list for one document and lets the user post, reply to and delete comments.
 * Every network call is sent through GlobalXUtil under TAG, so a single cancelRequest(TAG) stops
 * all of them. Each successful write reloads the first page with getComments(timeS, ""), which
 * replaces lstComments, while reaching the list end calls getComments(timeE, "desc") to append the
 * next page. The adapter renders lstComments below a header row showing the comment and like
 * counts. needRefresh records whether anything changed and is handed back to the caller when the
 * user leaves with back.
 */
package com.android.opo.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.login.UserMgr;
import com.android.opo.message.MessageCommentDialog;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.img.RoundedImageView;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** 图片评论 */
@SuppressLint("ResourceAsColor")
public class AlreadyCommentActivity extends BaseActivity implements PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener {
	/**
	 * Passed with docId to every request handler to pick the document; it defaults to 1 when the
	 * intent lacks the extra.
	 */
	private int type;
	private String docId;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private List<Comment> lstComments;
	private TextView emptyLstTips;
	/**
	 * Time cursor sent for a full reload; nothing reassigns it, so reloads always send 0.
	 */
	private int timeS = 0;
	/**
	 * Cursor for the next page, copied from each successful response; while it holds -1 (its start
	 * value), onLastItemVisible loads nothing more.
	 */
	private int timeE = -1;
	/**
	 * Page size sent as the limit of every list request.
	 */
	private static final int LIMIT = 20;
	/**
	 * True while a load-more request is pending, so repeated last-item events don't start another;
	 * it is reset on any failure and after a page has been appended.
	 */
	private boolean isPullupRefresh;
	private View headerView;
	private TextView countTv;
	private OPOProgressDialog progressDialog;
	private TitleBar1Controler titleBarCtrler;
	private Comment reComment;
	private RelativeLayout barBottom;
	/**
	 * Set after any successful post, reply or delete and returned to the caller as the needRefresh
	 * extra.
	 */
	private boolean needRefresh = false;
	private OPOConfirmDialog comfirmDialog;
	private String toUserId;
	private String toUserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.comment);
		type = getIntent().getIntExtra("type", 1);
		docId = getIntent().getStringExtra("docId");
		toUserId = getIntent().getStringExtra("userId");
		toUserName = getIntent().getStringExtra("name");
		setContentView(R.layout.already_comment);
		lstComments = new ArrayList<Comment>();
		titleBarCtrler = new TitleBar1Controler(this);
		emptyLstTips = (TextView) findViewById(R.id.empty_lst_tips);
		emptyLstTips.setVisibility(View.GONE);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view);
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(R.color.comment_loading_text_color);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setSelector(getResources().getDrawable(R.drawable.bg_blank));
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line_color)));
		listView.setDividerHeight(0);
		headerView = LayoutInflater.from(this).inflate(R.layout.already_comment_list_header, null);
		countTv = (TextView) headerView.findViewById(R.id.count);
		listView.addHeaderView(headerView);
		barBottom = (RelativeLayout) findViewById(R.id.bottom_bar);
		barBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog("", "");
			}
		});
		listView.setAdapter(adapter);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		// The first page is loaded only through this refresh path, so the refresh listener above
		// must already be set; onCreate makes no direct getComments call.
		pullToRefreshListView.setRefreshing();
		progressDialog = new OPOProgressDialog(this);
		comfirmDialog = new OPOConfirmDialog(this).setMessage(R.string.is_delete_commit);
		// A userId extra opens the reply dialog at once, addressed to that user.
		if (!TextUtils.isEmpty(toUserId)) {
			showEditDialog(toUserName, toUserId);
		}
	}

	/**
	 * Rows map one to one onto lstComments; the header view added in onCreate is outside this
	 * adapter, so position indexes the list directly.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return lstComments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AlreadyCommentActivity.this).inflate(R.layout.already_comment_list_item, null);
				holder = new ViewHolder();
				holder.header = (RoundedImageView) convertView.findViewById(R.id.user_header);
				holder.name = (TextView) convertView.findViewById(R.id.user_name);
				holder.content = (TextView) convertView.findViewById(R.id.msg);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Comment comment = lstComments.get(position);
			ImageLoader.getInstance().displayImage(comment.headerURL, holder.header, comment.headerFileId);
			holder.name.setText(comment.uname);
			// Type 0 shows the text as is; type 1 is a reply and renders through an HTML string
			// resource that also names the replied-to user.
			switch (comment.cmtType) { // 等于1表示回复
				case 0:
					holder.content.setText(comment.content);
					break;
				case 1:
					Log.i(TAG, "getView: " + comment.cmtType);
					holder.content.setText(Html.fromHtml(getString(R.string.un_read_comment_item, comment.toUname, comment.content)));
					break;
			}
			holder.time.setText(comment.timeStr);
			// A new listener is built on each bind because it captures this row's comment; keeping
			// the one from a recycled row would act on the wrong comment.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping someone else's comment opens a reply to its author; tapping one's
					// own asks for confirmation, and only the right button deletes it.
					if (!comment.uid.equals(UserMgr.get().uInfo.userId)) {
						showEditDialog(comment.uname, comment.uid);
					} else {
						OPOConfirmDialog dialog = new OPOConfirmDialog(AlreadyCommentActivity.this);
						dialog.setMessage(R.string.is_delete_commit);
						dialog.show();
						dialog.setButton(R.string.cancel, R.string.remove_btn, new OPOConfirmDialog.OnBtnClickListener() {
							@Override
							public void onLeftBtnClick() {
							}
							
							@Override
							public void onRightBtnClick() {
								deleteComment(comment.id);
							}
						});
					}
				}
			};
			convertView.setOnClickListener(listener);
			return convertView;
		}
	};

	/** 写评论 */
	private void doComment(String cmt) {
		// An empty text returns without showing progress or sending anything.
		if (TextUtils.isEmpty(cmt)) {
			return;
		}
		progressDialog.setMessage(R.string.loading_commit).show();
		// Cancelling the progress dialog cancels every request under TAG, including a list load
		// that may be running.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		final DoCommentRH rh = new DoCommentRH(this, docId, type, cmt);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.comment_success);
					// On success the list is reloaded from the first page and the pending reply
					// target is cleared.
					needRefresh = true;
					getComments(timeS, "");
					reComment = null;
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

	private void refreshHeader(PhotoDetails details) {
		if (details != null) {
			countTv.setText(getString(R.string.already_comment_header, details.comments, details.like));
		}
	}

	/** 评论回复 */
	private void replyComment(String cmt, String toUser) {
		if (TextUtils.isEmpty(cmt)) {
			return;
		}
		progressDialog.setMessage(R.string.loading_commit).show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		// toUser is the uid the reply dialog was opened with, passed through onReplayClick.
		final ReplyCommentRH rh = new ReplyCommentRH(this, type, docId, toUser, cmt);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.commit_success);
					getComments(timeS, "");
					needRefresh = true;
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

	/**
	 * The bottom bar calls this with empty name and uid; a row or the userId extra supplies the
	 * user to reply to. Whichever callback the dialog fires decides between doComment and
	 * replyComment.
	 */
	private void showEditDialog(String uName, final String uid) {
		MessageCommentDialog dialog = new MessageCommentDialog(this, uName, uid);
		dialog.show();
		dialog.setListener(new MessageCommentDialog.OnBtnClickListener() {
			@Override
			public void onCommentClick(String content) {
				doComment(content);
			}

			@Override
			public void onReplayClick(String content, String toUser) {
				replyComment(content, toUser);
			}
		});
	}

	/** 删除评论 */
	private void deleteComment(String commentId) {
		progressDialog.setMessage(R.string.remove_loading).show();
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GlobalXUtil.get().cancelRequest(TAG);
			}
		});
		// No local removal happens; the deleted comment disappears only when the reload after
		// success replaces the list.
		final DeleteCommitRH rh = new DeleteCommitRH(this, type, docId, commentId);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.remove_success);
					getComments(timeS, "");
					needRefresh = true;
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

	/** 是否显示列表为空提示信息 */
	private void isShowEmptyListTips() {
		if (lstComments.size() == 0) {
			emptyLstTips.setVisibility(View.VISIBLE);
		} else {
			emptyLstTips.setVisibility(View.GONE);
		}
	}

	/**
	 * order selects the merge mode: an empty order clears lstComments before adding the page,
	 * giving a full reload; any other value appends the page and ends the load-more state. For
	 * example, onRefresh calls (0, ""), and onLastItemVisible calls (timeE, "desc").
	 */
	private void getComments(final int time, final String order) {
		final AlreadyCommentListRH rh = new AlreadyCommentListRH(this, docId, type, time, LIMIT);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// The refresh spinner is stopped first, whether the server reports a failure or
				// not.
				pullToRefreshListView.onRefreshComplete();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
					isPullupRefresh = false;
				} else {
					// timeE is only updated on success, so a failed load-more can be retried from
					// the same cursor.
					timeE = rh.timeE;
					if (TextUtils.isEmpty(order)) {
						lstComments.clear();
					} else {
						isPullupRefresh = false;
					}
					lstComments.addAll(rh.lstComments);
					adapter.notifyDataSetChanged();
					// The empty tip shows only when the merged list has no comments.
					isShowEmptyListTips();
					String label = DateUtils.formatDateTime(AlreadyCommentActivity.this, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// A null photo from the response leaves the header text unchanged.
					refreshHeader(rh.photo);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pullToRefreshListView.onRefreshComplete();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
				isPullupRefresh = false;
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void onLastItemVisible() {
		if (isPullupRefresh) {
			return;
		}
		// Without a cursor there is nothing further to load.
		if (timeE == -1) {
			return;
		} else {
			// Any pending request under TAG, such as a pull-down reload, is cancelled and its
			// spinner closed so the appended page can't be mixed with a clearing reload.
			GlobalXUtil.get().cancelRequest(TAG);
			pullToRefreshListView.onRefreshComplete();
			isPullupRefresh = true;
			getComments(timeE, "desc");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		getComments(timeS, "");
	}

	@Override
	public void onClickBack() {
		// The result carries needRefresh so the opening screen can tell whether the comments
		// changed.
		Intent i = new Intent();
		i.putExtra("needRefresh", needRefresh);
		setResult(Activity.RESULT_OK, i);
		super.onClickBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled so their callbacks don't update this screen's views after
		// it is destroyed.
		GlobalXUtil.get().cancelRequest(TAG);
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		RoundedImageView header;
		TextView name;
		TextView content;
		TextView time;
	}
}
