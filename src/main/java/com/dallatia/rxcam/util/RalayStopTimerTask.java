package com.dallatia.rxcam.util;

import java.util.TimerTask;

/**
 * A TimerTask that remembers the ddnsid of the relay connection it stops.
 */
public abstract class RalayStopTimerTask extends TimerTask {

	private String ddnsid;

	public RalayStopTimerTask(String ddnsid) {
		this.ddnsid = ddnsid;
	}

	public String getDdnsid() {
		return ddnsid;
	}
}
