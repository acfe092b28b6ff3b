package com.dallatia.rxcam.viewdata;

/**
 * A push binding request that is waiting for the push server's answer.
 */
public class PushData {
	private String mDeviceName;
	private String mPushId;
	private String mCompanyId;
	/**
	 * Set when the binding is removed because the device is deleted.
	 */
	private boolean mDelFlag = false;

	public PushData(String deviceName, String pushId, String companyId) {
		this.mDeviceName = deviceName;
		this.mPushId = pushId;
		this.mCompanyId = companyId;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public String getmPushId() {
		return mPushId;
	}

	public String getmCompanyId() {
		return mCompanyId;
	}

	public boolean ismDelFlag() {
		return mDelFlag;
	}

	public void setmDelFlag(boolean mDelFlag) {
		this.mDelFlag = mDelFlag;
	}
}
