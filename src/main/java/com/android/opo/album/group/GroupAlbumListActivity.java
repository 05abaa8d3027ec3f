/*
 * Shows a group album's members below a header row with two invite actions. memberRequest loads
 * the list, replaces the shown members and sets the album's userNum to their count, and that album
 * goes back to the caller on leaving. The WeChat invite first asks the server for a code and link
 * and caches both before sharing; later taps reuse the cached pair. Coming back OK from a member's
 * page takes that page's album and reloads the list. All requests carry TAG and are cancelled when
 * the activity is destroyed.
 */
package com.android.opo.album.group;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.sharesdk.wechat.friends.Wechat;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.sharesdk.PlatformActionUIHandler;
import com.android.opo.sharesdk.WeChatUtil;
import com.android.opo.ui.TitleBar1Controler;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a group album, with the ways to invite new ones (invitation code, WeChat). A tap on
 * a member opens the member's page. Returns RESULT_OK with "album" (userNum updated).
 */
public class GroupAlbumListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the member page, checked in onActivityResult.
	 */
	private static final int REQUEST_MEMBER = 1;

	private GroupAlbum album;
	private List<GroupAlbumMember> lstMember;
	private GroupAlbumMemberLstAdapter adapter;
	private OPOProgressDialog progressDialog;
	/**
	 * Cached invite code and share link. link stays null until generateCode succeeds, and from
	 * then on decides that a tap shares without asking the server again.
	 */
	private String code;
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalXUtil.initShareSDK(this);
		setTitle(R.string.group_member);
		setContentView(R.layout.album_group_member_list);
		new TitleBar1Controler(this);

		album = (GroupAlbum) getIntent().getSerializableExtra("album");
		progressDialog = new OPOProgressDialog(this);

		ListView listView = (ListView) findViewById(R.id.list_view);
		View header = LayoutInflater.from(this).inflate(R.layout.album_group_member_list_header, null);
		header.findViewById(R.id.inv_code_parent).setOnClickListener(this);
		header.findViewById(R.id.inv_wchat_parent).setOnClickListener(this);
		// The header is not a selectable list item, so taps on it reach only the two click
		// listeners set above.
		listView.addHeaderView(header, null, false);

		lstMember = new ArrayList<GroupAlbumMember>();
		// Member taps arrive through the adapter's onItemClick rather than through a list item
		// listener.
		adapter = new GroupAlbumMemberLstAdapter(this, lstMember) {
			@Override
			public void onItemClick(GroupAlbumMember member) {
				toMemberDetail(member);
			}
		};
		listView.setAdapter(adapter);

		memberRequest();
	}

	private void memberRequest() {
		progressDialog.setMessage(R.string.loading_dialog_msg).show();
		final GroupAlbumMemberRH rh = new GroupAlbumMemberRH(this, album.id);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					// Clear and refill the same list object the adapter holds, so
					// notifyDataSetChanged shows the new members.
					lstMember.clear();
					lstMember.addAll(rh.lstMember);
					// userNum follows the loaded count, so 5 members gives 5, and onClickBack
					// returns it to the caller.
					album.userNum = lstMember.size();
					adapter.notifyDataSetChanged();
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

	private void toMemberDetail(GroupAlbumMember member) {
		Intent i = new Intent(this, AlbumMemberDetailActivity.class);
		i.putExtra("album", album);
		i.putExtra("member", member);
		startActivityForResult(i, REQUEST_MEMBER);
		enterAnim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inv_code_parent:
			Intent i = new Intent(this, GroupAlbumInvCodeActivity.class);
			i.putExtra("album", album);
			startActivity(i);
			enterAnim();
			break;
		case R.id.inv_wchat_parent:
			// With no link yet, the code is generated first and generateCode shares once it
			// succeeds. Otherwise the cached code and link are shared again.
			if (TextUtils.isEmpty(link)) {
				generateCode();
			} else {
				shareToWX();
			}
			break;
		default:
			break;
		}
	}

	private void generateCode() {
		progressDialog.setMessage(R.string.loading_dialog_msg).show();
		final GenInvitedCodeRH rh = new GenInvitedCodeRH(this, album.id, 0);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					link = rh.link;
					shareToWX(rh.code);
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

	private void shareToWX(String code) {
		this.code = code;
		shareToWX();
	}

	private void shareToWX() {
		String title = getString(R.string.share_invite_code_title);
		String desc = getString(R.string.share_invite_code_desc, code);
		// The message is set now, but the dialog shows only in onStart. onResume looks for this
		// exact message.
		progressDialog.setMessage(R.string.launch_wechat_client);
		WeChatUtil.shareURL(Wechat.NAME, title, desc, link,
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
				new PlatformActionUIHandler() {
					@Override
					protected void onStart() {
						progressDialog.show();
					}

					@Override
					protected void onCancel(Object data) {
						progressDialog.dismiss();
					}

					@Override
					protected void onError(Object data) {
						progressDialog.dismiss();
					}

					@Override
					protected void onSuccess(Object data) {
						progressDialog.dismiss();
						OPOToast.show(R.drawable.ic_succeed, R.string.share_success);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the launch message is still showing on return, no share callback has dismissed the
		// dialog, so it is closed here.
		if (getString(R.string.launch_wechat_client).equals(progressDialog.getMessage())) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MEMBER && resultCode == RESULT_OK) {
			// Keep the album the member page returns and reload the list, because membership may
			// have changed there.
			album = (GroupAlbum) data.getSerializableExtra("album");
			memberRequest();
		}
	}

	@Override
	public void onClickBack() {
		// Always RESULT_OK with the current album, so the caller picks up the new userNum.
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
