package com.dallatia.rxcam.util;

import java.util.ArrayList;
import java.util.List;

public class DataObservable {
	
	List<DataObserver> observerList = new ArrayList<DataObserver>();
	
	/**
	 * 通知View刷新数据
	 * 
	 * @param msgtype
	 */
	public void notifyViewData(int msgtype, int dvrID) {
		DataObserver[] observers = copyObservers();
		for (int i = 0; i < observers.length; i++) {
			observers[i].viewUpdate(msgtype, dvrID);
		}
	}

	/*
	 * 通知View状态改变
	 */
	public void notifyViewInfo(int type, int msg, int param,
			int dvrId, int channel) {
		DataObserver[] observers = copyObservers();
		for (int i = 0; i < observers.length; i++) {
			observers[i].ViewInfoUpdate(type, msg, param,
					dvrId, channel);
		}
	}

	/**
	 * A copy taken under the lock: an observer that registers or unregisters meanwhile moves no
	 * other observer out of a round of notifications.
	 */
	private DataObserver[] copyObservers() {
		synchronized (observerList) {
			return observerList.toArray(new DataObserver[0]);
		}
	}

	/**
	 * 注册观察者
	 * 
	 * @param o
	 */
	public void registerObserver(DataObserver o) {
		// Null and duplicate observers are ignored, so each observer is notified at most once per
		// call.
		if (o != null) {
			synchronized (observerList) {
				if (!observerList.contains(o)) {
					observerList.add(o);
				}
			}
		}
	}

	/**
	 * 移除观察者
	 * 
	 * @param o
	 */
	public void unRegisterObserver(DataObserver o) {
		// Removing a null or unregistered observer does nothing.
		if (o != null) {
			synchronized (observerList) {
				int i = observerList.indexOf(o);
				if (i != -1) {
					observerList.remove(i);
				}
			}
		}
	}
	
}
