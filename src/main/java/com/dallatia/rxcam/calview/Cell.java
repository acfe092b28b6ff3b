package com.dallatia.rxcam.calview;

/**
 * One day of the calendar.
 */
public class Cell {

	private int year;
	private int month;
	private int dayOfMonth;
	private boolean flag;

	Cell(int year, int month, int dayOfMonth, boolean flag) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
		this.flag = flag;
	}

	public int getYear() {
		return year;
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * True when the day has recordings.
	 */
	public boolean getFlag() {
		return flag;
	}
}
