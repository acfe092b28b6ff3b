package com.dallatia.rxcam.calview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One month of days; days with recordings are marked. Seven columns (Sunday first) and seven
 * rows of equal size: the weekday names, then up to six weeks. It starts at the current month.
 */
public class CalendarView extends View {

	public interface OnMonthChangeListener {
		void onMonthChanged();
	}

	/**
	 * The first day of the month shown.
	 */
	private Calendar mMonth = Calendar.getInstance();
	private int mDays;
	private Cell mTouchedCell;
	private OnMonthChangeListener mMonthChangeListener;
	CalendarLayout.OnDayClickListener mDayClickListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] mWeekdays = new DateFormatSymbols().getShortWeekdays();

	public CalendarView(Context context) {
		super(context);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
	}

	public int getYear() {
		return mMonth.get(Calendar.YEAR);
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return mMonth.get(Calendar.MONTH) + 1;
	}

	/**
	 * Bit d - 1 of days set marks day d as having recordings.
	 */
	public void setMonthData(int days) {
		mDays = days;
		invalidate();
	}

	public Cell getmTouchedCell() {
		return mTouchedCell;
	}

	public void setmTouchedCell(Cell cell) {
		mTouchedCell = cell;
		invalidate();
	}

	public void setMonthChangeListener(OnMonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	/**
	 * Shows the month delta months away and tells the listener.
	 */
	void changeMonth(int delta) {
		mMonth.add(Calendar.MONTH, delta);
		invalidate();
		if (mMonthChangeListener != null) {
			mMonthChangeListener.onMonthChanged();
		}
	}

	/**
	 * Days before the 1st in its week.
	 */
	private int firstColumn() {
		return mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private Cell cellOf(int day) {
		return new Cell(getYear(), getMonth(), day, (mDays >> (day - 1) & 1) == 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() / 7.0F;
		float h = getHeight() / 7.0F;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(h / 3);
		for (int i = 0; i < 7; i++) {
			mPaint.setColor(Color.GRAY);
			canvas.drawText(mWeekdays[Calendar.SUNDAY + i], w * (i + 0.5F), h * 0.6F, mPaint);
		}
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int pos = firstColumn() + day - 1;
			float left = w * (pos % 7);
			float top = h * (pos / 7 + 1);
			boolean touched = mTouchedCell != null && mTouchedCell.getYear() == getYear()
					&& mTouchedCell.getMonth() == getMonth() && mTouchedCell.getDayOfMonth() == day;
			boolean marked = cellOf(day).getFlag();
			if (touched || marked) {
				mPaint.setColor(touched ? Color.rgb(0x1E, 0x88, 0xE5) : Color.rgb(0x43, 0xA0, 0x47));
				canvas.drawRect(left + 2, top + 2, left + w - 2, top + h - 2, mPaint);
			}
			mPaint.setColor(touched || marked ? Color.WHITE : Color.BLACK);
			canvas.drawText(String.valueOf(day), left + w / 2, top + h * 0.6F, mPaint);
		}
	}

	/**
	 * A tap sets the touched cell (null outside this month's days) and tells the day listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int column = (int) (event.getX() * 7 / getWidth());
			int row = (int) (event.getY() * 7 / getHeight());
			int day = (row - 1) * 7 + column - firstColumn() + 1;
			boolean inMonth = row > 0 && column < 7 && day >= 1
					&& day <= mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
			setmTouchedCell(inMonth ? cellOf(day) : null);
			if (mDayClickListener != null) {
				mDayClickListener.onDayClick();
			}
		}
		return true;
	}
}
