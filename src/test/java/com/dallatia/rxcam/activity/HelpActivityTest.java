/*
 * Robolectric tests of the help menu. The first menu item opens AboutActivity; the second checks
 * for updates by fetching a version file from a local stub server, whose URL reaches the app
 * through the StubVersionServer.URL_PROPERTY system property, and answers in a dialog. setUp
 * starts the stub and sets the property before building HelpActivity, and tearDown stops the
 * server and clears the property. The checkUpdate helper picks the menu item and returns the
 * dialog's message; the last test drives UpdateManager directly with the same URL.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.stub.StubVersionServer;
import com.dallatia.rxcam.updateversion.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private HelpActivity help;
	private String url;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshProcess();
		// Kept for the test that calls UpdateManager directly.
		url = StubVersionServer.start();
		System.setProperty(StubVersionServer.URL_PROPERTY, url);
		help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
	}

	@After
	public void tearDown() {
		StubVersionServer.stop();
		System.clearProperty(StubVersionServer.URL_PROPERTY);
	}

	private void pick(int position) {
		ListView menu = help.findViewById(R.id.helpmenulistview);
		// The position is passed as the item id as well.
		menu.performItemClick(null, position, position);
	}

	/** Picks "check update" and returns the message of the dialog that answers. */
	private String checkUpdate() {
		pick(1);
		// The answer arrives after the download, so the helper polls for the dialog instead of
		// reading it at once.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		pick(0);
		assertEquals(AboutActivity.class.getName(),
				shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewerVersionIsOfferedForDownload() {
		// stubs/update_version.xml: version 2, "1.1"; the app is versionCode 1
		assertEquals("Version 1.1 is available. Download it now?", checkUpdate());
		// Confirming starts a view intent on the apk link; idling the looper lets posted work run
		// first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/rxcam-1.1.apk", view.getDataString());
	}

	@Test
	public void theInstalledVersionIsTheNewest() {
		StubVersionServer.serve(1, "1.0", "http://127.0.0.1/rxcam-1.0.apk");
		assertEquals(help.getString(R.string.soft_update_no), checkUpdate());
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception {
		// Binding to port 0 takes a free port, and closing it leaves a URL that nothing listens
		// on, which makes the connection fail.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty(StubVersionServer.URL_PROPERTY,
				"http://127.0.0.1:" + socket.getLocalPort() + "/update_version.xml");
		assertEquals(help.getString(R.string.soft_update_connect), checkUpdate());

		// the screen is left before the answer comes
		ShadowAlertDialog.reset();
		pick(1);
		help.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Sleeps in 20 ms steps, at most 100 times (2 s), while the main looper has nothing
		// queued, so the late answer gets time to be posted before the looper is run again.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyAHigherVersionCodeIsNewerAndAMissingFileIsRefused() throws Exception {
		UpdateManager manager = new UpdateManager(help);
		// Against the app's versionCode 1, code 0 and the equal code 1 both get "no update", and
		// only 2 is offered.
		int[] codes = { 0, 1, 2 };
		String[] answers = { help.getString(R.string.soft_update_no), help.getString(R.string.soft_update_no),
				"Version v is available. Download it now?" };
		for (int i = 0; i < codes.length; i++) {
			StubVersionServer.serve(codes[i], "v", "http://127.0.0.1/v.apk");
			manager.versionFileDownload(url);
			// versionFileDownload must come before checkUpdate on the same manager; each pass
			// serves a new version file first.
			manager.checkUpdate();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(answers[i], shadowOf(dialog).getMessage().toString());
			// Dismissed so the next pass's dialog is the only one showing.
			dialog.dismiss();
		}
		// Replacing "update_version" in the path points at a file the stub doesn't serve, and the
		// download must throw.
		assertThrows(Exception.class, () -> manager.versionFileDownload(url.replace("update_version", "missing")));
	}
}
