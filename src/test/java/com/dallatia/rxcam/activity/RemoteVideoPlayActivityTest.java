/*
 * Robolectric tests of remote playback of one day. They cover the day's segments and their colours
 * on the time bar, the controls acting on the device's play time, dragging and zooming the bar,
 * scroll polling, tick labels, placing several days on one bar, no-record and lost-right handling,
 * the relay timer, segment merging, and TimeBarUtil arithmetic. setUp builds the main activity and
 * saves and logs in "home". play() starts the activity with the extras PlaybackVideosActivity
 * sends for a June 2025 day. The bar and its scroll view are reached by fixed child positions, and
 * native graphics mode lets colourAt read real drawn pixels.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.timebar.CalendarProgressBar;
import com.dallatia.rxcam.timebar.TimeBarHorizontalScrollView;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;
import com.dallatia.rxcam.timebar.VideoOneDayInfo;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.TimerTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteVideoPlayActivityTest {

	private ActivityController<RemoteVideoPlayActivity> controller;
	private RemoteVideoPlayActivity activity;
	private EyeHomeDevice home;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		// Building the main activity sets the library-init flag, as MainActivityTest checks,
		// before home logs in.
		Robolectric.buildActivity(MainActivity.class).setup();
		home = TestSupport.saveAndLogin("home", "127.0.0.1", 9000, "admin", "admin", 4);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** As PlaybackVideosActivity starts it for a tapped day of June 2025. */
	private void play(String device, int channel, int day) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteVideoPlayActivity.class)
				.putExtra("isremote", true).putExtra("devicename", device).putExtra("year", 2025)
				.putExtra("month", 6).putExtra("day", day).putExtra("channel", channel).putExtra("type", 0xff);
		controller = Robolectric.buildActivity(RemoteVideoPlayActivity.class, intent).setup();
		activity = controller.get();
	}

	private TimeBarHorizontalScrollView scroll() {
		// The scroll view is the first child of the first child of the progress-bar layout. The
		// bar is two levels further down.
		return (TimeBarHorizontalScrollView) ((ViewGroup) ((ViewGroup) activity.findViewById(
				R.id.playback_progressbar_layout)).getChildAt(0)).getChildAt(0);
	}

	private CalendarProgressBar bar() {
		return (CalendarProgressBar) ((ViewGroup) scroll().getChildAt(0)).getChildAt(0);
	}

	/** Seconds of the day of the bar's selected time. */
	private int selected() {
		Calendar c = bar().getmTimeBarUtil().getSelectTime();
		// For example, 08:00:05 selected gives 28805.
		return TimeBarUtil.getSecondes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	private long playTime() {
		// This is home's channel-0 play time in microseconds. It is -1 once playback stops.
		return SCDevice.getInstance().getPlayTime(home.getDvrId(), 0);
	}

	private long played(long millis) throws InterruptedException {
		long t = playTime();
		Thread.sleep(millis);
		// The result is the milliseconds of media played during the sleep. At x1, 300 ms of sleep
		// gives about 300; at x4 it gives about 1200.
		return (playTime() - t) / 1000;
	}

	private long rows(String table) {
		// This counts home's rows stored with channel '1' in the given table.
		return DatabaseUtils.queryNumEntries(DBhelper.getInstance(activity).getSqlDB(), table, "devicename = 'home' and channel = '1'");
	}

	private String speed() {
		return ((TextView) activity.findViewById(R.id.playback_Playff_text)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String segments() {
		StringBuilder s = new StringBuilder();
		for (VideoHourOfDayInfo i : activity.getmVideoOneDayInfoList().get(0).getVideoHourOfDayInfoList()) {
			s.append(i.getType()).append(':').append(i.getStartSeconds()).append('-').append(i.getEndSeconds()).append(' ');
		}
		return s.toString().trim();
	}

	private int colourAt(int seconds) {
		CalendarProgressBar bar = bar();
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		TimeBarUtil u = bar.getmTimeBarUtil();
		// The sample point is x = the bar's start position + seconds × pixels per second, at three
		// quarters of the bar's height.
		return b.getPixel((int) (u.getStarTimePosition() + seconds * u.getOneSecWidth()), bar.getHeight() * 3 / 4);
	}

	/**
	 * These lists are filled by draw() and read by the assertions that follow.
	 */
	private final List<String> labels = new ArrayList<>(), bars = new ArrayList<>();

	/** Draws the bar, keeping its labels and its record bars (as minutes after its start time). */
	private void draw() {
		TimeBarUtil u = bar().getmTimeBarUtil();
		labels.clear();
		bars.clear();
		// The canvas is only 1×1 because pixels are not needed. Only the drawText and drawRect
		// calls are recorded.
		bar().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
			}

			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				// Each rectangle's edges are turned back into whole minutes after the start time:
				// (x - start position) / pixels per second / 60.
				if (bottom - top > 3) // not a tick
					bars.add(Math.round((left - u.getStarTimePosition()) / u.getOneSecWidth() / 60) + "-"
							+ Math.round((right - u.getStarTimePosition()) / u.getOneSecWidth() / 60));
			}
		});
	}

	@Test
	public void aDayIsDrawnInItsTypeColoursAndPlaysFromItsFirstRecordWithTheBarFollowing() {
		play("home", 0, 2);
		TestSupport.waitUntil(() -> activity.getmVideoOneDayInfoList().size() == 1);
		// Segments read type:start-end in seconds of the day: 08:00-09:30 of type 1 and
		// 12:15-12:20 of type 4.
		assertEquals("1:28800-34200 4:44100-44400", segments());
		TestSupport.waitUntil(() -> selected() >= 8 * 3600);
		// Playback begins at the day's first record, so the selected time lies within 10 s of
		// 08:00.
		assertTrue(selected() < 8 * 3600 + 10);
		// The scroll position follows the selected time at one-second width per second, within 2
		// px.
		assertEquals(selected() * bar().getmTimeBarUtil().getOneSecWidth(), scroll().getScrollX(), 2);
		// 09:00 lies in the type-1 segment and 44250 lies in the type-4 segment; each must be
		// drawn in its type's colour.
		assertEquals(activity.getColor(R.color.timebar_time_color_normal), colourAt(9 * 3600));
		assertEquals(activity.getColor(R.color.timebar_time_color_motion), colourAt(44250));
	}

	@Test
	public void theControlsActThroughTheDevice() throws Exception {
		play("home", 0, 2);
		TestSupport.waitUntil(() -> selected() >= 8 * 3600);
		click(R.id.playback_pause_btn_layout);
		assertEquals(0, played(300));
		click(R.id.playback_stop_btn_layout); // resumes
		assertTrue(played(300) >= 200);

		click(R.id.playback_play_fast_btn_layout);
		click(R.id.playback_play_fast_btn_layout);
		assertEquals("x4", speed());
		// At x4, 300 ms should play about 1200 ms.
		assertTrue(played(300) >= 1000);
		// Seven presses from x4 end at x1/16. At that speed 320 ms plays about 20 ms, so the bound
		// of 40 leaves slack.
		for (int i = 0; i < 7; i++) click(R.id.playback_play_slow_btn_layout);
		assertEquals("x1/16", speed());
		assertTrue(played(320) <= 40);
		click(R.id.playback_stop_btn_layout); // back to x1
		assertEquals("x1", speed());

		click(R.id.playback_sound_btn_layout);
		// Sound toggles on, and the button's background becomes the sound_on drawable.
		assertEquals(R.drawable.sound_on, shadowOf(activity.findViewById(R.id.playback_sound_btn).getBackground())
				.getCreatedFromResId());
		click(R.id.playback_snapshot_btn_layout);
		// A snapshot adds one images row for home.
		assertEquals(1, rows("images"));
		click(R.id.playback_record_btn_layout);
		Thread.sleep(300);
		click(R.id.playback_record_btn_layout);
		assertEquals(1, rows("videos"));
		File[] records = new File(ApplicationAttr.getRecordVideoDir()).listFiles();
		String[] f = Files.readAllLines(records[records.length - 1].toPath()).get(0).split(" ");
		assertEquals("RXCAM-STUB-RECORD", f[0]);
		// The record's header must start after 08:00 on 2 June and span at least 200 ms of the 300
		// ms recorded.
		assertTrue(Long.parseLong(f[1]) > june2(8, 0, 0).getTime() && Long.parseLong(f[2]) - Long.parseLong(f[1]) >= 200);

		click(R.id.playback_stop_btn_layout); // stops
		// Stopping sets the play time to -1 and returns the bar's scroll and selected time to 0.
		assertEquals(-1, playTime());
		assertEquals(0, scroll().getScrollX());
		assertEquals(0, selected());
		click(R.id.playback_stop_btn_layout); // plays the day again
		TestSupport.waitUntil(() -> playTime() > 0);
	}

	@Test
	public void draggingTheBarSeeksAndTheZoomKeepsTheSelectedTimeInView() {
		play("home", 0, 2);
		TestSupport.waitUntil(() -> selected() >= 8 * 3600);
		TimeBarUtil u = bar().getmTimeBarUtil();
		scroll().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
		scroll().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
		scroll().scrollTo((int) (12 * 3600 * u.getOneSecWidth()) + 1, 0);
		// The drag moves the scroll to just past the 12:00 position before the finger lifts.
		scroll().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
		// Idling in 20 ms steps lets the scroll view's delayed messages run, so the new selected
		// time is settled.
		for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		int seconds = selected();
		// The tolerance is three pixels' worth of seconds.
		assertEquals(12 * 3600, seconds, 3 / u.getOneSecWidth());
		// Dividing microseconds by 10^6 and taking the remainder by 86400 gives the seconds of the
		// day. The device must reach the selected time within 5 s.
		TestSupport.waitUntil(() -> playTime() / 1000000 % 86400 >= seconds);
		assertTrue(playTime() / 1000000 % 86400 < seconds + 5);

		for (int type : new int[] { 1, 0, 0 }) {
			click(R.id.scale_button);
			// Successive zoom-ins give types 1, 0 and 0 again. Each time, the scroll keeps the
			// selected time at the same position, within 2 px plus one second's width.
			assertEquals(type, u.getUseType());
			assertEquals(seconds * u.getOneSecWidth(), scroll().getScrollX(), 2 + u.getOneSecWidth());
		}
		click(R.id.reduce_button);
		assertEquals(1, u.getUseType());
		// Zooming out returns to type 1, and the bar view takes TimeBarUtil's width.
		assertEquals(u.getmTimeBarWidth(), bar().getWidth(), 1);
	}

	@Test
	public void aTapOnTheBarEndsItsScrollPolling() throws Exception {
		play("home", 0, 2);
		for (int i = 0; i < 3; i++) {
			scroll().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
			scroll().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// localHandler is private, so reflection reads it. After three taps and 100 ms, no message
		// 405 is left queued.
		Field handler = TimeBarHorizontalScrollView.class.getDeclaredField("localHandler");
		handler.setAccessible(true);
		assertFalse(((Handler) handler.get(scroll())).hasMessages(405));
	}

	@Test
	public void quarterAndHalfHourLabelsStartAtTheFirstDrawnMinute() {
		play("home", 0, 2);
		// the bar, and so its first tick, starts at half past midnight
		bar().getmTimeBarUtil().setStartDate(new GregorianCalendar(2025, Calendar.JUNE, 2, 0, 30));
		// The first zoom-in labels each half hour and the second each quarter hour; both start at
		// 00:30.
		click(R.id.scale_button);
		draw();
		assertEquals("[00:30, 01:00, 01:30]", labels.subList(0, 3).toString());
		click(R.id.scale_button);
		draw();
		assertEquals("[00:30, 00:45, 01:00, 01:15]", labels.subList(0, 4).toString());
	}

	/** Several days from noon of June 2 (record bars are drawn for the first 24 hours). */
	@Test
	public void aSeveralDayBarPlacesEachDaysRecordsAfterTheDaysBefore() {
		// Channel 3 has no records on June 2, so its bar can be filled by hand below.
		play("home", 3, 2);
		TestSupport.waitUntil(() -> activity.getString(R.string.playback_no_record)
				.equals(ShadowToast.getTextOfLatestToast()));
		TimeBarUtil u = bar().getmTimeBarUtil();
		u.init(2, 2);
		u.setStartDate(new GregorianCalendar(2025, Calendar.JUNE, 2, 12, 0));
		// 20:00-23:00, then 01:00-02:00 of the next day
		day(2, 72000, 82800);
		day(3, 3600, 7200);
		draw();
		// With a noon start, 20:00 and 23:00 are 480 and 660 minutes in. 01:00 and 02:00 of the
		// next day are 780 and 840 minutes in.
		assertEquals("[480-660, 780-840]", bars.toString());

		// 20:00-21:00, a day without records, then 01:00-02:00, past the bar's 24 hours
		activity.getmVideoOneDayInfoList().clear();
		day(2, 72000, 75600);
		day(4, 3600, 7200);
		draw();
		// June 4 at 01:00 is 37 hours after the start, beyond the 24 drawn hours, so only 480-540
		// is left.
		assertEquals("[480-540]", bars.toString());
	}

	private void day(int day, int start, int end) {
		VideoOneDayInfo info = new VideoOneDayInfo(home.getDvrId(), 3, 2025, 6, day);
		// This adds one type-1 segment from start to end seconds of the given day, on channel 3.
		// The other time fields are zero.
		info.getVideoHourOfDayInfoList().add(new VideoHourOfDayInfo(1, 0, 0, 0, 0, 0, 0, start, end));
		activity.getmVideoOneDayInfoList().add(info);
	}

	@Test
	public void aDayWithoutRecordsSaysSoAndLosingTheDeviceStopsPlayback() {
		play("home", 3, 2);
		TestSupport.waitUntil(() -> activity.getString(R.string.playback_no_record)
				.equals(ShadowToast.getTextOfLatestToast()));
		// The first activity is torn down before play() replaces the controller.
		controller.pause().stop().destroy();

		play("home", 0, 2);
		TestSupport.waitUntil(() -> selected() >= 8 * 3600);
		// A login event reporting no right must stop playback and drop the device's session.
		StubDvr.post(StubDvr.TYPE_LOGIN, home.getDvrId(), 0, PlayInfo.NetMsgLoginNoRight.getValue(), 0);
		TestSupport.waitUntil(() -> playTime() == -1);
		assertNull(StubDvr.session(home.getDvrId()));
	}

	@Test
	public void aRelayConnectionStopsPlaybackLaterAndAStopForgetsThatTimer() {
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB().execSQL(
				"insert into dvr_usr values(null,'office','',9000,'admin','',16,'aiOFFICE0003',1,'','0')");
		DevicesManager.getInstance().deleteAllDevices();
		// Devices are rebuilt from the table, so office logs in like a saved device.
		AppUtil.loadAllDevicesFromDB(RuntimeEnvironment.getApplication());
		TestSupport.waitUntil(() -> TestSupport.find("office").isLogined());
		play("office", 0, 2);
		TestSupport.waitUntil(() -> TimerTaskManager.getInstance().isTimerTaskExist("aiOFFICE0003"));
		assertEquals(activity.getString(R.string.relay_mode_connection), ShadowToast.getTextOfLatestToast());
		// Stopping playback cancels the timer that the relay connection scheduled.
		click(R.id.playback_stop_btn_layout);
		assertFalse(TimerTaskManager.getInstance().isTimerTaskExist("aiOFFICE0003"));
	}

	@Test
	public void segmentsOfOneTypeMergeWhenTheNextStartsWithinASecond() {
		play("home", 2, 3);
		TestSupport.waitUntil(() -> activity.getmVideoOneDayInfoList().size() == 1);
		// 18:40:00-18:45:30 + 18:45:31-18:50:00 (type 2), 18:50:02-18:55:00 (2), 18:55:01-19:00:00 (4)
		assertEquals("2:67200-67800 2:67802-68100 4:68101-68400", segments());
	}

	private static Date june2(int h, int m, int s) {
		return new GregorianCalendar(2025, Calendar.JUNE, 2, h, m, s).getTime();
	}

	@Test
	public void timeBarArithmetic() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is pinned so the calendar arithmetic is fixed; finally restores the old
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			TimeBarUtil u = new TimeBarUtil(1, 2);
			u.setStartDate(new GregorianCalendar(2025, Calendar.JUNE, 2));
			u.setTimeBarWidth(400);
			// four hour ticks a screen, the day between two half screens
			assertEquals("100.0 200.0 2800.0 25", u.getOneTimeWidth() + " " + u.getStarTimePosition() + " "
					+ u.getmTimeBarWidth() + " " + u.getAllCount());
			// A position of 850 px at 100 px per hour gives 8.5 hours, which is 08:30. A far
			// larger position is held to 23:59:59.
			u.setStartCalendar(850);
			assertEquals(june2(8, 30, 0), u.getSelectTime().getTime());
			u.setStartCalendar(1000000);
			assertEquals(june2(23, 59, 59), u.getSelectTime().getTime());

			u.init(1, u.getPreviousType());
			assertEquals(200.0F / 3600, u.getOneSecWidth(), 1e-6);
			// Type 1 is 200 px per hour with 49 ticks, and the selected time stays at 23:59:59.
			assertEquals("1 49", u.getUseType() + " " + u.getAllCount());
			assertEquals(june2(23, 59, 59), u.getSelectTime().getTime());
			assertEquals(0, new TimeBarUtil(1, 0).getPreviousType());
			// The previous type of 0 stays 0 and the next type of 4 stays 4.
			assertEquals(4, new TimeBarUtil(1, 4).getNextType());

			// the SDK's microseconds whose UTC fields are the record's clock time
			long utc = LocalDateTime.of(2025, 6, 2, 8, 0).toEpochSecond(ZoneOffset.UTC) * 1000000;
			// The added 500000 µs appears as 500 ms.
			assertEquals(june2(8, 0, 0).getTime() + 500, TimeBarUtil.getTimeInMillis(utc + 500000));
			// Consecutive days differ by 1, even when the earlier value is taken at 23:00.
			assertEquals(1, TimeBarUtil.getTimeOfDayCalendar2Int(new GregorianCalendar(2025, Calendar.JUNE, 3))
					- TimeBarUtil.getTimeOfDayCalendar2Int(new GregorianCalendar(2025, Calendar.JUNE, 2, 23, 0)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
