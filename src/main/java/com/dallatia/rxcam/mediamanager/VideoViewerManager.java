package com.dallatia.rxcam.mediamanager;

import com.dallatia.rxcam.util.DataObserver;

/**
 * Base of the live and playback managers. It does nothing with the events itself; the
 * subclasses turn them into Handler messages.
 */
public class VideoViewerManager implements DataObserver {

	@Override
	public void ViewInfoUpdate(int iType, int iMsgId, int iParam1, int iDvrId, int iChannel) {
	}

	@Override
	public void viewUpdate(int iIndex, int iStatus) {
	}
}
