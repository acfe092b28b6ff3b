/*
 * Serializable pair of record-time and preview-time setting ints, held in public fields.
 */
package com.dallatia.rxcam.viewdata;

import java.io.Serializable;

public class ConfLiveOsdSetData implements Serializable  {
	private static final long serialVersionUID = 1234567890L;
	public int recordTimeSet;
    public int previewTimeSet;

}
