/*
 * Robolectric tests of the device list screen. Each test seeds devices in one of three ways: raw
 * inserts into dvr_usr, a hand-built database of an older schema version, or
 * TestSupport.saveAndLogin. It then opens DeviceManagerActivity directly or from the main menu and
 * checks the drawn rows, the table counts and the stub DVR sessions. setUp resets process state
 * and sets the "rxcam.ddns.server" property to the stub DDNS server's address before any activity
 * is built. The `list` field holds the open controller, which tearDown closes and which the
 * helpers rows, row and box read the screen through.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.db.DBOpenHelper;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.stub.StubDdnsServer;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerActivityTest {

	/**
	 * Set by open; stays null when a test never opens the list, which is why tearDown checks it
	 * before closing.
	 */
	private ActivityController<DeviceManagerActivity> list;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshProcess();
		System.setProperty("rxcam.ddns.server", StubDdnsServer.start());
	}

	@After
	public void tearDown() {
		if (list != null) {
			// Runs the lifecycle down from resumed in order, so each test leaves no live activity
			// behind.
			list.pause().stop().destroy();
		}
	}

	/**
	 * Reads the int in the first column of the first row, so the query must return at least one
	 * row, as a bare count(*) always does.
	 */
	static int count(String sql) {
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	DeviceManagerActivity open(Intent intent) {
		// setup() drives the activity through create, start and resume; a null intent is accepted
		// and used by most tests here.
		list = Robolectric.buildActivity(DeviceManagerActivity.class, intent).setup();
		return list.get();
	}

	/** Starts the app as after a process start, then opens the device list from its menu. */
	void startAndOpenTheList() {
		Intents.isInitLib = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 4, 4);
		open(shadowOf(main).getNextStartedActivity());
	}

	ListView rows() {
		return list.get().findViewById(R.id.devicelistview);
	}

	/** "name address port on|off" of a row as the list shows it. */
	String row(int i) {
		View v = rows().getChildAt(i);
		// The status image's background is identified by the resource it was inflated from; any
		// drawable other than device_state_on reads as "off".
		int mark = shadowOf(v.findViewById(R.id.device_status_img).getBackground()).getCreatedFromResId();
		return ((TextView) v.findViewById(R.id.multiselect_listview_name_text)).getText() + " "
				+ ((TextView) v.findViewById(R.id.multiselect_listview_deviceip)).getText() + " "
				+ ((TextView) v.findViewById(R.id.multiselect_listview_deviceport)).getText() + " "
				+ (mark == R.drawable.device_state_on ? "on" : "off");
	}

	@Test
	public void savedDevicesAreLoggedInAtStartAndListedWithTheirMarks() {
		AppUtil.initDBPath(RuntimeEnvironment.getApplication());
		// Eleven values: a null id, nine bound parameters and a literal '0'.
		String sql = "insert into dvr_usr values(null,?,?,?,?,?,?,?,?,?,'0')";
		DBhelper db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
		db.getSqlDB().execSQL(sql, new Object[] { "Home", "127.0.0.1", 9000, "admin", "admin", 4, "", 0, "" });
		// Shop has an empty address, port 0 and "snSHOP000002" in the later columns, so its row
		// must show the DDNS text instead of an IP.
		db.getSqlDB().execSQL(sql, new Object[] { "Shop", "", 0, "admin", "123456", 8, "snSHOP000002", 1, "snSHOP000002" });
		// Emptying the in-memory manager means the two rows can only come from the database rows
		// just inserted.
		DevicesManager.getInstance().deleteAllDevices();
		startAndOpenTheList();

		// Shop's port field is empty, which leaves two spaces between its DDNS text and its mark.
		TestSupport.waitUntil(() -> row(0).equals("Home 127.0.0.1 9000 on")
				&& row(1).equals("Shop DDNS ID:snSHOP000002  on"));
		// the SDK reports the connection lost: the next refresh shows the device offline
		StubDvr.post(0, TestSupport.find("Home").getDvrId(), 0, PlayInfo.NetMsgConnectFail.getValue(), 0);
		// Only Home's row is expected to change.
		TestSupport.waitUntil(() -> row(0).endsWith("off"));
	}

	/** Starts the app over a database that an older version of the app left, as after an update. */
	void startOverDatabaseOfVersion(int version, String dvrUsrColumns, String row) {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The helper is destroyed and the file deleted first, so the next start opens the file
		// written below instead of the database used so far.
		DBhelper.getInstance(app).destroy();
		java.io.File file = app.getDatabasePath(DBOpenHelper.DATABASE_NAME);
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The base columns are followed by dvrUsrColumns; for version 5 that appends ",ddnsid
		// int,useddnsid int DEFAULT 0", and `row` must supply exactly one value per column after
		// the null id.
		old.execSQL("create table dvr_usr(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT,"
				+ "deviceip varchar(100),deviceport int DEFAULT 9000,usrname varchar(20),usrpwd varchar(20),"
				+ "chnum int DEFAULT 4" + dvrUsrColumns + ")");
		old.execSQL("create table channelinfo(id integer PRIMARY KEY AUTOINCREMENT,devicename TEXT,"
				+ "channelno int,channelname TEXT,reserve1 TEXT,reserve2 TEXT,reserve3 TEXT,reserve4 TEXT,"
				+ "reserve5 TEXT,reserve6 TEXT)");
		old.execSQL("insert into dvr_usr values(null," + row + ")");
		// Stores the number as the database's user_version, the value an open helper reads when
		// deciding whether to upgrade.
		old.setVersion(version);
		old.close();
		DevicesManager.getInstance().deleteAllDevices();
		startAndOpenTheList();
	}

	@Test
	public void devicesSavedByAnOlderVersionAreListedAndLoggedInAfterTheUpdate() {
		// version 3: no DDNS or push columns yet
		startOverDatabaseOfVersion(3, "", "'Home','127.0.0.1',9000,'admin','admin',4");
		TestSupport.waitUntil(() -> row(0).equals("Home 127.0.0.1 9000 on"));
		// The query itself fails unless the upgrade added ddnsid and pushid; a zero count means
		// the old row gained neither a DDNS id nor a push id.
		assertEquals(0, count("select count(*) from dvr_usr where ddnsid is not null or pushid<>''"));
		// Closed here so the second start gets a fresh controller; tearDown then closes that one.
		list.pause().stop().destroy();

		// version 5: a DDNS device, without the push id that version 6 brought
		startOverDatabaseOfVersion(5, ",ddnsid int,useddnsid int DEFAULT 0",
				"'Shop','',0,'admin','123456',8,'snSHOP000002',1");
		TestSupport.waitUntil(() -> row(0).equals("Shop DDNS ID:snSHOP000002  on"));
		// keyed as the device form keys a DDNS id, not by the port
		assertEquals(SCDevice.getInstance().getDeviceId("snSHOP000002", "UNIQUESTRING"),
				TestSupport.find("Shop").getDvrId());
	}

	@Test
	public void aDatabaseThatCantBeOpenedStartsWithAnEmptyList() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		DBhelper.getInstance(app).destroy();
		java.io.File file = app.getDatabasePath(DBOpenHelper.DATABASE_NAME);
		file.delete();
		// A directory now sits where the database file belongs, so the database can't be opened.
		assertTrue(file.mkdirs());
		try {
			DevicesManager.getInstance().deleteAllDevices();
			startAndOpenTheList();
			assertEquals(0, rows().getAdapter().getCount());
		} finally {
			// Removes the (empty) directory even when an assertion above fails.
			file.delete();
		}
	}

	@Test
	public void clearDeletesEveryDevice() {
		EyeHomeDevice home = TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		TestSupport.saveAndLogin("Shop", "127.0.0.2", 9000, "admin", "123456", 8);
		TestSupport.waitUntil(() -> TestSupport.find("Home").isLogined());
		open(null).findViewById(R.id.device_clear_btn).performClick();

		assertEquals(0, rows().getAdapter().getCount());
		// A zero sum means both tables are empty.
		assertEquals(0, count("select count(*) from dvr_usr") + count("select count(*) from channelinfo"));
		// The manager's list is expected to turn null once it holds no devices.
		TestSupport.waitUntil(() -> DevicesManager.getInstance().getAllDevices() == null);
		assertNull(StubDvr.session(home.getDvrId()));
	}

	CheckBox box(int i) {
		// Runs pending main-looper work first, so the list has laid out its rows before a checkbox
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return rows().getChildAt(i).findViewById(R.id.multiselect_listview_checkbox);
	}

	@Test
	public void deleteTurnsSelectionOnThenDeletesTheCheckedDevices() {
		EyeHomeDevice home = TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		TestSupport.saveAndLogin("Shop", "127.0.0.2", 9000, "admin", "123456", 8);
		TestSupport.waitUntil(() -> TestSupport.find("Home").isLogined());
		View delete = open(null).findViewById(R.id.device_del_btn);
		// The first press only turns selection on; nothing is deleted yet.
		delete.performClick();
		assertEquals(View.VISIBLE, box(0).getVisibility());
		rows().performItemClick(rows().getChildAt(0), 0, 0);
		// In selection mode a row click checks the row instead of opening another screen.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		assertTrue(box(0).isChecked());

		delete.performClick();
		assertEquals(1, rows().getAdapter().getCount());
		assertEquals(0, count("select count(*) from dvr_usr where devicename='Home'"));
		TestSupport.waitUntil(() -> TestSupport.find("Home") == null);
		assertNull(StubDvr.session(home.getDvrId()));
		// Shop moves up into row 0 and must not take over Home's check.
		assertFalse(box(0).isChecked());
		delete.performClick(); // nothing is checked now
		assertEquals(1, count("select count(*) from dvr_usr where devicename='Shop'"));
	}

	@Test
	public void checksStayWithTheirDevicesThroughScrollingAndALongPressDelete() {
		AppUtil.initDBPath(RuntimeEnvironment.getApplication());
		DBhelper db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 20; i++) {
			db.getSqlDB().execSQL("insert into dvr_usr values(null,?,?,9000,'admin','admin',4,'','0','','0')",
					new Object[] { "D" + i, "127.0.1." + i });
		}
		// Loads the rows into the manager directly, with no login.
		DevicesManager.getInstance().insertDevices(db.getAllDevices());
		View delete = open(null).findViewById(R.id.device_del_btn);
		delete.performClick();
		// D0 and D3 are checked.
		box(0).performClick();
		box(3).performClick();
		// rows scrolled out and back are reused for other devices
		for (int k = -6; k < 6; k++) {
			rows().scrollListBy(k < 0 ? 30 : -30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A long press on position 1 deletes D1 once confirmed; the delete press after it removes
		// the checked D0 and D3, so 20 − 3 = 17 rows remain.
		rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		delete.performClick();

		assertEquals(17, count("select count(*) from dvr_usr"));
		assertEquals(0, count("select count(*) from dvr_usr where devicename in ('D0','D1','D3')"));
	}

	@Test
	public void longPressAsksThenDeletesThatDevice() {
		// The apostrophe in the name checks that it survives both the delete and the SQL in the
		// assertions, where it is escaped as ''.
		EyeHomeDevice bobs = TestSupport.saveAndLogin("Bob's", "127.0.0.1", 9000, "admin", "admin", 4);
		TestSupport.saveAndLogin("Shop", "127.0.0.2", 9000, "admin", "123456", 8);
		TestSupport.waitUntil(() -> TestSupport.find("Bob's").isLogined());
		open(null);
		rows().getOnItemLongClickListener().onItemLongClick(rows(), null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, rows().getAdapter().getCount());
		assertEquals(0, count("select count(*) from dvr_usr where devicename='Bob''s'"));
		assertEquals(1, count("select count(*) from dvr_usr where devicename='Shop'"));
		TestSupport.waitUntil(() -> TestSupport.find("Bob's") == null);
		assertNull(StubDvr.session(bobs.getDvrId()));
		// Deleting one device leaves the other logged in.
		assertTrue(TestSupport.find("Shop").isLogined());
	}
}
