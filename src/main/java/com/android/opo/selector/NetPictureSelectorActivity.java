/*
 * Shows the pictures of one server-side album as rows of three and loads them page by page.
 * onCreate builds a LifeAlbum or GroupAlbum from the launch bundle and wires up the
 * pull-to-refresh list. A pull-down calls onRefresh, which requests from an empty cursor and
 * replaces the list. Reaching the last row calls onLastItemVisible, which requests from the cursor
 * stored in album.idE and album.timeE and appends. Each successful response moves that cursor
 * forward and changes netImageList, the list that netAdapter reads.
 */
package com.android.opo.selector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.Album;
import com.android.opo.album.AlbumDayRH;
import com.android.opo.album.AlbumDoc;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumDayRH;
import com.android.opo.album.group.GroupAlbumMember;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.album.life.LifeAlbumDayRH;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.TitleBar3Controler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class NetPictureSelectorActivity extends PictureSelectorActivity implements
		PullToRefreshBase.OnLastItemVisibleListener , PullToRefreshBase.OnRefreshListener
{
	/**
	 * Set while a next-page request is open. It is cleared only in callbacks whose order is
	 * non-empty, so it guards appends only and refreshes never touch it.
	 */
	private boolean isPullUpRefresh;
	/**
	 * Passed by reference to netAdapter. Only the response callback changes it, and it calls
	 * refreshGridView right after.
	 */
	protected List<AlbumDoc> netImageList;
	protected PullToRefreshListView pullToRefreshListView;
	protected ListView netListView;
	protected PictureSelectorGridAdapter netAdapter;
	private Album album;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// albumType 1 selects a life album. Any other value, including a missing key (read as 0),
		// selects a group album.
		int type = data.getInt("albumType");
		if (type == 1)
		{
			String userId = data.getString("userId");
			// A life album also keeps the bundle's userId on a new member object.
			album = new LifeAlbum();
			((LifeAlbum) album).member = new GroupAlbumMember();
			((LifeAlbum) album).member.userId = userId;
		}
		else
		{
			album = new GroupAlbum();
		}
		album.id = data.getString("albumId");
		album.name = data.getString("albumName");
		netImageList = new ArrayList<AlbumDoc>();

		TitleBar3Controler titleBar = new TitleBar3Controler(this);
		titleBar.arrowImg.setVisibility(View.GONE);
		titleBar.centerTxt.setGravity(Gravity.CENTER);
		titleBar.centerTxt.setText(album.name);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.net_list_view);
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(R.color.comment_loading_text_color);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setOnLastItemVisibleListener(this);
        netListView = pullToRefreshListView.getRefreshableView();

		netListView.setCacheColorHint(Color.TRANSPARENT);
		netListView.setDividerHeight(0);
		netListView.setSelector(getResources().getDrawable(R.drawable.bg_blank));
		netAdapter = new PictureSelectorGridAdapter(this, netImageList);
		netListView.setAdapter(netAdapter);
		// netImageList was created empty a few lines above, so this branch runs and puts the list
		// into its refreshing state for the first load.
		if (netImageList.size() == 0)
		{
			pullToRefreshListView.setRefreshing();
		}
		else
		{
			int selPos = data.getInt("pic_selor_lst_pos", 0);
			netListView.setSelection(selPos);
		}
	}

	protected void filterSlideImage()
	{
	}


	@Override
	protected int getLayoutId()
	{
		return R.layout.net_photo_selector;
	}

	@Override
	protected void refreshGridView()
	{
		netAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getCurrScrollPosition()
	{
		return netListView.getFirstVisiblePosition();
	}

	@Override
	protected int getFoldListIdx()
	{
		// There is a single list, so the fold index is always 0.
		return 0;
	}

	@Override
	protected int getCurrScrollY()
	{
		// Pixel offset of the first visible row's top edge, or 0 while no row is laid out.
		// Together with getCurrScrollPosition it gives a row index plus an offset.
		View c = netListView.getChildAt(0);
		return c == null ? 0 : c.getTop();
	}

	@Override
	public final void onLastItemVisible()
	{
		// An empty cursor id means no page has loaded yet or the server gave no further cursor, so
		// no append is sent.
		if (!TextUtils.isEmpty(album.idE) && !isPullUpRefresh)
		{
			isPullUpRefresh = true;
			albumDocRequest("desc", album.idE, album.timeE);
		}
	}

	@Override
	public final void onRefresh(PullToRefreshBase refreshView)
	{
		// The empty order is what the response callback later checks to clear the list instead of
		// appending to it.
		albumDocRequest("", "", 0);
	}

	private AlbumDayRH getRequestHandle(String order, String idE, int timeE)
	{
		// Requested thumbnails are square and as wide as one grid cell.
		int pictureWidth = netAdapter.getPictureWidth();
		Point p = new Point(pictureWidth, pictureWidth);
		AlbumDayRH rh;
		// Only the life handler also receives the time cursor.
		if (album.type == 1)
		{
			rh = new LifeAlbumDayRH(this, p, idE, 20, order, 0, album, timeE);
		}
		else
		{
			rh = new GroupAlbumDayRH(this, p, idE, 20, order, 0, album);
		}
		return rh;
	}

	private void albumDocRequest(final String order, final String idE, final int timeE)
	{
		final AlbumDayRH rh = getRequestHandle(order, idE, timeE);
		OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>()
		{
			@Override
			public void onResponse(RequestHandler response)
			{
				// Stops the refresh indicator on every outcome, before the result is checked.
				pullToRefreshListView.onRefreshComplete();
				// The handler can report failure through failReason even when a response arrives.
				// In that case the list and the cursor are left unchanged.
				if (!TextUtils.isEmpty(rh.failReason))
				{
					OPOToast.show(R.drawable.ic_warning, rh.failReason);
					if (!TextUtils.isEmpty(order))
					{
						isPullUpRefresh = false;
					}
				}
				else
				{
					// Stores the new cursor before merging, so the next onLastItemVisible
					// continues from the end of this page.
					album.idE = rh.idE;
					album.timeE = rh.timeE;
					// An empty order means a pull-down refresh, so the list is replaced. Otherwise
					// the page is appended and the append guard is released.
					if (TextUtils.isEmpty(order))
					{
						netImageList.clear();
					}
					else
					{
						isPullUpRefresh = false;
					}
					netImageList.addAll(rh.lstAlbumDoc);
					refreshGridView();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				pullToRefreshListView.onRefreshComplete();
				OPOToast.show(R.drawable.ic_warning, R.string.net_error);
				if (!TextUtils.isEmpty(order))
				{
					isPullUpRefresh = false;
				}
			}
		});
		// Tagging with TAG lets the base class onDestroy cancel any request still open.
		GlobalXUtil.get().sendRequest(request, TAG);
	}

	/**
	 * Stores requestCode under "request", which the base class reads to choose the selection
	 * behaviour. A null bundle is replaced by an empty one.
	 */
	public static void start(Activity act, int requestCode, Bundle data)
	{
		Intent i = new Intent(act, NetPictureSelectorActivity.class);
		if (data == null)
		{
			data = new Bundle();
		}
		data.putInt("request", requestCode);
		i.putExtras(data);
		act.startActivityForResult(i, requestCode);
	}
}
