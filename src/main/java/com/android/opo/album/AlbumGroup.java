package com.android.opo.album;

import android.content.Context;

import com.android.opo.R;

/**
 * Section header of the day list: one day ("yyyy-MM-dd"). Subclasses add what else splits a
 * section (uploader, mood text) and must keep equals/hashCode in step, since groups are HashMap
 * keys.
 */
public abstract class AlbumGroup {

	public String time;

	/**
	 * Month and day for the current year, year, month and day otherwise.
	 */
	public String getFinalTime(Context ctx, int currYear) {
		int[] date = parseTime();
		if (date == null) {
			return time == null ? "" : time;
		}
		if (date[0] != currYear) {
			return ctx.getString(R.string.format_y_m_d, date[0], date[1], date[2]);
		}
		return ctx.getString(R.string.format_m_d, date[1], date[2]);
	}

	/**
	 * {year, month (1-based), day}, or null when time is not "yyyy-MM-dd".
	 */
	protected int[] parseTime() {
		if (time == null) {
			return null;
		}
		String[] parts = time.split("-");
		if (parts.length < 2) {
			return null;
		}
		try {
			int[] date = new int[3];
			for (int i = 0; i < parts.length && i < 3; i++) {
				date[i] = Integer.parseInt(parts[i]);
			}
			return date;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	protected static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		return same(time, ((AlbumGroup) o).time);
	}

	@Override
	public int hashCode() {
		return time == null ? 0 : time.hashCode();
	}
}
