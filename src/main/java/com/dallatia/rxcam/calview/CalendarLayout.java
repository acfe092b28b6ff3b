package com.dallatia.rxcam.calview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the CalendarView and reports taps on its days.
 */
public class CalendarLayout extends LinearLayout {

	public interface OnDayClickListener {
		void onDayClick();
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarView getMainView() {
		return null;
	}

	public void setDayClickListener(OnDayClickListener listener) {
	}
}
