/*
 * Pages through FindAlbumRH using the timeE cursor. A pull-down resets the cursor to 0, and the
 * reply replaces the list. Reaching the last row asks for the next page with the cursor from the
 * previous reply, and that reply is appended. The list is shared with the adapter, so each
 * successful reply changes it and then notifies the adapter. isPullupRefresh lets only one
 * next-page request run at a time and is cleared on both reply and error.
 */
package com.android.opo.find;

import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.home.ViewCtrl;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现标签页：公开相册列表，下拉刷新，滑到底部加载下一页。
 * 群相册以只读方式在 PublicGroupAlbumActivity 打开，别人的生活相册在 LifeAlbumActivity 打开。
 */
public class FindViewCtrl extends ViewCtrl implements PullToRefreshBase.OnLastItemVisibleListener,
		PullToRefreshBase.OnRefreshListener {

	private final String TAG = FindViewCtrl.class.getSimpleName();

	/**
	 * 分页游标：0 请求第一页，-1 没有更多
	 */
	private int timeE = 0;
	private boolean isPullupRefresh = false;
	/**
	 * Set by the first show so that later calls do not reload.
	 */
	private boolean isLoaded = false;
	private PullToRefreshListView pullToRefreshListView;
	private List<Album> lstAlbum;
	private FindAlbumListAdapter adapter;

	public FindViewCtrl(BaseActivity pAct) {
		super(pAct);
		lstAlbum = new ArrayList<Album>();

		pullToRefreshListView = new PullToRefreshListView(pAct);
		pullToRefreshListView.setLoadingStytle(true);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		pullToRefreshListView.setBackgroundColor(pAct.getResources().getColor(R.color.main_bg));
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(
				R.color.comment_loading_text_color);

		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setSelector(pAct.getResources().getDrawable(R.drawable.bg_blank));
		listView.setDividerHeight(0);

		adapter = new FindAlbumListAdapter(act, lstAlbum) {
			@Override
			protected void onClickAlbum(Album album) {
				toAlbumActivity(album);
			}
		};
		listView.setAdapter(adapter);
	}

	private void toAlbumActivity(Album album) {
		Intent i;
		if (album.type == 1) {
			i = new Intent(act, LifeAlbumActivity.class);
		} else {
			i = new Intent(act, PublicGroupAlbumActivity.class);
		}
		i.putExtra("album", album);
		act.startActivity(i);
		act.enterAnim();
	}

	@Override
	public View getView() {
		return pullToRefreshListView;
	}

	/**
	 * 第一次显示时加载列表
	 */
	public void show() {
		if (!isLoaded) {
			isLoaded = true;
			refresh();
		}
	}

	@Override
	public void refresh() {
		// No request is sent here; loading runs through onRefresh.
		pullToRefreshListView.setRefreshing();
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		timeE = 0;
		albumListRequest();
	}

	@Override
	public void onLastItemVisible() {
		// No request is sent when the last page was reached (-1) or a next-page request is still
		// waiting.
		if (timeE != -1 && !isPullupRefresh) {
			isPullupRefresh = true;
			albumListRequest();
		}
	}

	private void albumListRequest() {
		Point size = adapter.getPictureSize();
		// The cursor is copied because a pull-down can reset timeE before this reply arrives. The
		// reply then acts on its own request's cursor: 0 clears the list first, while 500 only
		// appends.
		final int reqTime = timeE;
		// Asks for 20 albums per page, with covers at the adapter's size.
		final FindAlbumRH rh = new FindAlbumRH(act, reqTime, 20, size.x, size.y);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
			@Override
			public void onResponse(RequestHandler response) {
				// The indicator is stopped and the flag cleared before the failReason check, so a
				// refused request also allows a new one.
				pullToRefreshListView.onRefreshComplete();
				isPullupRefresh = false;
				if (!TextUtils.isEmpty(rh.failReason)) {
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
				} else {
					if (reqTime == 0) {
						lstAlbum.clear();
					}
					// timeE takes the server's next cursor; a value of -1 ends paging.
					timeE = rh.timeE;
					lstAlbum.addAll(rh.lstAlbum);
					adapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pullToRefreshListView.onRefreshComplete();
				isPullupRefresh = false;
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
			}
		});
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	@Override
	public void destory() {
		// Cancels every request sent under this TAG.
		GlobalXUtil.get().cancelRequest(TAG);
	}
}
