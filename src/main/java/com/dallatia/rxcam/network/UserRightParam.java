package com.dallatia.rxcam.network;

/**
 * Rights of the logged-in user, filled by the native side.
 */
public class UserRightParam {
	/**
	 * 0 means the user may not play back recordings.
	 */
	public int UserPlayBack;
	/**
	 * Bit n set means playback of channel n is allowed.
	 */
	public long PlayBackChannel;
}
