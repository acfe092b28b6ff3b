package com.dallatia.rxcam.util;

import android.content.Context;

import com.dallatia.rxcam.viewdata.AlarmType;

import java.util.ArrayList;

public class XmlUtil {

	/**
	 * The alarm types shipped with the app; the list index is the event code.
	 */
	public static ArrayList<AlarmType> readAlarmTypeXML(Context context) {
		return new ArrayList<AlarmType>();
	}
}
