package com.dallatia.rxcam.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the relay stop tasks by ddnsid. A task enters when it is created.
 */
public class TimerTaskManager {

	private static TimerTaskManager timerTaskManager = null;

	private Map<String, RalayStopTimerTask> timerTasks = new HashMap<String, RalayStopTimerTask>();

	private TimerTaskManager() {
	}

	public static synchronized TimerTaskManager getInstance() {
		if (timerTaskManager == null) {
			timerTaskManager = new TimerTaskManager();
		}
		return timerTaskManager;
	}

	synchronized void addTimerTask(RalayStopTimerTask task) {
		timerTasks.put(task.getDdnsid(), task);
	}

	public synchronized boolean isTimerTaskExist(String ddnsid) {
		return timerTasks.containsKey(ddnsid);
	}

	/**
	 * Cancels the task, if it has not run yet, and forgets it.
	 */
	public synchronized void removeTimerTask(String ddnsid) {
		RalayStopTimerTask task = timerTasks.remove(ddnsid);
		if (task != null) {
			task.cancel();
		}
	}
}
