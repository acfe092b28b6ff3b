package com.dallatia.rxcam.timebar;

import java.util.ArrayList;
import java.util.List;

/**
 * The record segments of one channel on one day.
 */
public class VideoOneDayInfo {
	private int dvrId;
	private int channel;
	private int year;
	private int month;
	private int day;
	private List<VideoHourOfDayInfo> videoHourOfDayInfoList = new ArrayList<VideoHourOfDayInfo>();

	public VideoOneDayInfo(int dvrId, int channel, int year, int month, int day) {
		this.dvrId = dvrId;
		this.channel = channel;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getDvrId() {
		return dvrId;
	}

	public int getChannel() {
		return channel;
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

	public int getDay() {
		return day;
	}

	/**
	 * The list itself, so callers add segments to it.
	 */
	public List<VideoHourOfDayInfo> getVideoHourOfDayInfoList() {
		return videoHourOfDayInfoList;
	}
}
