package com.dallatia.rxcam.timebar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Geometry and times of the playback time bar. useType is the gap between ticks: 0 = 15 min,
 * 1 = 30 min, 2 = 60 min, 3 = 2 h, 4 = 4 h. useDay is the number of days the bar spans.
 * The selected-time cursor sits in the middle of the screen, so the bar starts half a screen in
 * (getStarTimePosition) and ends half a screen after its last second; scroll offset x selects
 * the start time plus x / getOneSecWidth() seconds.
 */
public class TimeBarUtil {

	/**
	 * Format of the alarm time in push messages.
	 */
	public static final SimpleDateFormat mAlarmTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Seconds between two ticks, by use type.
	 */
	private static final int[] TICK_SECONDS = { 15 * 60, 30 * 60, 60 * 60, 2 * 60 * 60, 4 * 60 * 60 };

	/**
	 * Tick gaps on one screen width.
	 */
	private static final int TICKS_OF_SCREEN = 4;

	private static final int DAY_SECONDS = 24 * 60 * 60;

	private int useDay;
	private int useType;
	private int mScreenWidth;
	private float oneTimeWidth;
	private float oneSecWidth;

	private Calendar startTime = Calendar.getInstance();
	private Calendar stopTime = Calendar.getInstance();
	private Calendar selectTime = Calendar.getInstance();

	public TimeBarUtil(int useDay, int useType) {
		init(useDay, useType);
	}

	/**
	 * A new span or scale; the dates and the selected time are kept.
	 */
	public void init(int useDay, int useType) {
		this.useDay = useDay;
		this.useType = useType;
		stopTime.setTimeInMillis(startTime.getTimeInMillis() + useDay * DAY_SECONDS * 1000L - 1000);
		setTimeBarWidth(mScreenWidth);
	}

	/**
	 * The next smaller tick gap (zoom in).
	 */
	public int getPreviousType() {
		return Math.max(useType - 1, 0);
	}

	/**
	 * The next larger tick gap (zoom out).
	 */
	public int getNextType() {
		return Math.min(useType + 1, TICK_SECONDS.length - 1);
	}

	/**
	 * The bar starts at the given time (the callers give a midnight) and the selection moves
	 * there. The milliseconds are dropped: the callers' calendars keep those of the moment.
	 */
	public void setStartDate(Calendar calendar) {
		startTime.setTimeInMillis(calendar.getTimeInMillis() / 1000 * 1000);
		selectTime.setTimeInMillis(startTime.getTimeInMillis());
		init(useDay, useType);
	}

	/**
	 * Sets the selected time from the bar's scroll offset, in whole seconds, at most the stop time.
	 */
	public void setStartCalendar(int scrollX) {
		if (oneSecWidth > 0) {
			long millis = startTime.getTimeInMillis() + (long) (scrollX / oneSecWidth) * 1000;
			selectTime.setTimeInMillis(Math.min(millis, stopTime.getTimeInMillis()));
		}
	}

	/**
	 * width is the visible width of the bar.
	 */
	public void setTimeBarWidth(int width) {
		mScreenWidth = width;
		oneTimeWidth = (float) width / TICKS_OF_SCREEN;
		oneSecWidth = oneTimeWidth / TICK_SECONDS[useType];
	}

	/**
	 * The whole bar: the days plus half a screen on either side.
	 */
	public float getmTimeBarWidth() {
		return mScreenWidth + oneTimeWidth * getOneDayCount() * useDay;
	}

	public Calendar getSelectTime() {
		return selectTime;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	/**
	 * The last second of the bar, e.g. 23:59:59 for one day.
	 */
	public Calendar getStopCalendar() {
		return stopTime;
	}

	/**
	 * The time under the cursor at scroll offset 0: the start time.
	 */
	public Calendar getFirstTime() {
		return startTime;
	}

	/**
	 * The time of the first tick: the start time, a whole hour.
	 */
	public Calendar getDrawFirstTime() {
		return startTime;
	}

	public float getOneSecWidth() {
		return oneSecWidth;
	}

	public float getOneTimeWidth() {
		return oneTimeWidth;
	}

	/**
	 * Where the first tick is drawn.
	 */
	public float getRemainOneTimeWidth() {
		return getStarTimePosition();
	}

	/**
	 * Where the start time is drawn: under the cursor at scroll offset 0.
	 */
	public float getStarTimePosition() {
		return mScreenWidth / 2.0F;
	}

	/**
	 * Ticks on the bar, both ends included.
	 */
	public int getAllCount() {
		return getOneDayCount() * useDay + 1;
	}

	/**
	 * Tick gaps in one day.
	 */
	public int getOneDayCount() {
		return DAY_SECONDS / TICK_SECONDS[useType];
	}

	public int getUseType() {
		return useType;
	}

	public int getUseDay() {
		return useDay;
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

	/**
	 * The calendar's day as a running number (days since 1970-01-01 in its own zone), so the next
	 * day is one more.
	 */
	public static int getTimeOfDayCalendar2Int(Calendar calendar) {
		return (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
				+ calendar.get(Calendar.DST_OFFSET)) / (DAY_SECONDS * 1000L));
	}

	public static int getTimeOfHourCalendar2Int(Calendar calendar) {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinuteCalendar2Int(Calendar calendar) {
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Converts the SDK's play time to milliseconds since the epoch. The play time is in
	 * microseconds whose UTC fields are the record's clock time; the result is that clock time in
	 * the local zone, e.g. 08:00:00 UTC gives 08:00:00 local.
	 */
	public static long getTimeInMillis(long playTime) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(playTime / 1000L);
		Calendar local = Calendar.getInstance();
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		local.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
		return local.getTimeInMillis();
	}
}
