/*
 * Serializable holder for a device's integer id plus its hardware, software, client, type, name
 * and MAC values kept as raw byte arrays.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfInfoData implements Serializable{

	private static final long serialVersionUID = 1234567890L;
	public int deviceId;       
    public byte[] hardwareVer;
    public byte[] softwareVer;
    public byte[] ieClientVer;
    public byte[] deviceType;
    public byte[] deviceName;
    public byte[] macAddress;

}
