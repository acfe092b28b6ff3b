/*
 * Serializable network settings: an int type, then IP address, subnet mask, gateway and two DNS
 * entries as byte arrays, plus HTTP and client port ints and a UPnP int.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfNetworkData implements Serializable {

	private static final long serialVersionUID = 1234567890L;
	public int type;
    public byte[] ipAddress;
    public byte[] subnetMask;
    public byte[] gateway;
    public byte[] dns1;
    public byte[] dns2;
    public int httpPort;
    public int clientPort;
    public int upnp;

}
