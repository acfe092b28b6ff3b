/*
 * Turns incoming camera alarms into status-bar notifications. onStartCommand hands every intent to
 * two parsers: progressLTMsg takes named-device alarms (device_name, event_channel, event_type,
 * event_time) for devices of P2P type 2, and progressTKMsg takes GCM messages keyed by a push id
 * for type-3 devices. Both feed a sendNotification overload that posts a notification opening
 * LiveActivity, records it in the shared static mNotificationInfoList and, when the app is in the
 * foreground outside live view, broadcasts SHOW_ALARM_DIALOG. onCreate must run first, since it
 * loads the notification manager and the alarm type table that sendNotification reads.
 */
package com.dallatia.rxcam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.activity.LiveActivity;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.receiver.NotificationBroadcastReceiver;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.XmlUtil;
import com.dallatia.rxcam.viewdata.AlarmType;
import com.dallatia.rxcam.viewidget.Intents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationService extends Service {

	private final String TAG = NotificationService.class.getSimpleName();
	/**
	 * Shared by the whole process: each posted notification adds its device name, notification id
	 * and channel here, and nothing in this class removes entries.
	 */
	public static LinkedList<NotificationInfo> mNotificationInfoList = new LinkedList<NotificationInfo>();
	private NotificationManager mNotificationManager;
	/**
	 * Reused by both sendNotification overloads to turn event seconds into a Date; onCreate sets
	 * it to UTC.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Counts notifications actually posted; it is added to the fixed id base, and it only grows
	 * after a post, so a skipped alarm does not use up an id.
	 */
	private int noticeIndex = 0;
	/**
	 * Alarm types read from XML in onCreate; a type's position in this list is the event code that
	 * the int overload of sendNotification looks up.
	 */
	private ArrayList<AlarmType> mAlarmTypelList;

	/**
	 * One posted alarm notification: the device it belongs to, the id it was posted under
	 * (alarmIndex) and the zero-based channel.
	 */
	public class NotificationInfo {
		public String deviceName;
		public int alarmIndex;
		public int channel;

		public NotificationInfo(String devicename, int alarmIndex, int channel) {
			this.deviceName = devicename;
			this.alarmIndex = alarmIndex;
			this.channel = channel;
		}
	}

	/**
	 * Tears down the P2P layer, the database helper and all device objects in that order, then
	 * sets the shared Intents.isDeInitLib flag so that a second call, from this or any other
	 * component, does nothing.
	 */
	private void destoryAll() {

		if (Intents.isDeInitLib == false) {
			SCDevice.getInstance().deInitP2P();
			DBhelper.getInstance(this).destroy();
			SCDevice.getInstance().destroyAll();
			DevicesManager.getInstance().deleteAllDevices();
			Intents.isDeInitLib = true;
		}

	}

	/**
	 * Looks an alarm type up by list position; an index at or past the end gives null, which
	 * callers treat as unknown and keep the generic heading.
	 */
	private AlarmType getAlarmType(int index) {
		if (index < mAlarmTypelList.size()) {
			return mAlarmTypelList.get(index);
		}
		return null;
	}

	/**
	 * Scans in list order for the first type whose getEnName or getZhName value equals eventType
	 * exactly; no match gives null.
	 */
	private AlarmType getAlarmType(String eventType) {
		int size = mAlarmTypelList.size();
		AlarmType alarmType = null;
		for (int i = 0; i < size; i++) {
			alarmType = mAlarmTypelList.get(i);
			if (eventType.equals(alarmType.getEnName())
					|| eventType.equals(alarmType.getZhName())) {
				return alarmType;
			}
		}
		return null;
	}

	/**
	 * Handles the named-device alarm format started by PushServiceCallBack. It stops silently when
	 * the extras are empty, the name is missing or empty, no saved device has that name, or the
	 * device is not of P2P type 2, so an intent meant for progressTKMsg passes through without
	 * being shown here.
	 */
	private void progressLTMsg(Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle.isEmpty()) {
			return;
		}

		String deviceName = bundle.getString("device_name");
		if (deviceName == null || deviceName.equals("")) {
			return;
		}
		EyeHomeDevice device = DevicesManager.getInstance().getCertainDevice(
				-1, deviceName);
		if (device == null) {
			return;
		}
		if (device.getP2pType() != 2) {
			return;
		}
		// Channel, type and time stay strings here; the String overload of sendNotification parses
		// them.
		String channel = bundle.getString("event_channel");
		String event = bundle.getString("event_type");
		String eventTime = bundle.getString("event_time");
		sendNotification(deviceName, channel, event, eventTime);

	}

	/**
	 * Handles GCM alarms that carry the device push id under uid.
	 */
	private void progressTKMsg(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle.isEmpty()) {
			return;
		}

		String pushid = bundle.getString("uid");
		if (pushid == null || pushid.equals("")) {
			return;
		}
		EyeHomeDevice device = DevicesManager.getInstance()
				.getCertainPushDevice(pushid);
		// a device that is no longer saved goes on, so that sendNotification disables its push
		if (device != null && device.getP2pType() != 3) {
			return;
		}
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Only ordinary GCM data messages are shown; any other message type reported by GCM is
		// dropped.
		if ("gcm".equals(messageType)) {
			String event = bundle.getString("event_type");
			String eventTime = bundle.getString("event_time");
			int ievent = 0;

			// A missing or non-numeric event_type leaves ievent at 0, which decodes to channel 0
			// and event 0.
			try {
				ievent = Integer.parseInt(event);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// event_type packs the channel in bits 8-15 and the event in bits 0-7: 515 (0x0203)
			// gives channel 2 and event 3.
			int channel = getChannelIndexFromEventType(ievent);
			int eventType = getEventFromEventType(ievent);
			sendNotification(pushid, channel, eventType, eventTime);
		}
	}

	/**
	 * Posts the notification for a push-id alarm with a numeric event code. A push id with no
	 * saved device starts an unbind request instead, and a saved device that is not logged in gets
	 * nothing, leaving noticeIndex unchanged.
	 */
	private void sendNotification(String pushid, int channel, int ievent,
			String eventTime) {
		EyeHomeDevice device;
		device = DevicesManager.getInstance().getCertainPushDevice(pushid);

		if (device == null) {
			Intent intent = new Intent(this, PushRegisterIntentService.class);
			Bundle bundle = new Bundle();
			bundle.putString("pushid", pushid);
			intent.putExtras(bundle);
			intent.setAction("com.dallatia.intent.action.DISABLE_DEVICE_PUSH");
			startService(intent);
		} else if (device.isLogined()) {
			String alarm_content = getString(R.string.alarm_content_head);
			AlarmType alarmType = getAlarmType(ievent);
			if (alarmType != null) {
				// An unknown code keeps the generic alarm_content_head text; otherwise
				// isLunarSetting chooses between the type's getZhName and getEnName text.
				if (AppUtil.isLunarSetting()) {
					alarm_content = alarmType.getZhName();
				} else {
					alarm_content = alarmType.getEnName();
				}
			}
			// The old constructor fills icon and ticker; recoverBuilder below turns it into a
			// builder so title, text and tap action can be added while keeping the sound, lights
			// and flags set here.
			Notification notification = new Notification(R.drawable.icon,
					alarm_content, 0);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000; // 闪光时间，毫秒

			// Plain assignment, so FLAG_AUTO_CANCEL is the only flag: tapping the notification
			// dismisses it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// Tapping opens LiveActivity with push=true, the device name and the channel;
			// FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start
			// an activity in.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("push", true);
			bundle.putString("devicename", device.getDeviceName());
			bundle.putInt("channel", channel);

			// event_time is seconds since the epoch; an unparseable value leaves 0, so the time
			// shows as the epoch start instead of failing. The HH:mm dd/MM pattern gives text such
			// as 14:05 23/07.
			long lEventTime = 0;
			try {
				lEventTime = Long.parseLong(eventTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			mCalendar.setTimeInMillis(lEventTime * 1000);
			Date d = mCalendar.getTime();
			SimpleDateFormat mAlarmTimeFormat = new SimpleDateFormat(
					"HH:mm dd/MM", Locale.getDefault());

			String str_time = mAlarmTimeFormat.format(d);

			intent.putExtras(bundle);
			intent.setClass(this, LiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// notification ids start at a fixed base and grow with every alarm; the id is also the
			// request code, so each notification keeps its own intent
			int alarmIndex = 2130837521 + noticeIndex;
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held under the
			// same request code.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					alarmIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			StringBuffer msgBuffer = new StringBuffer();
			String deviceName = device.getDeviceName();
			// Names over 15 characters are cut to their first 10 plus two dots, so a 20-character
			// name shows as 12 characters; names of 11 to 15 characters stay whole.
			if (deviceName.length() > 15) {
				deviceName = deviceName.substring(0, 10) + "..";
			}
			msgBuffer.append(getString(R.string.alarm_device_name));
			msgBuffer.append(":");
			msgBuffer.append(deviceName);
			msgBuffer.append(" " + getString(R.string.channel));
			// Channels are shown one-based: channel 0 reads as 1.
			msgBuffer.append(":" + (channel + 1));
			msgBuffer.append(" " + str_time);

			notification = Notification.Builder.recoverBuilder(this, notification)
					.setContentTitle(alarm_content).setContentText(msgBuffer.toString())
					.setContentIntent(pendingIntent).build();
			// The notification is posted with the device name as tag and alarmIndex as id;
			// cancelling it needs both, and this list entry keeps them together.
			mNotificationInfoList.add(new NotificationInfo(device
					.getDeviceName(), alarmIndex, channel));
			mNotificationManager.notify(device.getDeviceName(), alarmIndex,
					notification);

			// The in-app alarm dialog is requested only when the live view is not open and the app
			// is not in the background; the notification is posted either way.
			if (!LiveActivity.isOnLive
					&& !AppUtil
							.isApplicationBroughtToBackground(getApplicationContext())) {
				Intent intent1 = new Intent();
				intent1.setAction("com.dallatia.intent.action.SHOW_ALARM_DIALOG");

				Bundle bundle1 = new Bundle();
				bundle1.putString("devicename", device.getDeviceName());
				bundle1.putString("alarm_type", alarm_content);
				bundle1.putInt("channel", channel);
				bundle1.putString("msg", msgBuffer.toString());
				bundle1.putInt("alarmindex", alarmIndex);
				intent1.putExtras(bundle1);
				sendBroadcast(intent1);

			}

			noticeIndex++;
		}
	}

	/**
	 * Same flow as the push-id overload, but the device is found by name, and channel, type and
	 * time arrive as strings; the name passed in is used for the tag, text and extras.
	 */
	private void sendNotification(String name, String channel, String event,
			String eventTime) {
		EyeHomeDevice device;
		device = DevicesManager.getInstance().getCertainDevice(-1, name);

		if (device == null) {
			Intent intent = new Intent(this, PushRegisterIntentService.class);
			Bundle bundle = new Bundle();
			bundle.putString("pushid", device.getPushId());
			intent.putExtras(bundle);
			intent.setAction("com.dallatia.intent.action.DISABLE_DEVICE_PUSH");
			startService(intent);
		} else if (device.isLogined()) {

			// A missing channel stays -1, which the text shows as channel 0.
			int iChannel = -1;
			if (channel != null) {
				iChannel = Integer.valueOf(channel);
			}

			String alarm_content = getString(R.string.alarm_content_head);
			// Here the event is matched by its name text instead of by list position.
			AlarmType alarmType = getAlarmType(event);
			if (alarmType != null) {
				if (AppUtil.isLunarSetting()) {
					alarm_content = alarmType.getZhName();
				} else {
					alarm_content = alarmType.getEnName();
				}
			}

			Notification notification = new Notification(R.drawable.icon,
					alarm_content, 0);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000; // 闪光时间，毫秒

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("push", true);
			bundle.putString("devicename", name);
			bundle.putInt("channel", iChannel);

			long lEventTime = 0;
			try {
				lEventTime = Long.parseLong(eventTime);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			mCalendar.setTimeInMillis(lEventTime * 1000);
			Date d = mCalendar.getTime();
			SimpleDateFormat mAlarmTimeFormat = new SimpleDateFormat(
					"HH:mm dd/MM", Locale.getDefault());

			String str_time = mAlarmTimeFormat.format(d);

			intent.putExtras(bundle);
			intent.setClass(this, LiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// notification ids start at a fixed base and grow with every alarm; the id is also the
			// request code, so each notification keeps its own intent
			int alarmIndex = 2130837521 + noticeIndex;
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					alarmIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			StringBuffer msgBuffer = new StringBuffer();
			String deviceName = name;
			if (deviceName.length() > 15) {
				deviceName = deviceName.substring(0, 10) + "..";
			}
			msgBuffer.append(getString(R.string.alarm_device_name));
			msgBuffer.append(":");
			msgBuffer.append(deviceName);
			msgBuffer.append(" " + getString(R.string.channel));
			msgBuffer.append(":" + (iChannel + 1));
			msgBuffer.append(" " + str_time);

			notification = Notification.Builder.recoverBuilder(this, notification)
					.setContentTitle(alarm_content).setContentText(msgBuffer.toString())
					.setContentIntent(pendingIntent).build();
			mNotificationInfoList.add(new NotificationInfo(name, alarmIndex,
					iChannel));
			mNotificationManager.notify(name, alarmIndex, notification);

			if (!LiveActivity.isOnLive
					&& !AppUtil
							.isApplicationBroughtToBackground(getApplicationContext())) {
				Intent intent1 = new Intent();
				intent1.setAction("com.dallatia.intent.action.SHOW_ALARM_DIALOG");

				Bundle bundle1 = new Bundle();
				bundle1.putString("devicename", name);
				bundle1.putString("alarm_type", alarm_content);
				bundle1.putInt("channel", iChannel);
				bundle1.putString("msg", msgBuffer.toString());
				bundle1.putInt("alarmindex", alarmIndex);
				intent1.putExtras(bundle1);
				sendBroadcast(intent1);

			}

			noticeIndex++;
		}
	}

	/**
	 * Negative codes give -1; otherwise bits 8-15, so 0x0105 gives 1.
	 */
	int getChannelIndexFromEventType(int ievent) {
		if (ievent < 0) {
			return -1;
		}
		return (ievent >> 8) & 0x00ff;
	}

	/**
	 * Negative codes give -1; otherwise the low 8 bits, so 0x0105 gives 5.
	 */
	int getEventFromEventType(int ievent) {
		if (ievent < 0) {
			return -1;
		}
		return ievent & 0x00ff;
	}

	/**
	 * Started only; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Runs before any onStartCommand, so the manager, the UTC calendar and the alarm type list
		// are ready for sendNotification.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		mAlarmTypelList = XmlUtil.readAlarmTypeXML(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		destoryAll();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. Both parsers see each intent, and their filters on extras keys
		// and P2P type keep them apart; completeWakefulIntent is called only after both have
		// finished.
		if (intent != null) {
			progressLTMsg(intent);
			progressTKMsg(intent);
			NotificationBroadcastReceiver.completeWakefulIntent(intent);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to deliver a null intent.
		return Service.START_NOT_STICKY;
	}
}
