package com.dallatia.rxcam.viewdata;

/**
 * A month search result of one device: bit n of days set means day n has recordings.
 */
public class SearchChannelData {
	private int year;
	private int month;
	private int days;
	private String deviceName;

	public SearchChannelData(int year, int month, int days, String deviceName) {
		this.year = year;
		this.month = month;
		this.days = days;
		this.deviceName = deviceName;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDays() {
		return days;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
