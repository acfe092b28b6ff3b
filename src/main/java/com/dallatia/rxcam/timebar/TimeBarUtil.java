package com.dallatia.rxcam.timebar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Geometry and times of the playback time bar. useType is the gap between ticks: 0 = 15 min,
 * 1 = 30 min, 2 = 60 min, 3 = 2 h, 4 = 4 h. useDay is the number of days the bar spans.
 */
public class TimeBarUtil {

	/**
	 * Format of the alarm time in push messages.
	 */
	public static final SimpleDateFormat mAlarmTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public TimeBarUtil(int useDay, int useType) {
	}

	public void init(int useDay, int useType) {
	}

	/**
	 * The next smaller tick gap (zoom in).
	 */
	public int getPreviousType() {
		return 0;
	}

	/**
	 * The next larger tick gap (zoom out).
	 */
	public int getNextType() {
		return 0;
	}

	public void setStartDate(Calendar calendar) {
	}

	/**
	 * Sets the selected time from the bar's scroll offset.
	 */
	public void setStartCalendar(int scrollX) {
	}

	public void setTimeBarWidth(int width) {
	}

	public float getmTimeBarWidth() {
		return 0;
	}

	public Calendar getSelectTime() {
		return null;
	}

	public Calendar getStartTime() {
		return null;
	}

	public Calendar getStopCalendar() {
		return null;
	}

	public Calendar getFirstTime() {
		return null;
	}

	public Calendar getDrawFirstTime() {
		return null;
	}

	public float getOneSecWidth() {
		return 0;
	}

	public float getOneTimeWidth() {
		return 0;
	}

	public float getRemainOneTimeWidth() {
		return 0;
	}

	public float getStarTimePosition() {
		return 0;
	}

	public int getAllCount() {
		return 0;
	}

	public int getOneDayCount() {
		return 0;
	}

	public int getUseType() {
		return 0;
	}

	public int getUseDay() {
		return 0;
	}

	/**
	 * Two digits, e.g. 5 gives "05".
	 */
	public static String pad(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * Seconds of the day, e.g. 01:00:30 gives 3630.
	 */
	public static int getSecondes(int hour, int minute, int second) {
		return hour * 3600 + minute * 60 + second;
	}

	public static int getTimeOfDayCalendar2Int(Calendar calendar) {
		return 0;
	}

	public static int getTimeOfHourCalendar2Int(Calendar calendar) {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinuteCalendar2Int(Calendar calendar) {
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Converts the SDK's play time to milliseconds since the epoch.
	 */
	public static long getTimeInMillis(long playTime) {
		return 0;
	}
}
