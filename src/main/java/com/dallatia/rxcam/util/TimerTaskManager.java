package com.dallatia.rxcam.util;

/**
 * Keeps the relay stop tasks by ddnsid.
 */
public class TimerTaskManager {

	private static TimerTaskManager timerTaskManager = null;

	private TimerTaskManager() {
	}

	public static synchronized TimerTaskManager getInstance() {
		if (timerTaskManager == null) {
			timerTaskManager = new TimerTaskManager();
		}
		return timerTaskManager;
	}

	public boolean isTimerTaskExist(String ddnsid) {
		return false;
	}

	public void removeTimerTask(String ddnsid) {
	}
}
