package com.dallatia.rxcam.viewidget;

import com.dallatia.rxcam.network.DataReceiverInterface;
import com.dallatia.rxcam.util.DataObservable;

/**
 * Receives the SDK's callbacks from MobileAPI and hands them to the registered observers.
 */
public class DataUpdater extends DataObservable implements DataReceiverInterface {

	private static DataUpdater dataUpdater = null;

	private DataUpdater() {
	}

	public static synchronized DataUpdater getInstance() {
		if (dataUpdater == null) {
			dataUpdater = new DataUpdater();
		}
		return dataUpdater;
	}

	/**
	 * Observers read ViewInfoUpdate as (type, msg, param, dvrId, channel): the SDK's status is the
	 * message (a PlayInfo.NetMsg* code, or a month search's days bitmask), lenght the extra value,
	 * userID the device handle.
	 */
	@Override
	public void update(int dataType, int userID, int channelID, int lenght, int status) {
		notifyViewInfo(dataType, status, lenght, userID, channelID);
	}

	@Override
	public void viewUpdate(int dataType, int channelId) {
		notifyViewData(dataType, channelId);
	}
}
