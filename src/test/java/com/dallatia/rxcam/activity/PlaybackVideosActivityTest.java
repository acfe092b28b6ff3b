/*
 * Robolectric tests of the playback calendar. They choose a device and channel through
 * ChannelSetActivity's result, then check which days of a month are marked as having recordings.
 * They also cover a month's search result being reused, devices turned away by the right check, a
 * late reply for a month no longer shown, and the type filter handed on to
 * RemoteVideoPlayActivity. open() reaches the screen from the main menu and steps the calendar
 * back to June 2025. choose() answers the select button's request. marked() taps a day cell and
 * returns that cell's flag. Searches answer on other threads, so tests poll with
 * TestSupport.waitUntil instead of a single idle.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.calview.CalendarLayout;
import com.dallatia.rxcam.calview.CalendarView;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackVideosActivityTest {

	private ActivityController<PlaybackVideosActivity> controller;
	private PlaybackVideosActivity activity;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// The activity is run through pause, stop and destroy so its teardown happens before
			// the next test starts.
			controller.pause().stop().destroy();
		}
	}

	/** Menu "playback", then the calendar back to June 2025, the month of the table's recordings. */
	private void open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = main.findViewById(R.id.mainmenulistview);
		// Position 1 is "Playback" in the menu order.
		menu.performItemClick(null, 1, 1);
		controller = Robolectric.buildActivity(PlaybackVideosActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		Calendar now = Calendar.getInstance();
		// This is the number of months from June 2025 back from today. For example, in March 2026
		// it is (2026-2025)*12 + 2 - 5 = 9 presses, because Calendar months are zero-based. Before
		// June 2025 the count would be negative and the loop would not run.
		int back = (now.get(Calendar.YEAR) - 2025) * 12 + now.get(Calendar.MONTH) - Calendar.JUNE;
		for (int i = 0; i < back; i++) {
			activity.findViewById(R.id.calendar_previous).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The select button, and ChannelSetActivity answering with a device and channel. */
	private void choose(String device, int channel) {
		activity.findViewById(R.id.playback_deviceinfo_btn).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelSetActivity.class.getName(), started.getComponent().getClassName());
		// The select button must ask ChannelSetActivity for a device with fetchDevice set to 1.
		assertEquals(1, started.getIntExtra("fetchDevice", 0));
		// The activity is paused and stopped before the result and restarted after it. This
		// matches the platform's order, in which onActivityResult arrives while the caller is in
		// the background and before it resumes.
		controller.pause().stop();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("devicename", device).putExtra("channel", channel));
		controller.restart().resume();
	}

	private CalendarView calendar() {
		return ((CalendarLayout) activity.findViewById(R.id.mycalendar)).getMainView();
	}

	/** Taps a day of the month shown and says whether it is marked. */
	private boolean marked(int day) {
		CalendarView view = calendar();
		// This is the cell index in a grid whose weeks start on Sunday. DAY_OF_WEEK of the 1st
		// minus SUNDAY gives the number of leading blank cells; getMonth() is 1-based, hence the
		// -1. For example, 1 June 2025 is a Sunday, so day 10 gives pos 9, which is column 2 of
		// the first row of days.
		int pos = new GregorianCalendar(view.getYear(), view.getMonth() - 1, 1)
				.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		// The x value is the middle of the column. The view is split into 7 rows, and the +1.5
		// skips the top weekday row. For pos 9 this is x = 2.5/7 and y = 2.5/7 of the size.
		tap(view.getWidth() * (pos % 7 + 0.5F) / 7, view.getHeight() * (pos / 7 + 1.5F) / 7);
		// This checks that the tap landed on the intended day before its flag is trusted.
		assertEquals(day, view.getmTouchedCell().getDayOfMonth());
		return view.getmTouchedCell().getFlag();
	}

	private void tap(float x, float y) {
		calendar().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aChosenChannelMarksTheMonthsRecordedDaysAndMonthsAreSearchedOrReused() {
		TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		open();
		choose("home", 0);
		// The month search for a newly chosen channel replies asynchronously, so this waits for
		// day 2's mark.
		TestSupport.waitUntil(() -> marked(2));
		assertTrue(marked(3) && marked(10));
		assertFalse(marked(1) || marked(4) || marked(30));
		// No cell lies at the top-left corner, so the view's touched cell becomes null.
		tap(1, 1); // the weekday row
		assertNull(calendar().getmTouchedCell());

		activity.findViewById(R.id.calendar_next).performClick();
		// July has no recordings, so its search ends with the not_found_videos toast.
		TestSupport.waitUntil(() -> activity.getString(R.string.not_found_videos)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The month label is year-month without zero padding.
		assertEquals("2025-7", ((TextView) activity.findViewById(R.id.month)).getText().toString());
		assertFalse(marked(1));

		// June again: the kept result, at once
		activity.findViewById(R.id.calendar_previous).performClick();
		// No waitUntil is needed, because the kept June result is applied by the posted work this
		// idle runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(marked(2) && marked(10));
	}

	@Test
	public void aUserWithoutPlaybackRightIsTurnedAwayAndTheOtherDevicesMarksAreCleared() {
		TestSupport.saveAndLogin("shop", "127.0.0.2", 9000, "operator", "op2024", 8);
		TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		// The shop login completes asynchronously, and choosing shop before it is logged in would
		// test something else.
		TestSupport.waitUntil(TestSupport.find("shop")::isLogined);
		open();
		choose("home", 0);
		TestSupport.waitUntil(() -> marked(2));
		// Tapping the marked day 2 started RemoteVideoPlayActivity. That intent is drained so that
		// choose() finds ChannelSetActivity next and the final assertion sees only new starts.
		shadowOf(activity).getNextStartedActivity();

		choose("shop", 0);
		TestSupport.waitUntil(() -> activity.getString(R.string.authority_limited)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The denial also clears the marks home's search had drawn.
		assertFalse(marked(2));
		// Tapping day 2 with no mark starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aDeviceWhoseRightQueryFailsIsTurnedAwayLikeOneWithoutRight() {
		EyeHomeDevice home = TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		open();
		StubDvr.logout(home.getDvrId()); // the connection is lost: the right query fails
		choose("home", 0);
		TestSupport.waitUntil(() -> activity.getString(R.string.authority_limited)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aLateReplyForTheMonthLeftIsNeitherDrawnOnNorKeptForTheMonthShown() throws InterruptedException {
		TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		open();
		try {
			// June's reply comes after July has been asked for, and before July's reply
			System.setProperty(StubDvr.DELAY_PROPERTY, "1000");
			choose("home", 0);
			Thread.sleep(300); // June's answering thread has read its delay before it changes
			// July's later delay lets June's reply arrive while July's search is still pending.
			System.setProperty(StubDvr.DELAY_PROPERTY, "1500");
			activity.findViewById(R.id.calendar_next).performClick();
			TestSupport.waitUntil(() -> activity.getString(R.string.not_found_videos)
					.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Clearing the delay stops it from slowing later requests or tests.
			System.clearProperty(StubDvr.DELAY_PROPERTY);
		}
		activity.findViewById(R.id.calendar_previous).performClick();
		TestSupport.waitUntil(() -> marked(2));

		// This resets the count, so the condition below reacts only to toasts from July's new
		// search.
		ShadowToast.reset();
		activity.findViewById(R.id.calendar_next).performClick();
		// The wait ends on July's not-found toast or a mark on day 2. A June reply stored as
		// July's result would show up as that mark.
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0 || marked(2));
		assertFalse(marked(2));
	}

	@Test
	public void theTypeSelectorLimitsTheDayToThatType() {
		TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
		open();
		((Spinner) activity.findViewById(R.id.playback_type_selector)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		choose("home", 0);
		TestSupport.waitUntil(() -> marked(2));

		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteVideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("home 0 2025-6-2 type 4", play.getStringExtra("devicename") + " "
				+ play.getIntExtra("channel", -1) + " " + play.getIntExtra("year", 0) + "-"
				+ play.getIntExtra("month", 0) + "-" + play.getIntExtra("day", 0) + " type "
				+ play.getIntExtra("type", 0));
		RemoteVideoPlayActivity remote = Robolectric.buildActivity(RemoteVideoPlayActivity.class, play)
				.setup().get();
		// The day's segments are fetched asynchronously after the activity starts.
		TestSupport.waitUntil(() -> remote.getmVideoOneDayInfoList().size() == 1);
		List<VideoHourOfDayInfo> segments = remote.getmVideoOneDayInfoList().get(0).getVideoHourOfDayInfoList();
		assertEquals(1, segments.size());
		assertEquals(4, segments.get(0).getType());
		// 12:15:00 is 44100 seconds of the day. It is the only segment kept, because the filter
		// keeps type 4 alone.
		assertEquals(12 * 3600 + 15 * 60, segments.get(0).getStartSeconds());
	}
}
