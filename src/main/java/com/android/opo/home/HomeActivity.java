/*
 * Runs the home screen. Four tab controllers share one FrameLayout, and selectTab shows one of
 * them and hides the rest while updating the bottom bar icons, the title and the more button. The
 * album tab reloads from several sources: onCreate, a broadcast with action
 * act.home.album.refresh, a successful invite-code join and a finished album creation. The unread
 * count is fetched on every onResume, saved in the user_account preferences under sysMsgs, and
 * read back by refreshUnreadTips to draw the message badge. onActivityResult chains album creation
 * into its success screen and from there into picture selection. onDestroy ends the receiver, the
 * upgrade check, pending requests tagged TAG and the tabs.
 */
package com.android.opo.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.AlbumViewCtrl;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.camera.AfterCaputreHandler;
import com.android.opo.creator.AlbumCreateSucActivity;
import com.android.opo.creator.AlbumCreatorActivity;
import com.android.opo.find.FindViewCtrl;
import com.android.opo.message.MsgViewCtrl;
import com.android.opo.message.UnreadComRh;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.setting.SelfViewCtrl;
import com.android.opo.ui.dialog.OPOProgressDialog;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.upgrade.UpgradeEngine;
import com.android.opo.upload.UploadActivity;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;

/**
 * 首页：底部四个标签（相册、消息、发现、我），右上角的菜单可上传、拍照、创建相册、输入邀请码。
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tab indexes. They are also positions in the MENU_* arrays, in menus and in ctrls, so all of
	 * these must keep the same order.
	 */
	private static final int TAB_ALBUM = 0;
	private static final int TAB_MSG = 1;
	private static final int TAB_FIND = 2;
	private static final int TAB_SELF = 3;

	/**
	 * Request codes for the create-album chain; both results are handled in onActivityResult.
	 */
	private static final int REQUEST_CREATE_ALBUM = 141;
	private static final int REQUEST_CREATE_SUCCESS = 142;

	/**
	 * Parallel arrays indexed by tab: the bottom item's view id, its label (also used as the
	 * title), and its icons for the selected and unselected states.
	 */
	private final int[] MENU_IDS = {R.id.album_menu, R.id.msg_menu, R.id.find_menu, R.id.self_menu};
	private final int[] MENU_TEXTS = {R.string.album, R.string.message, R.string.find, R.string.self};
	private final int[] MENU_IC_SELECT = {R.drawable.ic_album_select, R.drawable.ic_msg_select,
			R.drawable.ic_find_select, R.drawable.ic_self_select};
	private final int[] MENU_IC_UNSELECT = {R.drawable.ic_album_unselect, R.drawable.ic_msg_unselect,
			R.drawable.ic_find_unselect, R.drawable.ic_self_unselect};

	private AlbumViewCtrl albumViewCtrl;
	private MsgViewCtrl msgViewCtrl;
	private FindViewCtrl findViewCtrl;
	private SelfViewCtrl selfViewCtrl;
	/**
	 * Same order as the TAB_* constants; selectTab uses one index i to match each controller with
	 * its menu item.
	 */
	private ViewCtrl[] ctrls;

	private View titleBar;
	private TextView titleTxt;
	private ImageView moreBtn;
	private View[] menus;
	private TextView msgTips;
	private PopupWindow moreMenu;
	private InputInvCodeDialog invCodeDialog;
	private OPOProgressDialog progressDialog;

	private UpgradeEngine upgradeEngine;
	private BroadcastReceiver receiver;
	private AfterCaputreHandler afterCaputreHandler;
	/**
	 * Starts at -1 so the first selectTab(TAB_ALBUM) in onCreate is not skipped by the same-tab
	 * check.
	 */
	private int currTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		titleBar = findViewById(R.id.title_bar);
		titleTxt = (TextView) findViewById(R.id.title_center_txt);
		moreBtn = (ImageView) findViewById(R.id.more_menu);
		moreBtn.setOnClickListener(this);

		menus = new View[MENU_IDS.length];
		for (int i = 0; i < MENU_IDS.length; i++) {
			menus[i] = findViewById(MENU_IDS[i]);
			((TextView) menus[i].findViewById(R.id.item_txt)).setText(MENU_TEXTS[i]);
			menus[i].setOnClickListener(this);
		}
		// Badge view inside the message tab item; refreshUnreadTips sets its text and visibility.
		msgTips = (TextView) menus[TAB_MSG].findViewById(R.id.item_flag);

		progressDialog = new OPOProgressDialog(this).setMessage(R.string.loading_dialog_msg);

		albumViewCtrl = new AlbumViewCtrl(this);
		msgViewCtrl = new MsgViewCtrl(this);
		findViewCtrl = new FindViewCtrl(this);
		selfViewCtrl = new SelfViewCtrl(this);
		ctrls = new ViewCtrl[] {albumViewCtrl, msgViewCtrl, findViewCtrl, selfViewCtrl};

		FrameLayout homeParent = (FrameLayout) findViewById(R.id.home_parent);
		// Every tab view is added once, stacked at full size. Switching tabs only changes
		// visibility, so each tab keeps its own state.
		for (ViewCtrl ctrl : ctrls) {
			homeParent.addView(ctrl.getView(), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Must come after ctrls and menus are filled, because selectTab walks both arrays.
		selectTab(TAB_ALBUM);
		albumViewCtrl.refresh();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadAlbumList();
			}
		};
		// Any component can send this action to make the album list reload; the receiver is
		// removed in onDestroy.
		registerReceiver(receiver, new IntentFilter("act.home.album.refresh"));

		// 静默检查新版本
		upgradeEngine = new UpgradeEngine(this);
		upgradeEngine.start(true);

		// Runs on launch as well as in onNewIntent, so a theme action that starts this activity
		// fresh is also applied.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it instead of the launch intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 主题设置成功后回到首页，用新主题重新打开该相册
	 */
	private void handleIntent(Intent intent) {
		// Any other action, or a null intent, leaves the screen unchanged.
		if (intent != null && "act.album.settheme".equals(intent.getAction())) {
			selectTab(TAB_ALBUM);
			String albumId = intent.getStringExtra("albumId");
			String versionName = intent.getStringExtra("versionName");
			// A missing albumId is passed as an empty string; versionName is passed as is and may
			// be null.
			albumViewCtrl.setTheme(albumId == null ? "" : albumId, versionName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestUnreadCount();
	}

	private void selectTab(int tab) {
		// Reselecting the current tab does nothing, so show() is not called again on the message
		// or find tab.
		if (tab == currTab) {
			return;
		}
		currTab = tab;
		for (int i = 0; i < ctrls.length; i++) {
			boolean isSelect = i == tab;
			// Example: tab 2 makes only ctrls[2] visible and marks menus[2] selected with
			// ic_find_select; the other three items get their unselected icons.
			ctrls[i].getView().setVisibility(isSelect ? View.VISIBLE : View.GONE);
			menus[i].setSelected(isSelect);
			((ImageView) menus[i].findViewById(R.id.item_ic)).setImageResource(
					isSelect ? MENU_IC_SELECT[i] : MENU_IC_UNSELECT[i]);
		}
		// 消息页有自己的标题栏
		titleBar.setVisibility(tab == TAB_MSG ? View.GONE : View.VISIBLE);
		titleTxt.setText(MENU_TEXTS[tab]);
		// The more menu (upload, capture, create, invite code) is offered only on the album tab.
		moreBtn.setVisibility(tab == TAB_ALBUM ? View.VISIBLE : View.GONE);

		// Only the message and find tabs are told each time they become visible; album and self
		// are not.
		if (tab == TAB_MSG) {
			msgViewCtrl.show();
		} else if (tab == TAB_FIND) {
			findViewCtrl.show();
		}
	}

	public void reloadAlbumList() {
		albumViewCtrl.refresh();
	}

	/**
	 * 获取未读消息数
	 */
	private void requestUnreadCount() {
		// The handler holds the parsed result, so the listener reads rh and not the response
		// argument.
		final UnreadComRh rh = new UnreadComRh(this);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// The count is saved only when failReason is empty. On a failure, or on a network
				// error (which is ignored), the badge keeps the last saved value.
				if (TextUtils.isEmpty(rh.failReason)) {
					OPOTools.getEditor(HomeActivity.this, "user_account")
							.putInt("sysMsgs", rh.sysMsgs).commit();
					refreshUnreadTips();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * 按保存的未读消息数显示消息标签上的提示，消息列表加载后会清零
	 */
	public void refreshUnreadTips() {
		// Returns 0 when nothing has been saved yet, which hides the badge.
		int count = OPOTools.getSharePreferences(this, "user_account").getInt("sysMsgs", 0);
		if (count > 0) {
			// Example: 7 shows "7", and 150 shows "99+".
			msgTips.setText(count > 99 ? "99+" : String.valueOf(count));
			msgTips.setVisibility(View.VISIBLE);
		} else {
			msgTips.setVisibility(View.GONE);
		}
		// The message tab gets the same count as the badge, including 0.
		msgViewCtrl.setUnreadCount(count);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.album_menu:
				selectTab(TAB_ALBUM);
				break;
			case R.id.msg_menu:
				selectTab(TAB_MSG);
				break;
			case R.id.find_menu:
				selectTab(TAB_FIND);
				break;
			case R.id.self_menu:
				selectTab(TAB_SELF);
				break;
			case R.id.more_menu:
				showMoreMenu();
				break;
			// The four popup entries. Each dismisses the popup first so it is not left open over
			// the next screen.
			case R.id.menu_1:
				moreMenu.dismiss();
				// Opens the picture selector with a null bundle, unlike the create-success path,
				// which passes destAlbumId.
				LocalPictureSelectorActivity.start(this, 101, null);
				enterAnim();
				break;
			case R.id.menu_2:
				moreMenu.dismiss();
				// The photo is written to the file from FileMgr; its result comes back as
				// REQUEST_CODE_CAPTURE in onActivityResult.
				OPOTools.pickFromCapture(this, FileMgr.getCaputurePicFile(this));
				break;
			case R.id.menu_3:
				moreMenu.dismiss();
				startActivityForResult(new Intent(this, AlbumCreatorActivity.class), REQUEST_CREATE_ALBUM);
				enterAnim();
				break;
			case R.id.menu_4:
				moreMenu.dismiss();
				showInvCodeDialog();
				break;
		}
	}

	private void showMoreMenu() {
		// The popup is built once on first use and then reused; its items call back into onClick.
		if (moreMenu == null) {
			View content = LayoutInflater.from(this).inflate(R.layout.circle_menu_action, null);
			content.findViewById(R.id.menu_1).setOnClickListener(this);
			content.findViewById(R.id.menu_2).setOnClickListener(this);
			content.findViewById(R.id.menu_3).setOnClickListener(this);
			content.findViewById(R.id.menu_4).setOnClickListener(this);
			moreMenu = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// Setting a background drawable together with outside-touchable lets a tap outside the
			// popup close it.
			moreMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			moreMenu.setOutsideTouchable(true);
		}
		moreMenu.showAsDropDown(moreBtn);
	}

	private void showInvCodeDialog() {
		if (invCodeDialog == null) {
			// Built once and reused; the subclass passes the confirmed code on to joinAlbum.
			invCodeDialog = new InputInvCodeDialog(this) {
				@Override
				protected void onInput(String code) {
					joinAlbum(code);
				}
			};
		}
		invCodeDialog.show();
	}

	/**
	 * 凭邀请码加入群相册，成功后刷新相册列表
	 */
	private void joinAlbum(String code) {
		// The progress dialog is dismissed on both the response path and the error path.
		progressDialog.show();
		final JoinAlbumRH rh = new JoinAlbumRH(this, code);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				progressDialog.dismiss();
				// A server-side failure shows failReason as is. Only success switches to the album
				// tab and reloads the list.
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					OPOToast.show(R.drawable.ic_succeed, R.string.join_album_success);
					selectTab(TAB_ALBUM);
					reloadAlbumList();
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
		// 114 and 113 are not named constants here. A 114 result with data goes to the album tab,
		// and 113 refreshes the self tab whatever the result code.
		switch (requestCode) {
			case 114:
				// 相册页总是带着 RESULT_OK 和 "album" 返回
				if (data != null) {
					albumViewCtrl.onActivityForResult(data, resultCode);
				}
				break;
			case 113:
				selfViewCtrl.refresh();
				break;
			case OPOTools.REQUEST_CODE_CAPTURE:
				if (resultCode == RESULT_OK) {
					// Kept in a field while the capture handler runs. On success it opens the
					// upload screen with the captured imageList and adding more pictures turned
					// off.
					afterCaputreHandler = new AfterCaputreHandler(this) {
						@Override
						protected void onSuccess() {
							// 没有目标相册，上传页会让用户选择相册
							Intent i = new Intent(act, UploadActivity.class);
							i.putExtra("request", 101);
							i.putExtra("isCanAddPic", false);
							i.putExtra("pic_list", (Serializable) imageList);
							startActivity(i);
							enterAnim();
						}
					};
					afterCaputreHandler.execute();
				}
				break;
			case REQUEST_CREATE_ALBUM:
				// A cancel or a missing intent ends the chain here.
				if (resultCode == RESULT_OK && data != null) {
					GroupAlbum album = (GroupAlbum) data.getSerializableExtra("album");
					// The list is reloaded before the success screen opens, so the new album is
					// already listed on return.
					reloadAlbumList();
					Intent i = new Intent(this, AlbumCreateSucActivity.class);
					i.putExtra("album", album);
					// Started for a result so the screen's upload choice comes back as
					// REQUEST_CREATE_SUCCESS.
					startActivityForResult(i, REQUEST_CREATE_SUCCESS);
					enterAnim();
				}
				break;
			case REQUEST_CREATE_SUCCESS:
				// 创建成功页点了上传照片，直接上传到新相册
				if (resultCode == RESULT_OK && data != null) {
					Bundle bundle = new Bundle();
					// The albumId and albumName from the success screen become destAlbumId and
					// albumName in the selector bundle.
					bundle.putString("destAlbumId", data.getStringExtra("albumId"));
					bundle.putString("albumName", data.getStringExtra("albumName"));
					LocalPictureSelectorActivity.start(this, 101, bundle);
					enterAnim();
				}
				break;
		}
	}

	/**
	 * 首页返回键不退出，退到后台
	 */
	@Override
	public void onClickBack() {
		// Passing true lets the task move to the back even when this activity is not its root.
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends everything onCreate started: the receiver, the upgrade check, requests sent with
		// TAG, and each tab through destory.
		unregisterReceiver(receiver);
		upgradeEngine.cancel();
		GlobalXUtil.get().cancelRequest(TAG);
		for (ViewCtrl ctrl : ctrls) {
			ctrl.destory();
		}
	}
}
