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
		int size = observerList.size();
		for (int i = 0; i < size; i++) {
			// 这里防止两次调用notiftView期间有unregisterObserver移除了observer后size改变但未通知的远程操作
			if (i < observerList.size()) {
				observerList.get(i).viewUpdate(msgtype, dvrID);
			}
		}
	}

	/*
	 * 通知View状态改变
	 */
	public void notifyViewInfo(int msgtype, int dvrID, int flag,
			int channelIndex, int mode) {
		int size = observerList.size();
		for (int i = 0; i < size; i++) {
			// 这里防止两次调用notiftView期间有unregisterObserver移除了observer后size改变但未通知的远程操作
			if (i < observerList.size()) {
				observerList.get(i).ViewInfoUpdate(msgtype, dvrID, flag,
						channelIndex, mode);
			}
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
