package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.util.AppUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	/**
	 * Only the device-selection test sets this; it stays null in the others, which the null check
	 * in tearDown allows for.
	 */
	private ActivityController<ConfSelDeviceActivity> selection;

	@After
	public void tearDown() {
		// Its onDestroy stops the 2 s refresh timer, which would outlive the test.
		if (selection != null) {
			selection.pause().stop().destroy();
		}
		System.clearProperty(StubDvr.TABLE_PROPERTY);
		// Reloading after clearing the property makes StubDvr read its default table again,
		// undoing any swap made by a test.
		StubDvr.reload();
	}

	private void saveHomeAndLostDevice() {
		Context context = RuntimeEnvironment.getApplication();
		AppUtil.initDBPath(context);
		// "lost" is inserted before saveAndLogin, so its loadAllDevicesFromDB call picks up both
		// rows and "lost" gets the lower id, which puts it first in the device list.
		DBhelper.getInstance(context).getSqlDB().execSQL(
				"insert into dvr_usr values(null,?,?,?,?,?,?,'','0','','0')",
				new Object[] { "lost", "127.0.0.9", 9000, "admin", "admin", 4 });
		TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
	}

	/** Opens the entry at position of ConfigurationActivity for the device, as a user taps it. */
	private Activity openEntry(String device, int position) throws Exception {
		ConfigurationActivity menu = Robolectric.buildActivity(ConfigurationActivity.class,
				new Intent().putExtra("devicename", device)).setup().get();
		((ListView) menu.findViewById(R.id.mainmenulistview)).performItemClick(null, position, position);
		// The started intent must name the same device, or the next screen would load another
		// device's settings.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(device, next.getStringExtra("devicename"));
		// The screen class is taken from the started intent's component. Positions 0 to 6 open
		// Device information, Live settings, Sub stream, Main stream, Schedule, Network and Users,
		// in that order.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		// Idling runs whatever the new screen posted to the main looper during setup before the
		// caller reads its views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int selected(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
	}

	private static Object item(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItem();
	}

	/**
	 * Idling lets the screen's reaction to the new selection run, so the next channel's values are
	 * in the views when the test reads them.
	 */
	private static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void selectDeviceShowsOnlineMarksAndOpensTheSevenEntriesOfALoggedInDevice() {
		saveHomeAndLostDevice();
		selection = Robolectric.buildActivity(ConfSelDeviceActivity.class).setup();
		ConfSelDeviceActivity sel = selection.get();
		ListView list = sel.findViewById(R.id.devicelistview);
		// Saved in this order: "lost" (no DVR answers there), then "home".
		int[] marks = { R.drawable.device_state_off, R.drawable.device_state_on };
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(i == 0 ? "lost" : "home", text(row, R.id.multiselect_listview_name_text));
			ImageView mark = row.findViewById(R.id.device_status_img);
			assertEquals(marks[i], shadowOf(mark.getBackground()).getCreatedFromResId());
		}
		list.performItemClick(null, 0, 0);
		// Tapping the "lost" row starts nothing, since that device never logged in.
		assertNull(shadowOf(sel).getNextStartedActivity());

		// The logged-in "home" row opens ConfigurationActivity with seven menu entries.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(sel).getNextStartedActivity();
		assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
		ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
		ListView menu = conf.findViewById(R.id.mainmenulistview);
		String[] expected = { "Device information", "Live settings", "Sub stream", "Main stream",
				"Schedule", "Network", "Users" };
		assertEquals(expected.length, menu.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(menu.getAdapter().getView(i, null, menu), R.id.text));
		}
	}

	@Test
	public void infoShowsTheDevicesVersionsTypeNameAndMac() throws Exception {
		saveHomeAndLostDevice();
		Activity info = openEntry("home", 0);
		assertEquals("HW 1.2", text(info, R.id.info_hardware_text));
		assertEquals("SW 3.4.5", text(info, R.id.info_software_text));
		assertEquals("2.0.1", text(info, R.id.info_client_text));
		assertEquals("DVR-04", text(info, R.id.info_type_text));
		assertEquals("Home DVR", text(info, R.id.info_name_text));
		assertEquals("00:1A:2B:3C:4D:01", text(info, R.id.info_mac_text));
	}

	/** The screen goes to the background and comes back, as when the phone is locked and unlocked. */
	private static void leaveAndReturn(Activity a) {
		// The lifecycle calls go through the instrumentation one by one, so views keep their state
		// and only the screen's own pause and resume code runs.
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveAndStreamScreensShowEachChannelsValues() throws Exception {
		// Channel index 2 shows "Home DVR 3" and position 2. After leaveAndReturn it still shows
		// channel 3, not the first channel again. The sub and main stream screens are checked the
		// same way with their audio spinners.
		saveHomeAndLostDevice();
		Activity live = openEntry("home", 1);
		assertEquals("Home DVR 1", text(live, R.id.live_name_edittext));
		assertEquals(0, selected(live, R.id.live_position_spinner));
		assertEquals(0, selected(live, R.id.live_covert_spinner));
		select(live, R.id.live_channel_spinner, 2);
		assertEquals("Home DVR 3", text(live, R.id.live_name_edittext));
		assertEquals(2, selected(live, R.id.live_position_spinner));
		leaveAndReturn(live);
		assertEquals("Home DVR 3", text(live, R.id.live_name_edittext));

		Activity sub = openEntry("home", 2);
		assertEquals(1, selected(sub, R.id.substream_audio_spinner));
		assertEquals(1, selected(sub, R.id.substream_video_spinner));
		// The fps and bitrate items are joined into one string, so both selections are compared in
		// a single assertion.
		assertEquals("10 fps, 128 Kbps", item(sub, R.id.substream_fps_spinner) + " fps, "
				+ item(sub, R.id.substream_bitrate_spinner));
		select(sub, R.id.substream_channel_spinner, 1);
		assertEquals(0, selected(sub, R.id.substream_audio_spinner));
		leaveAndReturn(sub);
		assertEquals(0, selected(sub, R.id.substream_audio_spinner));

		Activity main = openEntry("home", 3);
		assertEquals(7, selected(main, R.id.mainstream_bitrate_spinner));
		assertEquals("25", item(main, R.id.mainstream_fps_spinner));
		assertEquals(1, selected(main, R.id.mainstream_audio_spinner));
		select(main, R.id.mainstream_channel_spinner, 3);
		assertEquals(0, selected(main, R.id.mainstream_audio_spinner));
		leaveAndReturn(main);
		assertEquals(0, selected(main, R.id.mainstream_audio_spinner));
	}

	@Test
	public void aDeviceNotLoggedInSaysConnectFailed() throws Exception {
		saveHomeAndLostDevice();
		// Positions 0 to 3, 5 and 6 are tried; position 4, the schedule entry, is not among them.
		for (int entry : new int[] { 0, 1, 2, 3, 5, 6 }) {
			openEntry("lost", entry);
			assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void anotherChannelAfterAFailedReadKeepsTheScreenUp() throws Exception {
		// The home DVR without its stream and OSD settings, so it fails to send them.
		List<String> lines = Files.readAllLines(StubDvr.tableFile().toPath());
		lines.removeIf(l -> l.startsWith("dvr.home.streams") || l.startsWith("dvr.home.osd"));
		// The stripped table is written to a temp file, and the property points at it and StubDvr
		// reloads before login, so the home session reads the reduced table.
		File table = File.createTempFile("dvrs", ".properties");
		table.deleteOnExit();
		Files.write(table.toPath(), lines);
		System.setProperty(StubDvr.TABLE_PROPERTY, table.getPath());
		StubDvr.reload();
		saveHomeAndLostDevice();
		int[] entries = { 1, 2, 3 };
		int[] spinners = { R.id.live_channel_spinner, R.id.substream_channel_spinner,
				R.id.mainstream_channel_spinner };
		String[] fails = { "Could not read the live settings", "Could not read the sub stream settings",
				"Could not read the main stream settings" };
		// For each of the live, sub stream and main stream screens, the read failure raises its
		// own toast, and selecting channel index 1 afterwards still takes effect.
		for (int i = 0; i < entries.length; i++) {
			Activity screen = openEntry("home", entries[i]);
			assertEquals(fails[i], ShadowToast.getTextOfLatestToast());
			select(screen, spinners[i], 1);
			assertEquals(1, selected(screen, spinners[i]));
		}
	}

	@Test
	public void liveTimesAreSharedUnlessUiTypeIs3() throws Exception {
		saveHomeAndLostDevice();
		// On home, channel index 1 shows show-time 1 and record-time 0. On office, show-time is 1
		// on the first channel and drops to 0 once channel index 1 is selected.
		Activity home = openEntry("home", 1);
		select(home, R.id.live_channel_spinner, 1);
		assertEquals(1, selected(home, R.id.live_show_time_spinner));
		assertEquals(0, selected(home, R.id.live_record_time_spinner));

		TestSupport.saveAndLogin("office", "127.0.0.3", 9000, "admin", "", 16);
		Activity office = openEntry("office", 1);
		assertEquals(1, selected(office, R.id.live_show_time_spinner));
		select(office, R.id.live_channel_spinner, 1);
		assertEquals(0, selected(office, R.id.live_show_time_spinner));
		assertEquals(0, selected(office, R.id.live_record_time_spinner));
	}

	private static void save(Activity a) {
		((HeadLayout) a.findViewById(R.id.conf_network_head)).next_layout.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkShowsSavesAndShowsTheSavedValuesAgain() throws Exception {
		saveHomeAndLostDevice();
		Activity net = openEntry("home", 5);
		// These expected values come from the stub DVR table for home.
		assertEquals(1, selected(net, R.id.network_type_spinner));
		assertEquals("9000", text(net, R.id.network_clieat_port_edittext));
		assertEquals("80", text(net, R.id.network_http_port_edittext));
		assertEquals("192.168.1.20", text(net, R.id.network_ip_addr_edittext));
		assertEquals("8.8.8.8", text(net, R.id.network_dns2_edittext));
		assertEquals(1, selected(net, R.id.network_upnp_spinner));

		// The type spinner goes from 1 to 2, and the IP and HTTP port are changed. Reopening the
		// entry builds a fresh screen, so matching values there show that the save outlived the
		// first screen.
		select(net, R.id.network_type_spinner, 2);
		((EditText) net.findViewById(R.id.network_ip_addr_edittext)).setText("192.168.1.77");
		((EditText) net.findViewById(R.id.network_http_port_edittext)).setText("8081");
		save(net);
		assertEquals("Network settings saved", ShadowToast.getTextOfLatestToast());

		Activity again = openEntry("home", 5);
		assertEquals(2, selected(again, R.id.network_type_spinner));
		assertEquals("192.168.1.77", text(again, R.id.network_ip_addr_edittext));
		assertEquals("8081", text(again, R.id.network_http_port_edittext));
	}

	@Test
	public void savingTheNetworkOfADeviceNotLoggedInSaysItsSettingsCouldNotBeRead() throws Exception {
		saveHomeAndLostDevice();
		// "lost" never logged in, so a save attempt reports that its network settings could not be
		// read.
		save(openEntry("lost", 5));
		assertEquals("Could not read the network settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachEmptyNetworkFieldStopsTheSaveWithItsToast() throws Exception {
		saveHomeAndLostDevice();
		int[] fields = { R.id.network_clieat_port_edittext, R.id.network_http_port_edittext,
				R.id.network_ip_addr_edittext, R.id.network_subnet_mask_edittext,
				R.id.network_gateway_edittext, R.id.network_dns1_edittext, R.id.network_dns2_edittext };
		String[] names = { "client port", "HTTP port", "IP address", "subnet mask", "gateway",
				"primary DNS", "secondary DNS" };
		for (int i = 0; i < fields.length; i++) {
			Activity net = openEntry("home", 5);
			((EditText) net.findViewById(R.id.network_ip_addr_edittext)).setText("10.1.1.1");
			((EditText) net.findViewById(fields[i])).setText(" ");
			save(net);
			assertEquals("The " + names[i] + " cannot be empty", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("192.168.1.20", text(openEntry("home", 5), R.id.network_ip_addr_edittext));
	}

	@Test
	public void usersShowTheRightsAndScheduleSaysThereIsNoSetting() throws Exception {
		saveHomeAndLostDevice();
		// home logs in as admin with four channels and shows "Administrator" and playback "1, 2,
		// 3, 4". shop logs in as operator and shows "User" and "No playback".
		Activity user = openEntry("home", 6);
		assertEquals("admin", text(user, R.id.user_name_text));
		assertEquals("Administrator", text(user, R.id.user_admin_text));
		assertEquals("1, 2, 3, 4", text(user, R.id.user_playback_text));
		TestSupport.saveAndLogin("shop", "127.0.0.2", 9000, "operator", "op2024", 8);
		Activity operator = openEntry("shop", 6);
		assertEquals("User", text(operator, R.id.user_admin_text));
		assertEquals("No playback", text(operator, R.id.user_playback_text));

		Activity schedule = openEntry("home", 4);
		HeadLayout head = schedule.findViewById(R.id.conf_schedule_head);
		assertEquals("Schedule", ((TextView) head.findViewById(R.id.head_title)).getText().toString());
		// The page root is the content view's first child, and its second child holds the schedule
		// message.
		View page = ((ViewGroup) schedule.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("This device offers no schedule setting",
				((TextView) ((ViewGroup) page).getChildAt(1)).getText().toString());
		head.undo_layout.performClick();
		assertTrue(schedule.isFinishing());
	}
}
