package com.dallatia.rxcam.viewdata;

/**
 * The English and Chinese names of one alarm event type.
 */
public class AlarmType {
	private String enName;
	private String zhName;

	public AlarmType(String enName, String zhName) {
		this.enName = enName;
		this.zhName = zhName;
	}

	public String getEnName() {
		return enName;
	}

	public String getZhName() {
		return zhName;
	}
}
