/*
 * Runs the first-launch guide as four pages, with dot indicators that mark the current one.
 * onCreate inflates each layout once into lstViews, and an anonymous adapter adds and removes
 * those same views. onPageSelected keeps exactly one dot disabled to mark the shown page. A button
 * on the last page records in shared preferences that the guide was seen, then switches to the
 * login screen.
 */
package com.android.opo.guide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.login.LoginActivity;
import com.android.opo.util.OPOTools;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Array order sets the page order. layout_dot must hold at least this many children, because
	 * onCreate casts getChildAt(i) for each index.
	 */
	private static final int[] LAYOUT_ID = { R.layout.guide_page_1,
			R.layout.guide_page_2, R.layout.guide_page_3, R.layout.guide_page_4 };

	private List<View> lstViews;
	private ViewPager mViewPager;
	private ImageView[] mArrayImgDocs;
	private int mCurIndex;

	public GuideActivity() {
		lstViews = new ArrayList<View>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		int i;
		// 循环将布局文件添加到VIEW LIST集合
		for (i = 0; i < LAYOUT_ID.length; i++) {
			View view = LayoutInflater.from(this).inflate(LAYOUT_ID[i], null);
			lstViews.add(view);
		}

		// 设置适配器
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// adapter is a field initializer, so it is already set when onCreate runs.
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(this);
		// 显示页面指示点
		LinearLayout ll = (LinearLayout) findViewById(R.id.layout_dot);
		mArrayImgDocs = new ImageView[LAYOUT_ID.length];
		for (i = 0; i < mArrayImgDocs.length; i++) {
			mArrayImgDocs[i] = (ImageView) ll.getChildAt(i);
			mArrayImgDocs[i].setEnabled(true);
		}
		// Page 0 starts as current, so its dot is disabled and every other dot is enabled.
		mCurIndex = 0;
		mArrayImgDocs[mCurIndex].setEnabled(false);
	}

	public void toLoginActivity() {
		Intent i = new Intent(GuideActivity.this, LoginActivity.class);
		startActivity(i);
		// Finishing removes the guide from the back stack. The transition override comes after
		// startActivity so that it applies to this switch.
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(lstViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return lstViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(lstViews.get(position), 0);
			// When the last page is added, the start button is looked up through the container,
			// and a listener is set on it each time that page is instantiated.
			if (position == (lstViews.size() - 1)) {
				Button startBtn = (Button) container
						.findViewById(R.id.btn_start_app);
				startBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// commit() writes "is_guided" to the "device_data" preferences
						// synchronously, before the screen switch.
						OPOTools.getEditor(GuideActivity.this, "device_data")
								.putBoolean("is_guided", true).commit();
						toLoginActivity();
					}

				});
			}
			return lstViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null here, together with the empty restoreState, means no pager state is
			// saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	};

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// The bounds check protects the dot array. For example, moving from page 0 to page 2
		// disables dot 2, re-enables dot 0 and sets mCurIndex to 2. Selecting the current page
		// again changes nothing.
		if (position >= 0 && position <= LAYOUT_ID.length - 1) {
			if (mCurIndex == position) {
				return;
			}

			mArrayImgDocs[position].setEnabled(false);
			mArrayImgDocs[mCurIndex].setEnabled(true);
			mCurIndex = position;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
