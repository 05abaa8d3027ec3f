/*
 * Shows the user's album list with pull-to-refresh, and loads further pages when the last row
 * becomes visible. On creation it restores the list from a per-user JSON cache file and the paging
 * cursor timeE from shared preferences. The last known list therefore shows before any request.
 * Each response either replaces the list (cursor 0) or appends a page, then stores the new cursor
 * and rewrites the cache. Albums returned from an opened album screen replace their old entry in
 * place.
 */
package com.android.opo.album;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.album.group.GroupAlbum;
import com.android.opo.album.group.GroupAlbumActivity;
import com.android.opo.album.life.LifeAlbum;
import com.android.opo.album.life.LifeAlbumActivity;
import com.android.opo.home.ViewCtrl;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.ui.widget.lst.PullToRefreshBase;
import com.android.opo.ui.widget.lst.PullToRefreshListView;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumViewCtrl extends ViewCtrl implements PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {

	private final String TAG = AlbumViewCtrl.class.getSimpleName();
	
	/**
	 * Paging cursor: 0 asks for the first page, -1 means no further pages remain, and other values
	 * come from the previous response.
	 */
	private int timeE = 0;	
	
	/**
	 * Blocks a second page load while one is in flight; refreshes never set it.
	 */
	private boolean isPullupRefresh = false;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private List<Album> lstAlbum;
	private HomeAlbumListAdapter adapter;
	private String cachePath;
	/**
	 * Group album notices taken from returned results, keyed by album id, kept until that album is
	 * removed.
	 */
	private Map<String, String> mapIdNotice;
	
	public AlbumViewCtrl(BaseActivity pAct) {
		super(pAct);
		
		cachePath = FileMgr.getHomeAlbumLstCachePath(pAct, UserMgr.get().uInfo.userId);
		lstAlbum = readOPONodeListFromDiskCache(cachePath);
		timeE = OPOTools.getSharePreferences(act, TAG).getInt("timeE", 0);
		mapIdNotice = new HashMap<String, String>();
		
		pullToRefreshListView = new PullToRefreshListView(pAct);
		pullToRefreshListView.setLoadingStytle(true);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnLastItemVisibleListener(this);
		pullToRefreshListView.setBackgroundColor(pAct.getResources().getColor(
				R.color.main_bg));
		
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabalColor(
				R.color.comment_loading_text_color);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setSelector(pAct.getResources().getDrawable(R.drawable.bg_blank));
		listView.setDividerHeight(0);
	
		adapter = new HomeAlbumListAdapter(act, lstAlbum, true) {
			@Override
			protected void onClickAlbum(Album album) {
				toAlbumActivity(album);
			}
		};

		listView.setAdapter(adapter);
	}
	
	private void toAlbumActivity(Album album) {
		Intent i;
		// Type 1 opens the life album screen. Every other type opens as a group album with the
		// cached notice, which is null if none has been returned yet.
		if (album.type == 1) {
			i = new Intent(act, LifeAlbumActivity.class);
		} else {
			String notice = mapIdNotice.get(album.id);
			i = new Intent(act, GroupAlbumActivity.class);
			i.putExtra("annoucement", notice);
		}
		
		i.putExtra("album", album);
		act.startActivityForResult(i, 114);
		act.enterAnim();
	}
	
	private List<Album> readOPONodeListFromDiskCache(String filePath) {
		byte[] data = FileMgr.readFile(filePath);
		// A missing file leaves the string empty, which gives an empty list.
		String json = "";
		if (null != data) {
			json = new String(data);
		}
		List<Album> lst = new ArrayList<Album>();
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject job = array.getJSONObject(i);
					Album albumNode ;
					// albumType 1 builds a LifeAlbum and any other value a GroupAlbum, and the
					// node then parses itself.
					if(job.getInt("albumType")==1){
						albumNode=new LifeAlbum();
					 }else{
						albumNode=new GroupAlbum();
					}
					albumNode.set(job);
					lst.add(albumNode);
				}
			}
		} catch (JSONException e) {
			// A bad entry stops parsing, but albums added before it stay in the returned list.
			e.printStackTrace();
		}
		return lst;
	}
	
	
	@Override
	public View getView() {
		return pullToRefreshListView;
	}
	
	@Override
	public void refresh() {
		pullToRefreshListView.setRefreshing();
	}

	@Override
	public void onLastItemVisible() {
		// Skips when the last page was reached or a page load is still running.
		if (timeE != -1 && !isPullupRefresh) {
			isPullupRefresh = true;
			albumListRequest();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Resetting the cursor makes the request start from the first page and clear the list on
		// success.
		timeE = 0;
		albumListRequest();
	}
	
	public void albumListRequest() {
		Point itemPhotoSize = adapter.getPictureSize();
		// Captured so the callbacks can tell a refresh from a page load even if timeE changes
		// before the response arrives.
		final int reqTimeE = timeE;
		final HomeAlbumRH rh = new HomeAlbumRH(act, timeE, itemPhotoSize.x,
				itemPhotoSize.y, 2);
		final OPORequest request = new OPORequest(rh,
				new Response.Listener<RequestHandler>() {
					@Override
					public void onResponse(RequestHandler response) {
						pullToRefreshListView.onRefreshComplete();
						// A non-empty failReason means the handler reported a failure; the list
						// and cursor stay as they were.
						if (!TextUtils.isEmpty(rh.failReason)) {
							OPOToast.show(R.drawable.ic_warning, rh.failReason);
							if (reqTimeE != 0) {
								isPullupRefresh = false;
							}
						} else {
							// The cursor this request was sent with decides: a page is appended
							// and releases the guard, a refresh replaces the list.
							if (reqTimeE == 0) {
								lstAlbum.clear();
							} else {
								isPullupRefresh = false;
							}
							// The new cursor is kept in memory and in preferences, so after a
							// restart the next page load continues from it.
							timeE = rh.timeE;
							lstAlbum.addAll(rh.lstAlbum);
							adapter.notifyDataSetChanged();
							OPOTools.writeOPONodeList2DiskCache(lstAlbum, cachePath);
							SharedPreferences.Editor editor = OPOTools.getEditor(act, TAG);
							editor.putInt("timeE", timeE);
							editor.commit();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						OPOToast.show(R.drawable.ic_warning, R.string.net_error);
						pullToRefreshListView.onRefreshComplete();
						if (reqTimeE != 0) {
							isPullupRefresh = false;
						}
					}
				});
		
		GlobalXUtil.get().sendRequest(request, TAG);
	}
	
	
	
	@Override
	public void onActivityForResult(Intent data, int resultCode) {
		if(resultCode==Activity.RESULT_OK){
			Album album =(Album) data.getSerializableExtra("album");
			// Type 2 albums are GroupAlbum instances; their notice is remembered even when the
			// album is no longer in the list.
			if(album.type==2){
				GroupAlbum ga = (GroupAlbum) album;
				mapIdNotice.put(ga.id, ga.notice);
			}
	        
			int position=-1;
			// Replaces the first album with the same id at its old position; if none matches,
			// nothing is redrawn or cached.
			for(int i=0;i<lstAlbum.size();i++){
				if(lstAlbum.get(i).id.equals(album.id)){
					position=i;
					break;
				}
			}
			if(position!=-1){
				lstAlbum.remove(position);
				lstAlbum.add(position, album);
				adapter.notifyDataSetChanged();
				OPOTools.writeOPONodeList2DiskCache(lstAlbum,cachePath);
			}
		}
	}
	
	
	public void removeAlbum(String albumId) {
		for (int i = 0; i < lstAlbum.size(); i++) {
			if (lstAlbum.get(i).id.equals(albumId)) {
				lstAlbum.remove(i);
				mapIdNotice.remove(albumId);
				break;
			}
		}
		// The adapter and cache are updated even when no album matched.
		adapter.notifyDataSetChanged();
		OPOTools.writeOPONodeList2DiskCache(lstAlbum, cachePath);
	}
	
	
	public void setTheme(String albumId, String themeId) {
		for (int i = 0; i < lstAlbum.size(); i++) {
			Album album = lstAlbum.get(i);
			if (album.id.equals(albumId)) {
				// Only the in-memory album changes here; the cache is rewritten the next time the
				// list is saved.
				album.themeId = themeId;
				toAlbumActivity(album);
				break;
			}
		}
	}
	
	@Override
	public void destory() {
		// Cancels pending requests that albumListRequest sent under TAG.
		GlobalXUtil.get().cancelRequest(TAG);
	}

}
