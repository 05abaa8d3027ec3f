package com.android.opo.album;

import android.content.Context;

import com.android.opo.R;

/**
 * Section header of the month list: one month ("yyyy-MM").
 */
public class AlbumMonthGroup extends AlbumGroup {

	public AlbumMonthGroup() {
	}

	/**
	 * The month alone for the current year, year and month otherwise.
	 */
	@Override
	public String getFinalTime(Context ctx, int currYear) {
		int[] date = parseTime();
		if (date == null) {
			return time == null ? "" : time;
		}
		String month = date[1] + ctx.getString(R.string.month);
		if (date[0] != currYear) {
			return date[0] + ctx.getString(R.string.year) + month;
		}
		return month;
	}
}
