/*
 * Tests the device add and edit form against stub DVRs and a stub DDNS server whose address goes
 * into "rxcam.ddns.server". Every activity built through start is kept in screens and destroyed in
 * tearDown. fill chooses IP mode, or id mode through the login-mode spinner's second entry. save
 * clicks the header's next button. awaitLive polls until the form starts LiveActivity, then checks
 * the name and count extras, that the form is finishing and that the device is logged in. Database
 * effects are checked with count queries on dvr_usr and channelinfo.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.activity.DeviceManagerActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.stub.StubDdnsServer;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddActivityTest {

	private DeviceAddActivity form;
	private Intent started;
	/**
	 * Holds each controller made by start, in creation order. open pauses and stops the newest
	 * one, and tearDown destroys all of them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.freshProcess();
		System.setProperty("rxcam.ddns.server", StubDdnsServer.start());
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.destroy();
		}
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** Opens the form; from the list, the list goes to the background as on a device. */
	private void open(Intent intent) {
		// A null intent means the form is opened directly; only a form reached from another screen
		// sends that screen to the background.
		if (intent != null && !screens.isEmpty()) {
			screens.get(screens.size() - 1).pause().stop();
		}
		form = start(DeviceAddActivity.class, intent);
	}

	private EditText field(int id) {
		return form.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	private String status() {
		return text(R.id.dev_connect_status_text);
	}

	/** Fills the form: by IP, or (id given) by id in the spinner's second entry. */
	private void fill(String name, String id, String ip, String port, String user, String pwd) {
		if (id != null) {
			((Spinner) form.findViewById(R.id.dev_login_mode_spinner)).setSelection(1);
			// Idling after the selection lets the form react to id mode before the id is typed. A
			// null port leaves whatever port the form already shows.
			shadowOf(Looper.getMainLooper()).idle();
			field(R.id.dev_ddns_id_text).setText(id);
		} else {
			field(R.id.dev_ip_text).setText(ip);
		}
		field(R.id.dev_name_text).setText(name);
		if (port != null) {
			field(R.id.dev_port_text).setText(port);
		}
		field(R.id.dev_username_text).setText(user);
		field(R.id.dev_passwd_text).setText(pwd);
	}

	private void save() {
		((HeadLayout) form.findViewById(R.id.deviceadd_head)).next_layout.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the form opens the live screen and checks its extras. */
	private void awaitLive(String name, int count) {
		// getNextStartedActivity consumes the intent, so the lambda stores it in started the
		// moment one is seen.
		TestSupport.waitUntil(() -> (started = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(name, started.getStringExtra("name"));
		assertEquals(count, started.getIntExtra("count", 0));
		assertTrue(form.isFinishing());
		assertTrue(TestSupport.find(name).isLogined());
	}

	@Test
	public void addByIpLogsInAndOpensTheLiveScreen() {
		DeviceManagerActivity list = start(DeviceManagerActivity.class, null);
		((HeadLayout) list.findViewById(R.id.devicemanager_head)).next_layout.performClick();
		open(shadowOf(list).getNextStartedActivity());
		assertEquals("DVR1", text(R.id.dev_name_text));
		assertEquals("", text(R.id.dev_ip_text));
		fill("Home", null, "127.0.0.1", "9000", "admin", "admin");
		save();
		// The row is written with useddnsid=0 as soon as save is clicked, while the status still
		// reads connect_start. The live screen, count 4 and the on mark follow only after login.
		assertEquals(form.getString(R.string.connect_start), status());
		assertEquals(1, count("select count(*) from dvr_usr where devicename='Home' and deviceip='127.0.0.1'"
				+ " and deviceport=9000 and usrname='admin' and usrpwd='admin' and useddnsid=0"));

		awaitLive("Home", 4);
		assertEquals(form.getString(R.string.connect_success), status());
		assertEquals("4", text(R.id.dev_chnum_text));
		assertTrue(list.isFinishing());

		list = start(DeviceManagerActivity.class, null);
		View row = ((ListView) list.findViewById(R.id.devicelistview)).getChildAt(0);
		assertEquals(R.drawable.device_state_on,
				shadowOf(row.findViewById(R.id.device_status_img).getBackground()).getCreatedFromResId());
	}

	@Test
	public void addByIdLogsInByThePrefixsWay() {
		// The port row is shown only for ids starting with CH (including CHA), never for ai or sn.
		// The IP row is always hidden in id mode. For example, "aiOFFICE0003" with an empty
		// password gets no port row and a live count of 16.
		Object[][] cases = { // id, password, port row shown, channels
				{ "aiOFFICE0003", "", false, 16 }, { "CHHOME000001", "admin", true, 4 },
				{ "CHASHOP000002", "123456", true, 8 }, { "snSHOP000002", "123456", false, 8 } };
		for (Object[] c : cases) {
			String id = (String) c[0];
			open(null);
			// The id also serves as the device name. The port is null, so the form's own port,
			// 9000, is kept.
			fill(id, id, null, null, "admin", (String) c[1]);
			assertEquals(c[2], form.findViewById(R.id.dev_port_text_row).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, form.findViewById(R.id.dev_ip_text_row).getVisibility());
			if ((Boolean) c[2]) {
				assertEquals("9000", text(R.id.dev_port_text));
			}
			save();
			assertEquals(1, count("select count(*) from dvr_usr where ddnsid='" + id + "' and useddnsid=1"));
			awaitLive(id, (Integer) c[3]);
		}
	}

	@Test
	public void aWrongPasswordOrAnAddressWithoutDvrFails() {
		open(null);
		fill("Home", null, "127.0.0.1", "9000", "admin", "nope");
		save();
		// A wrong password leaves the device saved but not logged in, with its login thread
		// stopped. An address with no DVR ends in connect_fail and starts no live screen.
		TestSupport.waitUntil(() -> status().equals(form.getString(R.string.connect_password_err)));
		EyeHomeDevice home = TestSupport.find("Home");
		assertFalse(home.isLogined());
		assertTrue(home.isLoginThreadStop());

		open(null);
		fill("Nowhere", null, "127.0.0.9", "9000", "admin", "admin");
		save();
		TestSupport.waitUntil(() -> status().equals(form.getString(R.string.connect_fail)));
		assertFalse(TestSupport.find("Nowhere").isLogined());
		assertNull(shadowOf(form).getNextStartedActivity());

		open(null); // the DDNS server knows no such id: it keeps asking, and the status says so
		fill("Unknown", "snNOWHERE001", null, null, "admin", "admin");
		save();
		TestSupport.waitUntil(() -> status().equals(form.getString(R.string.connect_fail)));
		assertFalse(TestSupport.find("Unknown").isLogined());
	}

	@Test
	public void formMistakesShowAToastAndSaveNothing() {
		// Home is saved first, so the last case runs into duplicate_name, and the count staying at
		// 1 shows that no case added a row. Both port 1024 and port 65536 are refused, and the
		// name "error" is refused like an empty name.
		TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		String[][] cases = { // name, id, ip, port, user, toast
				{ "", null, "127.0.0.2", "9000", "admin", "device_name_incorrect" },
				{ "error", null, "127.0.0.2", "9000", "admin", "device_name_incorrect" },
				{ "Shop", null, "", "9000", "admin", "device_ip_incorrect" },
				{ "Shop", null, "127.0.0.2", "1024", "admin", "device_port_incorrect" },
				{ "Shop", null, "127.0.0.2", "65536", "admin", "device_port_incorrect" },
				{ "Shop", null, "127.0.0.2", "9000", "", "device_username_incorrect" },
				{ "Shop", "CH-SHOP", null, "9000", "admin", "push_id_error_msg" },
				{ "Home", null, "127.0.0.2", "9000", "admin", "duplicate_name" } };
		for (String[] c : cases) {
			open(null);
			fill(c[0], c[1], c[2], c[3], c[4], "123456");
			save();
			// The toast is resolved from its resource name at runtime, and the name is passed as
			// the assertion message to show which case failed.
			int toast = form.getResources().getIdentifier(c[5], "string", form.getPackageName());
			assertEquals(c[5], form.getString(toast), ShadowToast.getTextOfLatestToast());
			assertEquals(c[5], 1, count("select count(*) from dvr_usr"));
		}
	}

	@Test
	public void editShowsTheStoredDeviceAndSaveRewritesItAndLogsInAgain() {
		EyeHomeDevice home = TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		DeviceManagerActivity list = start(DeviceManagerActivity.class, null);
		((ListView) list.findViewById(R.id.devicelistview)).performItemClick(null, 0, 0);
		screens.remove(0).pause().stop().destroy(); // the list in the background may go
		open(shadowOf(list).getNextStartedActivity());
		assertEquals("Home 127.0.0.1 9000 admin admin 4", String.join(" ", text(R.id.dev_name_text),
				text(R.id.dev_ip_text), text(R.id.dev_port_text), text(R.id.dev_username_text),
				text(R.id.dev_passwd_text), text(R.id.dev_chnum_text)));
		// The form is filled from the stored row. Because the device is already logged in, the
		// status reads connect_success before anything is saved.
		assertEquals(form.getString(R.string.connect_success), status());

		field(R.id.dev_name_text).setText("Garage");
		save();
		// The rename rewrites the same row id, and the four channelinfo rows move from "Home" to
		// "Garage". The same EyeHomeDevice object is found afterwards under its new name.
		assertEquals(1, count("select count(*) from dvr_usr where id=" + home.getDevDBid()
				+ " and devicename='Garage' and chnum=4"));
		assertEquals(4, count("select count(*) from channelinfo where devicename='Garage'"));
		assertEquals(0, count("select count(*) from channelinfo where devicename='Home'"));
		assertEquals(form.getString(R.string.connect_start), status());
		awaitLive("Garage", 4);
		assertEquals(home, TestSupport.find("Garage"));
	}

	@Test
	public void pointingASavedDeviceAtAnotherDvrSavesThatDvrsChannelCount() {
		EyeHomeDevice home = TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		DeviceManagerActivity list = start(DeviceManagerActivity.class, null);
		((ListView) list.findViewById(R.id.devicelistview)).performItemClick(null, 0, 0);
		open(shadowOf(list).getNextStartedActivity());
		// The address and password now point at the second stub DVR, so the live screen and the
		// stored chnum both take its 8 channels instead of 4.
		field(R.id.dev_ip_text).setText("127.0.0.2");
		field(R.id.dev_passwd_text).setText("123456");
		save();

		awaitLive("Home", 8);
		assertEquals(1, count("select count(*) from dvr_usr where id=" + home.getDevDBid() + " and chnum=8"));
	}

	@Test
	public void idTypeFollowsThePrefix() {
		// ai gives 2, sn gives 0, CHA gives 4, and other CH ids (even a bare "CH") give 3, as does
		// "XY". The empty id gives -1.
		String[] ids = { "aiX", "snX", "CHX", "CHAX", "CH", "XY", "" };
		int[] types = { 2, 0, 3, 4, 3, 3, -1 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], types[i], AppUtil.checkDDNSIDType(ids[i]));
		}
	}

	@Test
	public void devicesManagerLogsOutOnCredentialErrorsOnly() {
		TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		EyeHomeDevice shop = TestSupport.saveAndLogin("Shop", "127.0.0.2", 9000, "admin", "123456", 8);
		EyeHomeDevice home = TestSupport.find("Home");
		// The second saveAndLogin clears and reloads all devices, so Home is a new object here and
		// must be waited on again.
		TestSupport.waitUntil(home::isLogined);
		StubDvr.post(0, home.getDvrId(), 0, PlayInfo.NetMsgLoginPasswordError.getValue(), 0);
		StubDvr.post(0, shop.getDvrId(), 0, PlayInfo.NetMsgConnectFail.getValue(), 0);
		// Idling once runs whatever handling the two posts queued before the checks. Home's
		// password error drops its session and sets status -1, while Shop's connect failure keeps
		// its session and both stay in the manager.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(StubDvr.session(home.getDvrId()));
		assertNotNull(StubDvr.session(shop.getDvrId()));
		assertFalse(home.isLogined() || shop.isLogined());
		assertEquals(-1, home.getConnectStatus());
		assertEquals(PlayInfo.NetMsgConnectFail.getValue(), shop.getConnectStatus());
		assertEquals(2, DevicesManager.getInstance().getAllDevices().length);
	}
}
