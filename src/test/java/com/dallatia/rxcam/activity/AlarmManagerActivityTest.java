/*
 * Checks the alarm screen, which lists devices that have a push id, against a stub push server
 * whose address is put in the "rxcam.push.server" system property before each test. Each test
 * starts from a fresh process, saves devices with the shared save helper, marks some of them
 * online, then opens the screen. open waits until the list has laid out one row per adapter item,
 * so view can read rows by position. flip clicks a row's push switch and then runs the started
 * services, so the following checks of the usedpush column or of the device object see their
 * effect.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.service.NotificationServiceTest.answer;
import static com.dallatia.rxcam.service.NotificationServiceTest.online;
import static com.dallatia.rxcam.service.NotificationServiceTest.runStartedServices;
import static com.dallatia.rxcam.service.NotificationServiceTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.Switch;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.stub.StubPushServer;
import com.dallatia.rxcam.viewidget.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerActivityTest {

	/**
	 * Set only by open; tearDown skips destruction when a test never opened the screen.
	 */
	private ActivityController<AlarmManagerActivity> screen;
	private ListView list;

	@After
	public void tearDown() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshProcess();
		// The property is set before any screen is built, so the screen's push code reads the stub
		// server's address from the start.
		System.setProperty("rxcam.push.server", StubPushServer.start());
	}

	private void open() {
		screen = Robolectric.buildActivity(AlarmManagerActivity.class).setup();
		list = screen.get().findViewById(R.id.alarmlistview);
		// Rows can be laid out after setup returns; until the child count equals the adapter
		// count, getChildAt in view could return null.
		TestSupport.waitUntil(() -> list.getChildCount() == list.getAdapter().getCount());
	}

	private View view(int position, int id) {
		return list.getChildAt(position).findViewById(id);
	}

	private Switch flip(int position) {
		Switch pushSwitch = (Switch) view(position, R.id.alarm_push_switch);
		pushSwitch.performClick();
		// Services are run right after the click, so assertions that follow flip see whatever
		// those services did.
		runStartedServices();
		return pushSwitch;
	}

	/**
	 * Reads usedpush from the first row with that name; the result of moveToFirst is not checked,
	 * so a name with no row makes getInt throw.
	 */
	private static int usedPush(String name) {
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB()
				.rawQuery("select usedpush from dvr_usr where devicename=?", new String[] { name });
		c.moveToFirst();
		int used = c.getInt(0);
		c.close();
		return used;
	}

	@Test
	public void listsDevicesWithPushIdOfTypeTwoOrThreeAndWarnsWithoutPlayServices() {
		// Only two of the five devices are listed. "CHASHOP000002" starts with CHA, which
		// checkDDNSIDType maps to 4; "sn" maps to 0 and the empty id to -1. That leaves Home
		// ("ai", type 2) and Office ("CH", type 3). Office is never marked online, so it shows the
		// off mark and a disabled switch.
		save(new Object[] { "Home", "127.0.0.1", "admin", "aiHOME000001", 0 },
				new Object[] { "Plain", "127.0.0.2", "123456", "", 0 },
				new Object[] { "Vvsee", "127.0.0.2", "123456", "CHASHOP000002", 0 },
				new Object[] { "Ddns", "127.0.0.2", "123456", "snSHOP000002", 0 },
				new Object[] { "Office", "127.0.0.9", "", "CHOFFICE0003", 0 });
		online("Home");
		open();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_play_services),
				ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Home", ((TextView) view(0, R.id.alarm_device_name_text)).getText());
		assertEquals("Push ID: aiHOME000001", ((TextView) view(0, R.id.alarm_deviceip)).getText().toString());
		assertEquals(R.drawable.device_state_on,
				shadowOf(view(0, R.id.device_status_img).getBackground()).getCreatedFromResId());
		assertTrue(view(0, R.id.alarm_push_switch).isEnabled());
		assertEquals("Office", ((TextView) view(1, R.id.alarm_device_name_text)).getText());
		assertEquals(R.drawable.device_state_off,
				shadowOf(view(1, R.id.device_status_img).getBackground()).getCreatedFromResId());
		assertFalse(view(1, R.id.alarm_push_switch).isEnabled());
	}

	@Test
	public void switchBindsAndUnbindsTypeTwoThroughPushSdk() {
		save(new Object[] { "Home", "127.0.0.1", "admin", "aiHOME000001", 0 });
		online("Home");
		open();
		assertTrue(flip(0).isChecked());
		// For a type-two id, the database flag is set at the click, while the device object
		// reports isUsedPush only after the bind-successful answer.
		assertEquals(1, usedPush("Home"));
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "aiHOME000001");
		assertTrue(TestSupport.find("Home").isUsedPush());

		flip(0);
		assertEquals(0, usedPush("Home"));
		answer(Intents.ACTION_PUSH_DEVICE_UNBIND_SUCCESSFUL, "aiHOME000001");
		assertFalse(TestSupport.find("Home").isUsedPush());
	}

	@Test
	public void switchBindsAndUnbindsTypeThreeThroughPushServer() {
		save(new Object[] { "Office", "127.0.0.3", "", "CHOFFICE0003", 0 });
		online("Office");
		open();
		flip(0);
		// For a type-three id, usedpush is checked only after the answer arrives, unlike the
		// type-two case above.
		answer(Intents.ACTION_PUSH_DEVICE_BIND_SUCCESSFUL, "CHOFFICE0003");
		assertEquals(1, usedPush("Office"));
		flip(0);
		answer(Intents.ACTION_PUSH_DEVICE_UNBIND_SUCCESSFUL, "CHOFFICE0003");
		assertEquals(0, usedPush("Office"));
	}

	@Test
	public void failedBindTurnsPushOffAndFailedUnbindKeepsItOn() {
		// Home's last value is 1, so its switch starts checked and flipping the second row asks
		// for an unbind; Stranger starts at 0, so flipping the first row asks for a bind.
		save(new Object[] { "Stranger", "127.0.0.2", "123456", "aiNOBODY0000", 0 },
				new Object[] { "Home", "127.0.0.1", "admin", "CHHOME000001", 1 });
		online("Stranger");
		online("Home");
		open();
		Switch stranger = flip(0);
		answer(Intents.ACTION_PUSH_DEVICE_BIND_FAIL, "aiNOBODY0000");
		assertEquals(0, usedPush("Stranger"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.registe_fail),
				ShadowToast.getTextOfLatestToast());
		// The switch may turn back after the toast is shown, so the test waits for it rather than
		// asserting at once.
		TestSupport.waitUntil(() -> !stranger.isChecked());

		// no test maps CHHOME000001 on the push server, so it cannot unmap it
		Switch home = flip(1);
		answer(Intents.ACTION_PUSH_DEVICE_UNBIND_FAIL, "CHHOME000001");
		assertEquals(1, usedPush("Home"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unregiste_fail),
				ShadowToast.getTextOfLatestToast());
		TestSupport.waitUntil(home::isChecked);
	}
}
