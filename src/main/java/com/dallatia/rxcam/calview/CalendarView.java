package com.dallatia.rxcam.calview;

import android.content.Context;
import android.view.View;

/**
 * One month of days; days with recordings are marked.
 */
public class CalendarView extends View {

	public interface OnMonthChangeListener {
		void onMonthChanged();
	}

	public CalendarView(Context context) {
		super(context);
	}

	public int getYear() {
		return 0;
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return 0;
	}

	/**
	 * Bit n of days set marks day n as having recordings.
	 */
	public void setMonthData(int days) {
	}

	public Cell getmTouchedCell() {
		return null;
	}

	public void setmTouchedCell(Cell cell) {
	}

	public void setMonthChangeListener(OnMonthChangeListener listener) {
	}
}
