package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.stub.StubDvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatePasswdActivityTest {

	private EyeHomeDevice home;
	private DeviceAddActivity form;
	/**
	 * The intent and request code of the launch captured in setUp; enter() builds every screen
	 * from this intent.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		home = TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		form = Robolectric.buildActivity(DeviceAddActivity.class,
				new Intent().putExtra("devicename", "home")).setup().get();
		// Calls the listener directly, with no dialog shown.
		new UpdatePasswordDialogListener(form).onClick(null, DialogInterface.BUTTON_POSITIVE);
		started = shadowOf(form).getNextStartedActivityForResult();
	}

	@After
	public void restoreTable() {
		StubDvr.reload();
	}

	/**
	 * Builds a new screen on each call, so a second attempt in the same test starts with empty
	 * fields and no earlier state.
	 */
	private UpdatePasswdActivity enter(String passwd, String again) {
		UpdatePasswdActivity screen = Robolectric.buildActivity(UpdatePasswdActivity.class,
				started.intent).setup().get();
		((EditText) screen.findViewById(R.id.new_passwd_text)).setText(passwd);
		((EditText) screen.findViewById(R.id.confirm_passwd_text)).setText(again);
		((HeadLayout) screen.findViewById(R.id.update_passwd_head)).next_layout.performClick();
		return screen;
	}

	/**
	 * Asks the SDK about the device's dvr id. The tests expect 0xFF when the password matches and
	 * 0 when it does not.
	 */
	private int right(String passwd) {
		return SCDevice.getInstance().checkPasswordRight(home.getDvrId(), passwd);
	}

	@Test
	public void theNewPasswordIsSetStoredAndTheDeviceLogsInWithIt() {
		assertEquals(UpdatePasswdActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 200 is expected, and the screen answers with result code 200 as well.
		assertEquals(200, started.requestCode);
		UpdatePasswdActivity screen = enter("s3cret", "s3cret");
		assertTrue(screen.isFinishing());
		assertEquals(200, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("s3cret", result.getStringExtra("passwd"));
		assertEquals("home", result.getStringExtra("devicename"));
		// After the change, the old password no longer checks and the new one does.
		assertEquals(0, right("admin"));
		assertEquals(0xFF, right("s3cret"));

		// The result goes back to the form, which is expected to log in again with the new
		// password. The test waits for "Connected", then checks the in-memory device and its
		// dvr_usr row.
		shadowOf(form).receiveResult(started.intent, 200, result);
		final TextView status = form.findViewById(R.id.dev_connect_status_text);
		TestSupport.waitUntil(() -> "Connected".equals(status.getText().toString()));
		assertTrue(home.isLogined());
		assertEquals("s3cret", home.getUsrPassword());
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB()
				.rawQuery("select usrpwd from dvr_usr where devicename=?", new String[] { "home" });
		c.moveToFirst();
		assertEquals("s3cret", c.getString(0));
		c.close();
	}

	@Test
	public void aMismatchOrAnOfflineDeviceIsRefused() {
		// The two fields differ only in the last character; this gives the mismatch toast and
		// keeps the screen open.
		UpdatePasswdActivity screen = enter("s3cret", "s3cre7");
		assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// Once the device is logged out, a matching pair is refused with a different toast.
		DevicesManager.getInstance().deviceLogout(home);
		screen = enter("s3cret", "s3cret");
		assertEquals("Could not change the password", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
