/*
 * Serializable holder for main-stream audio, bitrate and frame-rate settings as public ints.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfMainStreamData implements Serializable {
	private static final long serialVersionUID = 1234567890L;
	public int mainAudio;
    public int mainBitrate;
    public int mainFps;
}
