/*
 * Serializable holder for one channel's name bytes and its position, preview, record-time and
 * preview-time settings as public ints.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfLiveData  implements Serializable {
	
	private static final long serialVersionUID = 1234567890L;
	public byte[] channelName;
    public int position ;
    public int preview ;
    public int recordTimeSet ;
    public int previewTimeSet;
}
