package com.dallatia.rxcam.util;

import android.content.Context;
import android.util.Xml;

import com.dallatia.rxcam.viewdata.AlarmType;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

public class XmlUtil {

	/**
	 * The alarm types shipped with the app (assets/alarm_type.xml); the list index is the event
	 * code. An unreadable file gives the types read so far.
	 */
	public static ArrayList<AlarmType> readAlarmTypeXML(Context context) {
		ArrayList<AlarmType> list = new ArrayList<AlarmType>();
		try {
			InputStream is = context.getAssets().open("alarm_type.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
					list.add(new AlarmType(parser.getAttributeValue(null, "en"),
							parser.getAttributeValue(null, "zh")));
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
