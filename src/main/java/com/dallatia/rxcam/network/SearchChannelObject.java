package com.dallatia.rxcam.network;

/**
 * One record segment of a day search: its record type and its start and end time of day.
 */
public class SearchChannelObject {
	public int type;
	public int startHour;
	public int startMin;
	public int startSec;
	public int endHour;
	public int endMin;
	public int endSec;
}
