/*
 * Abstract base for the home screen tabs. It holds the activity the tab belongs to; subclasses
 * must supply getView and may override the three hooks, which do nothing by default.
 */
package com.android.opo.home;

import android.content.Intent;
import android.view.View;

import com.android.opo.BaseActivity;

/**
 * Base of the home screen's tabs. HomeActivity adds each tab's view into its container and
 * forwards refresh, results and destruction to the tab.
 */
public abstract class ViewCtrl {

	/**
	 * HomeActivity passes itself here when it creates each tab.
	 */
	protected BaseActivity act;

	public ViewCtrl(BaseActivity act) {
		this.act = act;
	}

	/**
	 * The tab's root view, added once into the home container.
	 */
	public abstract View getView();

	/**
	 * Reloads the tab's data. Tabs without data to reload keep this.
	 */
	public void refresh() {
	}

	/**
	 * Result of a screen this tab started for a result.
	 */
	public void onActivityForResult(Intent data, int resultCode) {
	}

	/**
	 * Called when the home screen is destroyed.
	 */
	public void destory() {
	}
}
