/*
 * Holds the state of one tile in a multi-screen video grid: the device and channel it shows, flags
 * for loading, played, stopped, recording, successful play and reopen, an anchor position and a
 * long flag. Only the isUsed accessors, the dvrId accessors and the channel setter are
 * synchronized on the instance; the other accessors are plain field reads and writes.
 */
package com.dallatia.rxcam.viewdata;

/**
 *	多屏显示的每个view类
 */
public class MiniView {

	private boolean isUsed; 
	private String deviceName = "";
	/**
	 * dvrId and channel stay at -1 until a setter binds the tile.
	 */
	private int dvrId = -1;
	private int channel = -1;
	private boolean isLoading = false;
	private boolean isPlayed = false;
	/**
	 * A fresh tile reads as stopped, but neither loading nor played.
	 */
	private boolean isStop = true;
	
	private boolean recording = false;
	
	private int viewAnchorPoint = 0;
	private boolean isPlaySuccessful = false;
	
	/**
	 * flag has no initializer, so it starts at 0.
	 */
	private long flag ;
	
	private boolean isReopen;
	
	public synchronized boolean isUsed() {
		return isUsed;
	}
	public synchronized void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public synchronized int getDvrId() {
		return dvrId;
	}
	public synchronized void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}
	
	public int getChannel() {
		return channel;
	}
	public synchronized void setChannel(int channel) {
		this.channel = channel;
	}
	
	
	public boolean isLoading() {
		return isLoading;
	}
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public boolean isPlayed() {
		return isPlayed;
	}
	public void setPlayed(boolean isPlayed) {
		this.isPlayed = isPlayed;
	}
	public boolean isStop() {
		return isStop;
	}
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
	
	public boolean isRecording() {
		return recording;
	}
	public void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	public int getViewAnchorPoint() {
		return viewAnchorPoint;
	}
	public void setViewAnchorPoint(int viewAnchorPoint) {
		this.viewAnchorPoint = viewAnchorPoint;
	}
	
	public long getFlag() {
		return flag;
	}
	public void setFlag(long flag) {
		this.flag = flag;
	}
	
	public boolean isPlaySuccessful() {
		
		return isPlaySuccessful;
	}
	public void setPlaySuccessful(boolean isPlaySuccessful) {
		
		this.isPlaySuccessful = isPlaySuccessful;
	}
	
	public boolean isReopen() {
		return isReopen;
	}
	public void setReopen(boolean isReopen) {
		this.isReopen = isReopen;
	}
	
}
