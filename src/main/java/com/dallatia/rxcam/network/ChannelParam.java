package com.dallatia.rxcam.network;

/**
 * Channel display parameters, filled and read by the native side.
 */
public class ChannelParam {
}
