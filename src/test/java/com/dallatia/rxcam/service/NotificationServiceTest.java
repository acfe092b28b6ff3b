/*
 * Robolectric tests of push registration and alarm delivery. setUp clears LiveActivity.isOnLive
 * and points the rxcam.push.server property at a freshly started StubPushServer. save() writes
 * devices into dvr_usr and reloads DevicesManager from the table. runStartedServices plays back
 * the services the app asked to start, and answer() polls the recorded broadcasts for a push
 * server reply. gcm() injects an alarm as a c2dm RECEIVE broadcast. The tests check posted
 * notifications, the latest AlertDialog and started activities through Robolectric shadows.
 */
package com.dallatia.rxcam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.activity.DeviceManagerActivity;
import com.dallatia.rxcam.activity.LiveActivity;
import com.dallatia.rxcam.activity.MainActivity;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.stub.StubPushServer;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;
import com.push.sdk.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Push registration (PushRegisterIntentService) and alarms (NotificationService, the dialog). */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/**
	 * Kept so tearDown can take the main activity through pause, stop and destroy when a test
	 * opened it.
	 */
	private ActivityController<MainActivity> front;

	@After
	public void tearDown() {
		if (front != null) {
			front.pause().stop().destroy();
		}
	}

	/** The app in front: its main menu. */
	private ActivityController<MainActivity> front() {
		// Stores the controller in the field and returns it.
		return front = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshProcess();
		LiveActivity.isOnLive = false;
		// The property gets whatever value StubPushServer.start() returns.
		System.setProperty("rxcam.push.server", StubPushServer.start());
	}

	/** Saves devices (name, address, password, push id, usedpush) and logs in the saved ones. */
	public static void save(Object[]... rows) {
		Application app = RuntimeEnvironment.getApplication();
		AppUtil.initDBPath(app);
		for (Object[] row : rows) {
			DBhelper.getInstance(app).getSqlDB().execSQL(
					"insert into dvr_usr values(null,?,?,9000,'admin',?,4,'','0',?,?)", row);
		}
		// The in-memory list is cleared before it is reloaded, so devices from earlier saves are
		// not added twice.
		DevicesManager.getInstance().deleteAllDevices();
		AppUtil.loadAllDevicesFromDB(app);
	}

	public static void online(String name) {
		// TestSupport.find(name) is evaluated once, when the method reference is made. The device
		// must already exist, and the same object is then polled.
		TestSupport.waitUntil(TestSupport.find(name)::isLogined);
	}

	/**
	 * Static, so one NotificationService keeps running between playbacks; it is rebuilt when the
	 * test has a new Application.
	 */
	private static ServiceController<NotificationService> notificationService;

	/** Runs the started services as the system would; NotificationService keeps running. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Polls the queue again after each service runs, so services started while one is handled
		// are also played back.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(PushRegisterIntentService.class.getName())) {
				// onHandleIntent is called directly on a created service, so the work runs on the
				// test thread.
				Robolectric.buildService(PushRegisterIntentService.class, i).create().get().onHandleIntent(i);
				continue;
			}
			if (notificationService == null || notificationService.get().getApplication() != app) {
				notificationService = Robolectric.buildService(NotificationService.class).create();
			}
			// Each intent is delivered with flags 0 and start id 1.
			notificationService.withIntent(i).startCommand(0, 1);
		}
	}

	/** Waits for the push answer (action) for pushid, then a few idle rounds for its delivery. */
	public static void answer(String action, String pushid) {
		// A one-element array is a counter the lambda can change. Because of &&, it counts only
		// polls that already see the broadcast, and the fifth such poll ends the wait.
		int[] rounds = { 0 };
		TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().anyMatch(i -> action.equals(i.getAction()) && pushid.equals(i.getStringExtra("pushid")))
				&& rounds[0]++ > 3);
	}

	private static void start(String action) {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(action).setClass(app, PushRegisterIntentService.class));
		runStartedServices();
	}

	private static void gcm(String uid, int channel, int event, long seconds) {
		Bundle data = new Bundle();
		data.putString("uid", uid);
		// Channel goes in the high bits and event in the low 8. For example, channel 5 event 1
		// gives 1281.
		data.putString("event_type", String.valueOf(channel << 8 | event));
		data.putString("event_time", String.valueOf(seconds));
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
		// The always-true wait is used only for what waitUntil does before checking its condition.
		// Then any service the broadcast started is played back.
		TestSupport.waitUntil(() -> true);
		runStartedServices();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into "null".
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void aFreshStartRegistersEveryDeviceThatUsesPush() {
		save(new Object[] { "Home", "127.0.0.1", "admin", "aiHOME000001", 1 },
				new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 1 },
				new Object[] { "Shop", "127.0.0.2", "123456", "aiSHOP000002", 0 });
		// The in-memory list and the library flag are cleared, so MainActivity's setup has to load
		// the devices and register them. Shop has usedpush 0, so it is never bound, and raising an
		// alarm for it fails.
		DevicesManager.getInstance().deleteAllDevices();
		Intents.isInitLib = false;
		front();
		runStartedServices();
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "aiHOME000001");
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "CHOFFICE0003");
		assertTrue(PushService.raiseAlarm("aiHOME000001", 0, "Motion detection", 0));
		assertFalse(PushService.raiseAlarm("aiSHOP000002", 0, "Motion detection", 0));
	}

	@Test
	public void typeTwoAlarmNotifiesShowsDialogAndConfirmOpensLive() {
		MainActivity front = front().get();
		save(new Object[] { "Home", "127.0.0.1", "admin", "aiHOME000001", 1 });
		online("Home");
		start(Intents.ACTION_REGISTER_GCM_ONBOOT);
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "aiHOME000001");
		long when = 1749024000000L;
		// Channel index 2 is expected to be shown as "Channel:3". The time is in milliseconds and
		// formatted HH:mm dd/MM in the default locale.
		assertTrue(PushService.raiseAlarm("aiHOME000001", 2, "Video loss", when));
		// The stub server's delivery starts a service asynchronously, so the test waits until one
		// is queued before playing it back.
		TestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runStartedServices();

		String msg = "Device:Home Channel:3 "
				+ new SimpleDateFormat("HH:mm dd/MM", Locale.getDefault()).format(new Date(when));
		Notification n = notifications().get(0);
		assertEquals("Video loss", text(n, Notification.EXTRA_TITLE));
		assertEquals(msg, text(n, Notification.EXTRA_TEXT));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video loss", shadowOf(dialog).getTitle().toString());
		assertEquals(msg, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> true);
		Intent live = shadowOf(front).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertTrue(live.getBooleanExtra("push", false));
		assertEquals("Home", live.getStringExtra("devicename"));
		// Confirming the dialog opens live view on the alarm's zero-based channel.
		assertEquals(2, live.getIntExtra("channel", -1));
		assertEquals(2130837521, live.getIntExtra("alarmindex", -1));
	}

	@Test
	public void typeThreeGcmAlarmNotifiesAndShowsDialog() {
		front();
		save(new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 1 });
		online("Office");
		// Channel 5 with event 1 is expected to give an "I/O alarm" titled "Channel:6".
		gcm("CHOFFICE0003", 5, 1, 1749024000L);
		Notification n = notifications().get(0);
		assertEquals("I/O alarm", text(n, Notification.EXTRA_TITLE));
		assertTrue(text(n, Notification.EXTRA_TEXT).startsWith("Device:Office Channel:6 "));
		assertEquals("I/O alarm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// each notification opens its own alarm's channel
		gcm("CHOFFICE0003", 9, 1, 1749024000L);
		// The second alarm, on channel 9, must add a notification rather than replace the first.
		// Each pending intent must carry the channel its own text shows, minus one.
		assertEquals(2, notifications().size());
		for (Notification each : notifications()) {
			int channel = shadowOf(each.contentIntent).getSavedIntent().getIntExtra("channel", -1);
			assertTrue(text(each, Notification.EXTRA_TEXT).startsWith("Device:Office Channel:" + (channel + 1) + " "));
		}
	}

	@Test
	public void alarmOfDeviceNoLongerSavedDisablesItsPush() {
		save(new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 1 });
		start(Intents.ACTION_REGISTER_GCM_ONBOOT);
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "CHOFFICE0003");
		// After the device is logged out, an alarm is expected to post nothing and to trigger an
		// unbind reply instead.
		DevicesManager.getInstance().deviceLogout(TestSupport.find("Office"), 0);
		gcm("CHOFFICE0003", 0, 0, 1749024000L);
		answer(Intents.ACTION_PUSH_DEVICE_UNBIND_SUCCESSFUL, "CHOFFICE0003");
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void deletingADeviceWithPushOnUnbindsIt() {
		save(new Object[] { "Home", "127.0.0.1", "admin", "aiHOME000001", 1 });
		start(Intents.ACTION_REGISTER_GCM_ONBOOT);
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "aiHOME000001");
		ActivityController<DeviceManagerActivity> list = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
		ListView rows = list.get().findViewById(R.id.devicelistview);
		// Long-pressing the first row and confirming deletes Home. The unbind service it starts is
		// played back once the device is gone.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> TestSupport.find("Home") == null);
		runStartedServices();
		answer(Intents.ACTION_PUSH_DEVICE_UNBIND_SUCCESSFUL, "aiHOME000001");
		assertFalse(PushService.raiseAlarm("aiHOME000001", 0, "Motion detection", 0));
		list.pause().stop().destroy();
	}

	@Test
	public void eventTypeSplitsIntoChannelAndEventAndUnknownEventsAreAlarms() {
		NotificationService service = new NotificationService();
		// 5 << 8 | 2 is 1282, which splits back into channel 5 and event 2; -1 gives -1 for both.
		assertEquals(5, service.getChannelIndexFromEventType(5 << 8 | 2));
		assertEquals(2, service.getEventFromEventType(5 << 8 | 2));
		assertEquals(-1, service.getChannelIndexFromEventType(-1));
		assertEquals(-1, service.getEventFromEventType(-1));

		save(new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 1 });
		online("Office");
		// Event 9 has no known name and is expected to be titled plain "Alarm".
		gcm("CHOFFICE0003", 0, 9, 0);
		assertEquals("Alarm", text(notifications().get(0), Notification.EXTRA_TITLE));
	}

	@Test
	public void dialogOnlyWhileAppInFrontAndLiveNotShowing() {
		save(new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 1 });
		online("Office");
		LiveActivity.isOnLive = true;
		// The first alarm arrives while live view is shown. The second arrives while another app's
		// activity tops the task list. Both are notified, but neither may broadcast the
		// show-dialog action.
		gcm("CHOFFICE0003", 0, 0, 0);
		LiveActivity.isOnLive = false;
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		gcm("CHOFFICE0003", 1, 0, 0);
		assertEquals(2, notifications().size());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intents.ACTION_SHOW_ALARM_DIALOG.equals(i.getAction())));
	}
}
