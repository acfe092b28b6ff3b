/*
 * Serializable holder for sub-stream video, audio, bitrate and frame-rate settings as public ints.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfSubStreamData implements Serializable  {
	private static final long serialVersionUID = 1234567890L;
	public int subVideo;
    public int subAudio;
    public int subBitrate;
    public int subFps;
}
