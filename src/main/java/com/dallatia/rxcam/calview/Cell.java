package com.dallatia.rxcam.calview;

/**
 * One day of the calendar.
 */
public class Cell {

	public int getYear() {
		return 0;
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return 0;
	}

	public int getDayOfMonth() {
		return 0;
	}

	/**
	 * True when the day has recordings.
	 */
	public boolean getFlag() {
		return false;
	}
}
