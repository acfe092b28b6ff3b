package com.dallatia.rxcam.util;

/**
 * Observer of DataObservable.
 */
public interface DataObserver {

	/**
	 * A view needs redrawing.
	 */
	void viewUpdate(int viewId, int status);

	/**
	 * A network event. type: 0 login, 1 live preview, 2 record playback, or a search result
	 * (PlayInfo.NetMsgSearchDayDone / NetMsgSearchMonthDone); msg: the PlayInfo.NetMsg* code, or
	 * the days bitmask of a month search; param: extra value; dvrId: the device's user handle;
	 * channel: the channel.
	 */
	void ViewInfoUpdate(int type, int msg, int param, int dvrId, int channel);
}
