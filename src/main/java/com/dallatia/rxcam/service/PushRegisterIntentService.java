/*
 * Performs push binding and unbinding for saved cameras on the IntentService worker thread, one
 * request at a time. onHandleIntent routes ENABLE_DEVICE_PUSH, DISABLE_DEVICE_PUSH and
 * REGISTER_GCM by P2P type: type-2 devices go to AppUtil.mPushServiceCallBack, whose answer
 * arrives later through its own callback, while type-3 devices are handled here with blocking HTTP
 * GETs to the push server using a GCM registration id, and the outcome is broadcast as
 * DEVICE_BIND_* or DEVICE_UNBIND_*. onCreate loads the device list first when it is not loaded
 * yet, since every push id lookup depends on it.
 */
package com.dallatia.rxcam.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.receiver.NotificationBroadcastReceiver;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PushRegisterIntentService extends IntentService {
	public static final String TAG = "PushRegisterIntentService";
	private HttpGet httpGet;
	private HttpClient httpClient;
	/**
	 * Push server host; the system property rxcam.push.server overrides the default.
	 */
	private String server = System.getProperty("rxcam.push.server", "203.0.113.10");
	private String senderID = "YOUR_GCM_SENDER_ID";
	private String packageName = "YOUR_PUSH_APP_ID";
	private String IMEI;
	private HttpResponse httpRes;
	private final String COMPANY_ID = "YOUR_COMPANY_ID";
	/**
	 * GCM registration id shared by every instance in the process; fetched on first need and tried
	 * again while still null.
	 */
	private static String regID = null;

	public PushRegisterIntentService() {
		super(TAG);
	}

	/**
	 * Sends one GET and returns the trimmed body on status 200. It returns null when the request
	 * fails, there is no status line, or a 200 reply has no body, and the string error when the
	 * status is not 200 or the body cannot be read; callers count null and any reply containing
	 * error as failure.
	 */
	private String connTutkPushServer(String urlAdd) {
		httpClient = new DefaultHttpClient();

		String result = "error";
		httpGet = new HttpGet(urlAdd);
		try {
			httpRes = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpRes = null;
		} catch (IOException e) {
			e.printStackTrace();
			httpRes = null;
		}

		if (httpRes == null) {
			return null;
		}
		StatusLine statusLine = httpRes.getStatusLine();
		if (statusLine == null) {
			return null;
		}
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = httpRes.getEntity();
			if (entity == null) {
				return null;
			}
			try {
				result = EntityUtils.toString(entity).trim();
				Log.i(TAG, "@@@@reponse--->" + result);
			} catch (ParseException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		// closes the connection, also when the answer was not read
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * Type-2 unbind: passes name, push id, company id and del_flag to the push SDK wrapper, whose
	 * result comes back through PushServiceCallBack.OnPushSetCallBack, not here. A null bundle
	 * does nothing.
	 */
	private void disableLTPush(Bundle bundle) {
		if (bundle != null) {
			String devicename = bundle.getString("devicename");
			String pushid = bundle.getString("pushid");
			boolean delFlag = bundle.getBoolean("del_flag");
			AppUtil.mPushServiceCallBack.unRegisterPushService(devicename,
					pushid, COMPANY_ID, delFlag);

		}
	}

	/**
	 * Type-3 unbind: asks the server to drop the mapping between this push id and this phone's
	 * token and IMEI.
	 */
	private void disableTKPush(Bundle bundle) {
		if (regID == null) {
			regID = regGcmClient();
		}
		String pushid = bundle.getString("pushid");
		String urlAdd = "http://" + server + "/tpns/apns.php?cmd=unreg_mapping"
				+ "&uid=" + pushid + "&token=" + regID + "&appid=" + packageName
				+ "&imei=" + IMEI;

		String reponse = connTutkPushServer(urlAdd);
		Intent intent = new Intent();
		Bundle bundle1 = new Bundle();
		bundle1.putString("pushid", pushid);
		// A reply containing unregistered successfully counts as success; null, Cannot found
		// device or client, or any reply containing error counts as failure, and any other reply
		// leaves the intent with no action.
		if (reponse != null && reponse.contains("unregistered successfully")) {
			intent.setAction("com.dallatia.intent.action.DEVICE_UNBIND_SUCCESSFUL");

		} else if (reponse == null
				|| reponse.contains("Cannot found device or client")
				|| reponse.contains("error")) {
			intent.setAction("com.dallatia.intent.action.DEVICE_UNBIND_FAIL");
		}

		intent.putExtras(bundle1);
		sendBroadcast(intent);
	}

	/**
	 * Type-2 bind through the push SDK wrapper; the answer arrives later in PushServiceCallBack.
	 */
	private void enableLTPush(Bundle bundle) {
		if (bundle != null) {
			String devicename = bundle.getString("devicename");
			String pushid = bundle.getString("pushid");
			AppUtil.mPushServiceCallBack.BingingPushService(devicename, pushid,
					COMPANY_ID);
		}
	}

	/**
	 * Type-3 bind: registration is tried first when there is no id yet, and processEnableTKPush
	 * reports failure if it is still missing.
	 */
	private void enableTKPush(Bundle bundle) {

		if (regID == null) {
			regID = regGcmClient();
		}
		String pushid = bundle.getString("pushid");
		processEnableTKPush(pushid);
	}

	/**
	 * Two requests in order: reg_client registers this phone's token and IMEI, then reg_mapping
	 * links the device push id to it. The second runs only if the first returned a body, even the
	 * error string. With no registration id, reponse stays error and the bind is reported as
	 * failed.
	 */
	private void processEnableTKPush(String pushid) {
		String reponse = "error";
		if (regID != null) {
			String urlAdd = "http://" + server
					+ "/tpns/apns.php?cmd=reg_client" + "&token=" + regID
					+ "&appid=" + packageName + "&dev=0" + "&imei=" + IMEI;
			reponse = connTutkPushServer(urlAdd);

			if (reponse != null) {
				urlAdd = "http://" + server
						+ "/tpns/apns.php?cmd=reg_mapping" + "&token=" + regID
						+ "&uid=" + pushid + "&appid=" + packageName
						+ "&imei=" + IMEI;

				reponse = connTutkPushServer(urlAdd);
			}
		}

		Intent intent = new Intent();
		Bundle bundle1 = new Bundle();
		bundle1.putString("pushid", pushid);
		// A substring test on the last reply, so any text containing registered counts as success.
		if (reponse != null && reponse.contains("registered")) {
			intent.setAction("com.dallatia.intent.action.DEVICE_BIND_SUCCESSFUL");
		} else if (reponse == null
				|| reponse.contains("Cannot found device or client")
				|| reponse.contains("error")) {
			intent.setAction("com.dallatia.intent.action.DEVICE_BIND_FAIL");
		}

		intent.putExtras(bundle1);
		sendBroadcast(intent);
	}

	/**
	 * Blocking GCM registration for senderID; an IOException gives null, so the next request tries
	 * again.
	 */
	private String regGcmClient() {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String regId = null;
		try {
			regId = gcm.register(senderID);
		} catch (IOException e) {
			e.printStackTrace();
			regId = null;
		}
		return regId;
	}

	/**
	 * Re-binds every saved device that has a non-empty push id and push switched on, choosing the
	 * path by P2P type; devices of other types are skipped.
	 */
	private void registerPushDevices() {
		EyeHomeDevice[] devices = DevicesManager.getInstance().getAllDevices();
		if (devices != null && devices.length > 0) {
			for (EyeHomeDevice device : devices) {
				Bundle bundle = new Bundle();
				bundle.putString("devicename", device.getDeviceName());
				bundle.putString("pushid", device.getPushId());
				if (device.getPushId() != null
						&& !"".equals(device.getPushId())
						&& device.isUsedPush()
						&& device.getP2pType() == 2) {
					enableLTPush(bundle);
				}
				if (device.getPushId() != null
						&& !"".equals(device.getPushId())
						&& device.isUsedPush()
						&& device.getP2pType() == 3) {
					enableTKPush(bundle);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// Read once per service instance and sent with every type-3 request.
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		IMEI = telephonyManager.getDeviceId();

		// Loads the library and the saved devices only once per process, via the shared
		// Intents.isInitLib flag, so getCertainPushDevice can find devices even when this service
		// is the first component started.
		if (!Intents.isInitLib) {
			AppUtil.init(this);
			AppUtil.loadAllDevicesFromDB(this);
			Intents.isInitLib = true;
		}

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			Bundle bundle = intent.getExtras();
			// Each early return below releases the wakeful intent itself before leaving; every
			// other path reaches the call at the end.
			if (intent.getAction().equals(
					"com.dallatia.intent.action.ENABLE_DEVICE_PUSH")) {
				String pushid = bundle.getString("pushid");
				if (pushid == null || pushid.equals("")) {
					NotificationBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}

				EyeHomeDevice device = DevicesManager.getInstance()
						.getCertainPushDevice(pushid);
				if (device == null) {
					NotificationBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				if (device.getP2pType() == 2) {
					enableLTPush(bundle);
				} else if (device.getP2pType() == 3) {
					enableTKPush(bundle);
				}
			} else if (intent.getAction().equals(
					"com.dallatia.intent.action.DISABLE_DEVICE_PUSH")) {

				String pushid = bundle.getString("pushid");
				if (pushid == null || pushid.equals("")) {
					NotificationBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}

				EyeHomeDevice device = DevicesManager.getInstance()
						.getCertainPushDevice(pushid);
				if (device == null) {
					// no longer saved (deleted, or its alarms still come through GCM): it is
					// unbound by its push id's type
					int type = AppUtil.checkDDNSIDType(pushid);
					if (type == 2) {
						disableLTPush(bundle);
					} else if (type == 3) {
						disableTKPush(bundle);
					}
					NotificationBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				if (device.getP2pType() == 2) {
					disableLTPush(bundle);
				} else if (device.getP2pType() == 3) {
					disableTKPush(bundle);
				}
			} else if (intent.getAction().equals(
					"com.dallatia.intent.action.REGISTER_GCM")) {
				registerPushDevices();
			}
		}
		NotificationBroadcastReceiver.completeWakefulIntent(intent);
	}
}
