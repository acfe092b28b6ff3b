/*
 * Puts the inflated month buttons on top and a CalendarView below, so that the previous and next
 * buttons move the view back or forward one month. Day taps are handed on through the listener
 * that setDayClickListener stores on the view.
 */
package com.dallatia.rxcam.calview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dallatia.rxcam.R;

/**
 * Holds the CalendarView under the previous / next month buttons and reports taps on its days.
 */
public class CalendarLayout extends LinearLayout {

	public interface OnDayClickListener {
		void onDayClick();
	}

	private CalendarView mCalendarView;

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.calendar_layout, this, true);
		mCalendarView = new CalendarView(context);
		// A height of 0 with weight 1 lets the calendar take all the height left below the
		// inflated buttons.
		addView(mCalendarView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		findViewById(R.id.calendar_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarView.changeMonth(-1);
			}
		});
		findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarView.changeMonth(1);
			}
		});
	}

	public CalendarView getMainView() {
		return mCalendarView;
	}

	public void setDayClickListener(OnDayClickListener listener) {
		// CalendarView.onTouchEvent calls this listener after each tap, also on taps outside the
		// month's days.
		mCalendarView.mDayClickListener = listener;
	}
}
