/*
 * Bridges the push SDK (pushSet, PushService) to the app. The constructor initialises the SDK with
 * this object as callback. Requests from BingingPushService and unRegisterPushService are
 * remembered in the static mPushDataList by push id, so OnPushSetCallBack, which only gets a push
 * id and a status, can broadcast DEVICE_BIND_* or DEVICE_UNBIND_* with the device name, company id
 * and delete flag. Alarms arriving in alarmInfoCallBack are forwarded to NotificationService.
 */
package com.dallatia.rxcam.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.push.sdk.PushService;
import com.push.sdk.pushSet;
import com.dallatia.rxcam.activity.LiveActivity;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.viewdata.PushData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushServiceCallBack implements pushSet.PushSetCallBack,
		PushService.ServiceCallBack {
	/**
	 * At most one entry per push id; an entry is dropped on unbind success or on bind or unbind
	 * failure.
	 */
	public static List<PushData> mPushDataList = new ArrayList<PushData>();
	private static final String TAG = PushServiceCallBack.class
			.getSimpleName();

	private Context mContext;

	/**
	 * Initialises the SDK, drops the last pushed message and registers this phone. Any exception
	 * is only logged, so the object exists even when the SDK is not set up.
	 */
	public PushServiceCallBack(Context context) {
		this.mContext = context;
		
		try {
			pushSet.initPush(mContext, this);
			pushSet.removeLastPush();
			pushSet.mobileRegister();
		} catch (Exception e) {
			Log.i(TAG, "PushServiceCallBack init fail!");
		}

	}

	private PushData getPushData(String pushId) {
		for (PushData data : mPushDataList) {
			if (pushId.equals(data.getmPushId())) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Converts an alarm array (name, channel, type, time text) into the extras progressLTMsg
	 * expects and starts NotificationService. The time text is parsed with
	 * TimeBarUtil.mAlarmTimeFormat into epoch seconds; unparseable text falls back to the current
	 * time.
	 */
	private void sendMsgBroadcast(String[] alarmInfo) {

		String time;
		try {
			time = String.valueOf(TimeBarUtil.mAlarmTimeFormat
					.parse(alarmInfo[3]).getTime() / 1000);
		} catch (ParseException e) {
			time = String.valueOf(System.currentTimeMillis() / 1000);
		}
		Intent intent = new Intent(mContext, NotificationService.class);
		Bundle bundle = new Bundle();
		Log.e(TAG, "sendMsgBroadcast**********************" + alarmInfo[0]);
		bundle.putString("device_name", alarmInfo[0]);
		bundle.putString("event_channel", alarmInfo[1]);
		bundle.putString("event_type", alarmInfo[2]);
		bundle.putString("event_time", time);
		intent.putExtras(bundle);
		mContext.startService(intent);
	}

	@Override
	public void alarmInfoCallBack(String[] msgArray) {

		// Alarms are dropped while the live view is open. Otherwise the alarm is forwarded once
		// for each saved device with this name, a non-empty push id and push switched on, so two
		// such devices sharing a name forward it twice.
		if (!LiveActivity.isOnLive) {
			EyeHomeDevice devices[] = DevicesManager.getInstance()
					.getAllDevices();
			if (devices != null && devices.length > 0) {
				for (EyeHomeDevice device : devices) {
					if (device.getPushId() != null
							&& !"".equals(device.getPushId())
							&& device.isUsedPush()
							&& msgArray[0].equals(device.getDeviceName())) {
						sendMsgBroadcast(msgArray);

					}
				}
			}
		}
		Log.e(TAG, "alarmInfoCallBack**********************"
				+ Arrays.toString(msgArray));
	}

	/**
	 * Records the request once per push id (a repeat keeps the first entry) and always asks the
	 * SDK again.
	 */
	public void BingingPushService(String devicename, String pushid,
			String companyid) {

		PushData data = getPushData(pushid);
		if (data == null) {
			data = new PushData(devicename, pushid, companyid);
			mPushDataList.add(data);
		}
		pushSet.alsrmSet(2, devicename, pushid, companyid);
	}

	/**
	 * A push id with no entry is ignored, so no result broadcast follows; otherwise delFlag is
	 * stored for the reply.
	 */
	public void unRegisterPushService(String devicename, String pushid,
			String companyid, boolean delFlag) {
		PushData data = getPushData(pushid);
		if (data != null) {
			data.setmDelFlag(delFlag);
			pushSet.alsrmSet(1, devicename, pushid, companyid);
		}
	}

	@Override
	public void OnPhoneResCallBack(boolean isConected) {
		if (isConected) {
			pushSet.setPushService(1, this);
		}
	}

	/**
	 * Status 1 or 2 reports bind success and keeps the entry; 3, 4 and 5 report bind failure,
	 * unbind success and unbind failure with flag_type 0, 1 and 2 and drop the entry; any other
	 * status reports bind failure without flag_type and keeps it. Unknown push ids are ignored.
	 */
	@Override
	public void OnPushSetCallBack(String pushId, int status) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		PushData data = getPushData(pushId);
		if (data == null) {
			return;
		}

		bundle.putString("pushid", pushId);
		bundle.putString("devicename", data.getmDeviceName());
		bundle.putString("companyid", data.getmCompanyId());
		bundle.putBoolean("del_flag", data.ismDelFlag());
		Log.e(TAG, "OnPushSetCallBack**************************" + status
				+ " pushId=" + pushId + "  getmDeviceName="
				+ data.getmDeviceName());

		switch (status) {
		case 1:
		case 2:
			intent.setAction("com.dallatia.intent.action.DEVICE_BIND_SUCCESSFUL");
			break;
		case 4:
			bundle.putInt("flag_type", 1);
			intent.setAction("com.dallatia.intent.action.DEVICE_UNBIND_SUCCESSFUL");
			mPushDataList.remove(data);
			break;
		case 3:
			bundle.putInt("flag_type", 0);
			intent.setAction("com.dallatia.intent.action.DEVICE_BIND_FAIL");
			mPushDataList.remove(data);
			break;
		case 5:
			bundle.putInt("flag_type", 2);
			intent.setAction("com.dallatia.intent.action.DEVICE_UNBIND_FAIL");
			mPushDataList.remove(data);
			break;

		default:
			intent.setAction("com.dallatia.intent.action.DEVICE_BIND_FAIL");
			break;
		}
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}
}
