package com.dallatia.rxcam.util;

import java.util.TimerTask;

/**
 * A TimerTask that remembers the ddnsid of the relay connection it stops. It registers itself with
 * TimerTaskManager, which answers for it by that ddnsid until it is removed.
 */
public abstract class RalayStopTimerTask extends TimerTask {

	private String ddnsid;

	public RalayStopTimerTask(String ddnsid) {
		this.ddnsid = ddnsid;
		TimerTaskManager.getInstance().addTimerTask(this);
	}

	public String getDdnsid() {
		return ddnsid;
	}
}
