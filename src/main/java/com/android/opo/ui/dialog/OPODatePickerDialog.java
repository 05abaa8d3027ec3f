/*
 * Dialog with year, month and day wheels for choosing a date. Any wheel change calls updateDays,
 * which fits the day range to the chosen month and refreshes the title. Confirm builds the picked
 * day at local midnight, stores it in currTimeStamp as seconds, reports it with a 0-based month,
 * and dismisses. init shows a given stamp; the constructor first runs it with the current time.
 */
package com.android.opo.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.opo.R;

import java.util.Calendar;

/**
 * 日期选择弹窗：年、月、日三个滚轮，确定后回调 OnDateSetListener。
 */
public class OPODatePickerDialog extends OPODialog {

	private static final int MIN_YEAR = 1900;

	private TextView title;
	private NumberPicker yearPicker, monthPicker, dayPicker;
	private OnDateSetListener listener;
	/**
	 * Held in seconds, not milliseconds.
	 */
	private int currTimeStamp;

	public interface OnDateSetListener {
		/**
		 * @param monthOfYear 0-based
		 */
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}

	public OPODatePickerDialog(Context pContext, OnDateSetListener pListener) {
		super(pContext);
		listener = pListener;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setWindowAnimations(R.style.from_fuzzy_to_clearness);
		// This works because findActiveX already ran inside the OPODialog constructor, so the
		// pickers exist by now.
		init((int) (System.currentTimeMillis() / 1000));
	}

	@Override
	protected View createContentView(Context pContext) {
		return LayoutInflater.from(pContext).inflate(R.layout.datepicker_dialog, null);
	}

	@Override
	protected void findActiveX(View parent) {
		super.findActiveX(parent);
		title = (TextView) parent.findViewById(R.id.dialog_title);
		yearPicker = (NumberPicker) parent.findViewById(R.id.datepicker_year);
		monthPicker = (NumberPicker) parent.findViewById(R.id.datepicker_month);
		dayPicker = (NumberPicker) parent.findViewById(R.id.datepicker_day);
		// The month wheel shows 1 to 12 while Calendar uses 0 to 11, hence the -1 and +1
		// conversions in init, updateDays and getPickedDay.
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		dayPicker.setMinValue(1);
		NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		yearPicker.setOnValueChangedListener(changeListener);
		monthPicker.setOnValueChangedListener(changeListener);
		dayPicker.setOnValueChangedListener(changeListener);

		parent.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		parent.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = getPickedDay();
				currTimeStamp = (int) (cal.getTimeInMillis() / 1000);
				if (listener != null) {
					listener.onDateSet(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				}
				dismiss();
			}
		});
	}

	/**
	 * Shows the day of a time stamp (seconds).
	 */
	public void init(int timeStampSeconds) {
		currTimeStamp = timeStampSeconds;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStampSeconds * 1000L);
		int year = cal.get(Calendar.YEAR);
		// The year range always includes the shown year. A stamp before MIN_YEAR lowers the
		// minimum, and one after the current year raises the maximum.
		yearPicker.setMinValue(Math.min(MIN_YEAR, year));
		yearPicker.setMaxValue(Math.max(Calendar.getInstance().get(Calendar.YEAR), year));
		yearPicker.setValue(year);
		monthPicker.setValue(cal.get(Calendar.MONTH) + 1);
		// updateDays must run before the day is set. setValue clamps to the day wheel's current
		// maximum, so setting the day first could cut 31 down to a stale limit.
		updateDays();
		dayPicker.setValue(cal.get(Calendar.DAY_OF_MONTH));
		updateTitle();
	}

	/**
	 * @return the picked day in seconds (00:00 local time after a confirm; the given stamp after init)
	 */
	public int getCurrTimeStamp() {
		return currTimeStamp;
	}

	// 按年月调整日的上限
	private void updateDays() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		// A cleared calendar set to the 1st of the chosen month gives that month's length, for
		// example 29 for a leap-year February. The picker then pulls a larger current day down to
		// it.
		dayPicker.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		updateTitle();
	}

	private void updateTitle() {
		title.setText(String.format("%d年%d月%d日", yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()));
	}

	private Calendar getPickedDay() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Clearing first leaves hour, minute and second at zero, so the confirmed stamp is local
		// midnight of the picked day.
		cal.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
		return cal;
	}

	@Override
	protected void setWindowParams(WindowManager.LayoutParams params) {
		// The dialog spans the screen width minus 80dp, centred, with the background dimmed to
		// half.
		params.width = gAppInfoMgr.screenWidth - gAppInfoMgr.convertDip2Px(80);
		params.gravity = Gravity.CENTER;
		params.dimAmount = 0.5f;
	}
}
