/*
 * Holds one record segment with no setters: the constructor stores every value as passed, and only
 * the type and the two seconds-of-day values can be read back.
 */
package com.dallatia.rxcam.timebar;

/**
 * One record segment of a day, with its times also as seconds of the day.
 */
public class VideoHourOfDayInfo {
	private int type;
	private int startHour;
	private int startMin;
	private int startSec;
	private int endHour;
	private int endMin;
	private int endSec;
	/**
	 * Not worked out from the hour, minute and second fields but passed in as is, e.g.
	 * TimeBarUtil.getSecondes(1, 0, 30) gives 3630.
	 */
	private int startSeconds;
	private int endSeconds;

	public VideoHourOfDayInfo(int type, int startHour, int startMin, int startSec, int endHour,
			int endMin, int endSec, int startSeconds, int endSeconds) {
		this.type = type;
		this.startHour = startHour;
		this.startMin = startMin;
		this.startSec = startSec;
		this.endHour = endHour;
		this.endMin = endMin;
		this.endSec = endSec;
		this.startSeconds = startSeconds;
		this.endSeconds = endSeconds;
	}

	public int getType() {
		return type;
	}

	public int getStartSeconds() {
		return startSeconds;
	}

	public int getEndSeconds() {
		return endSeconds;
	}
}
