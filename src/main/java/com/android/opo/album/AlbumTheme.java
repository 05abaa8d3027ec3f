/*
 * Holds one album theme parsed from JSON: images, bar colours, a description and a list of menu
 * entries with their own text, icon and colour. exist checks whether the theme's cover image is
 * present in the theme folder on disk.
 */
package com.android.opo.album;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.android.opo.OPONode;
import com.android.opo.util.FileMgr;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumTheme extends OPONode implements Serializable {

	public List<MenuItem> lstMenuItem = new ArrayList<MenuItem>();
	
	public String id;
	public String name;
	public String bg;   		//首页背景图片
	public String backIcon;		 //返回图标
	public String topIcon;
	public String settingIcon;
	public String coverBg; 		//相册封面背景
	public int titleBarColor;      //title背景色
	public int bottomBarColor;    //底栏背景色
	public String desc;
	
	@Override
	public void set(JSONObject job) throws JSONException {
		// bg, id and name go through the inherited getString helper. The other keys use
		// JSONObject.getString, which throws JSONException when a key is missing. id is read from
		// the versionName key.
		bg =getString(job, "bg");
        id = getString(job, "versionName");
        name = getString(job, "name");
        coverBg = job.getString("cover_bg");
        topIcon = job.getString("top_ic");
        backIcon = job.getString("back_ic");
        settingIcon = job.getString("setting_ic");
        // Color.parseColor throws IllegalArgumentException for an unrecognised colour string, and
        // nothing here catches it.
        titleBarColor =  Color.parseColor(job.getString("title_bar_color"));
        bottomBarColor = Color.parseColor(job.getString("bottom_bar_color"));
        desc = job.getString("desc");
		JSONArray menus_list = job.getJSONArray("menus");
		// Items are appended, so calling set twice on one theme keeps the earlier entries as well.
		for (int i = 0; i < menus_list.length(); i++) {
			JSONObject sub_job = menus_list.getJSONObject(i);
			MenuItem item = new MenuItem();
			item.set(sub_job);
			lstMenuItem.add(item);
		}
	}
	
	public boolean exist(Context context) {
		File file = new File(FileMgr.getThemePath(context, id) + File.separator + coverBg);
		// An empty coverBg is rejected first, since the path would then name the theme folder
		// itself.
		return !TextUtils.isEmpty(coverBg) && file.exists();
	}
	
	public class MenuItem extends OPONode implements Serializable {
		
		public String text;
		public String ic;
		public int textColor;
		
		@Override
		public void set(JSONObject job) throws JSONException {
			ic = job.getString("ic");
			text = job.getString("text");
			textColor = Color.parseColor(job.getString("text_color"));
		}
	}
	
}
