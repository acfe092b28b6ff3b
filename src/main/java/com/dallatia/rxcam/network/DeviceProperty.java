package com.dallatia.rxcam.network;

/**
 * Device properties, filled by the native side.
 */
public class DeviceProperty {
}
