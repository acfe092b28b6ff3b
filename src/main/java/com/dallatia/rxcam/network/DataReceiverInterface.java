package com.dallatia.rxcam.network;

/**
 * Receives the device SDK's callbacks that MobileAPI passes on.
 */
public interface DataReceiverInterface {

	/**
	 * A network event. The parameter name lenght is kept as MobileAPI spells it.
	 */
	void update(int dataType, int userID, int channelID, int lenght, int status);

	/**
	 * A request to redraw a view.
	 */
	void viewUpdate(int dataType, int channelId);
}
