/*
 * A lazily created singleton. init reads the display metrics, the push SDK token and the package
 * info once, and get() returns null until then. Later init calls are ignored, so the first Context
 * and the first screen size are kept. The instance methods convert dp, pick loading colours and
 * work out cover sizes from the stored values.
 */
package com.android.opo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.android.opo.R;
import com.tencent.android.tpush.XGPushConfig;

/**
 * 应用信息：屏幕尺寸、版本、推送 token 及常用尺寸换算。init 后 get() 才非空。
 */
public class AppInfoMgr {
	// 随包主题的版本号，更换 assets/theme 时加一
	private static final int GLOBAL_THEME_VER_CODE = 100;
	// 相册封面宽高比
	public static final float COVER_RATIO = 1.58f;
	/**
	 * Colour resource ids, picked by getPicLoadingColor.
	 */
	private static final int[] PIC_LOADING_COLORS = {
			R.color.pic_loading_1, R.color.pic_loading_2, R.color.pic_loading_3,
			R.color.pic_loading_4, R.color.pic_loading_5, R.color.pic_loading_6
	};

	private static AppInfoMgr appInfoMgr;

	/**
	 * Kept from init for resource lookups.
	 */
	private Context context;
	private float density;
	/**
	 * Pixel size read once at init, so later rotation does not change it here.
	 */
	public int screenWidth;
	public int screenHeight;
	public int versionCode;
	public String versionName = "";
	// 信鸽推送 token
	public String pushToken = "";

	private AppInfoMgr(Context context) {
		this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
		pushToken = XGPushConfig.getToken(context);
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			// versionName stays "" when the package declares none.
			if (info.versionName != null) {
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The check and the assignment are not synchronized. The first call that finds the field null
	 * creates the instance.
	 */
	public static void init(Context context) {
		if (appInfoMgr == null) {
			appInfoMgr = new AppInfoMgr(context);
		}
	}

	public static AppInfoMgr get() {
		return appInfoMgr;
	}

	public int convertDip2Px(int dp) {
		// Adding 0.5 rounds to the nearest pixel for non-negative dp. For example, 3 dp at density
		// 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Placeholder colour of a picture while it loads, cycling through six colours.
	 */
	public int getPicLoadingColor(int idx) {
		// Negative indexes map into range too. For example, 7 gives 1 and -8 gives 2.
		int i = Math.abs(idx) % PIC_LOADING_COLORS.length;
		return context.getResources().getColor(PIC_LOADING_COLORS[i]);
	}

	public int getGlobalThemeVerCode() {
		return GLOBAL_THEME_VER_CODE;
	}

	public Point getLifeAlbumCoverSize() {
		return getCoverSize();
	}

	public Point getGroupAlbumCoverSize() {
		return getCoverSize();
	}

	// 两种相册的封面在相册页里同一比例（见 AlbumActivity.getCoverSize）
	private Point getCoverSize() {
		// For example, a width of 1080 gives a height of 1080 / 1.58 = 683.5, which truncates to
		// 683.
		return new Point(screenWidth, (int) (screenWidth / COVER_RATIO));
	}
}
