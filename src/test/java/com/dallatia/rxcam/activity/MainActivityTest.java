/*
 * Robolectric tests of the main menu screen. They cover the six menu rows and the library-init
 * flag, the NEON flag set when the application is created, SCDevice handing out device ids to
 * concurrent callers, the two-press back exit, and the help page URL chosen by locale. start()
 * builds the activity through resume and then drains the main looper, so the assertions see work
 * the activity posted. openHelp() taps the menu row at index 5, builds AboutActivity from the
 * intent that tap started and keeps its controller in about, which the help test then uses to tap
 * the header's back arrow.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.CpuFeatureDetect;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.viewidget.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Intents.isInitLib and isDeInitLib are static, so they keep their values between tests in one
	 * JVM. Clearing them lets each test see only what its own activity sets.
	 */
	@Before
	public void freshProcess() {
		Intents.isInitLib = false;
		Intents.isDeInitLib = false;
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() has already run create, start and resume; idling the main looper then runs the
		// messages the activity posted during them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void menuShowsItsSixEntries() {
		ListView menu = start().findViewById(R.id.mainmenulistview);
		String[] expected = { "Live", "Playback", "Record", "Images", "Device", "Help" };
		assertEquals(expected.length, menu.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			// Passing a null convertView makes the adapter build a new row each time, so each row
			// is read from its own view.
			TextView text = menu.getAdapter().getView(i, null, menu).findViewById(R.id.text);
			assertEquals(expected[i], text.getText().toString());
		}
		assertTrue(Intents.isInitLib);
	}

	@Test
	public void theAppChoosesTheNeonCodecByTheCpuCheck() {
		boolean neon = new CpuFeatureDetect().cpuSupportNeon() == 1;
		// The flag is first set to the opposite of the CPU check's result, so the assertion can
		// only pass if onCreate writes the flag from that check.
		ApplicationAttr.CPU_ENABLED_NEON = !neon;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(neon, ApplicationAttr.CPU_ENABLED_NEON);
	}

	@Test
	public void tenLoginThreadsAskingForIdsAtOnceEachGetTheirOwn() throws Exception {
		// as loadAllDevicesFromDB's one thread per saved device; a race shows in some rounds only
		ExecutorService pool = Executors.newFixedThreadPool(10);
		try {
			for (int round = 0; round < 50; round++) {
				String host = "startup-round" + round;
				// The barrier holds all ten tasks until the last one arrives, so their getDeviceId
				// calls overlap. Each call uses a port from 9000 to 9009 and the round's own host,
				// so a repeated id can only come from two callers colliding.
				CyclicBarrier together = new CyclicBarrier(10);
				List<Future<Integer>> ids = new ArrayList<>();
				for (int i = 0; i < 10; i++) {
					String port = String.valueOf(9000 + i);
					ids.add(pool.submit(() -> {
						together.await();
						return SCDevice.getInstance().getDeviceId(host, port);
					}));
				}
				Set<Integer> distinct = new HashSet<>();
				for (Future<Integer> id : ids) {
					distinct.add(id.get());
				}
				assertEquals(10, distinct.size());
			}
		} finally {
			// shutdownNow interrupts any task still waiting at the barrier when an assertion or
			// get() throws.
			pool.shutdownNow();
		}
	}

	@Test
	public void backOnceHintsAndBackTwiceTearsDown() {
		MainActivity activity = start();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.press_twotime_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(Intents.isDeInitLib);

		// The second press finishes the activity, sets the deinit flag and clears
		// MainActivity.isCreate.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(Intents.isDeInitLib);
		assertFalse(MainActivity.isCreate);
	}

	@Test
	public void helpOpensTheEnglishGuideAndTheBackArrowClosesIt() {
		// openHelp leaves the AboutActivity controller in about, and the next lines tap its
		// header's undo_layout.
		assertEquals("file:///android_asset/help-en/userguide.html", openHelp());
		HeadLayout head = about.get().findViewById(R.id.about_head);
		head.undo_layout.performClick();
		assertTrue(about.get().isFinishing());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void aLocaleWithoutAGuideFallsBackToEnglish() {
		// Both the resource qualifier and the JVM default locale are German, so the German case
		// applies whichever one the activity reads. The finally block restores Locale.US.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("file:///android_asset/help-en/userguide.html", openHelp());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	/**
	 * Stays null until openHelp runs.
	 */
	private ActivityController<AboutActivity> about;

	private String openHelp() {
		MainActivity activity = start();
		ListView menu = activity.findViewById(R.id.mainmenulistview);
		// Position and id 5 are the sixth row, "Help", in the order that menuShowsItsSixEntries
		// checks.
		menu.performItemClick(null, 5, 5);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

		about = Robolectric.buildActivity(AboutActivity.class, next).setup();
		WebView page = about.get().findViewById(R.id.aboutdesc);
		return shadowOf(page).getLastLoadedUrl();
	}
}
