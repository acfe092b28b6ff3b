/*
 * Robolectric tests of the live view screen against the stub DVR and stub streams. setUp saves and
 * logs in "Home", a 4-channel DVR, and keeps its dvr id, which the StubLive queries (renders,
 * users, subStream, ptzMoves) take together with a zero-based channel index. Tests open
 * LiveActivity with "name"/"count" extras, with an alarm intent, or from the main menu, then press
 * buttons by id. They read each window by finding the VideoViewer whose tag is its index. Stream
 * changes show up later, so tests poll with waitUntil and run the main looper after each click.
 */
package com.dallatia.rxcam.activity;

import static com.dallatia.rxcam.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.media.AudioPlayer;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.stub.StubDvr;
import com.dallatia.rxcam.stub.StubLive;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewidget.CustomRelativeLayout;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

	private EyeHomeDevice home;
	private int dvr;
	private ActivityController<LiveActivity> live;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		home = TestSupport.saveAndLogin("Home", "127.0.0.1", 9000, "admin", "admin", 4);
		dvr = home.getDvrId();
	}

	@After
	public void tearDown() {
		if (live != null) {
			live.pause().stop().destroy();
		}
	}

	@Test
	public void plusPicksAChannelThatLoadsThenPlaysAndDrawsEachFrame() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 0, 0);
		open(shadowOf(main).getNextStartedActivity());

		// The plus button starts the channel picker for a result; the picker is built here as a
		// separate activity from that intent.
		window(0).getmLivePlusImageBtn().performClick();
		Intent pick = shadowOf(live.get()).getNextStartedActivityForResult().intent;
		ChannelSetActivity set = Robolectric.buildActivity(ChannelSetActivity.class, pick).setup().get();
		ExpandableListView devices = set.findViewById(R.id.channelset_list);
		devices.expandGroup(0);
		// With group 0 expanded, flat position 0 is the group row, so position 2 is its second
		// child, the channel with index 1 that the result carries.
		devices.performItemClick(null, 2, 0); // Home, channel 2
		assertTrue(set.isFinishing());
		Intent picked = shadowOf(set).getResultIntent();
		assertEquals("Home", picked.getStringExtra("devicename"));
		assertEquals(1, picked.getIntExtra("channel", -1));

		// Handing the result back first shows the window's progress bar, then the stream plays.
		shadowOf(live.get()).receiveResult(pick, shadowOf(set).getResultCode(), picked);
		assertTrue(window(0).isShowProgressBar());
		waitUntil(() -> playing(0));
		// Counting from the current total requires three new frames, not frames drawn earlier.
		int drawn = StubLive.renders(dvr, 1);
		waitUntil(() -> StubLive.renders(dvr, 1) >= drawn + 3);
	}

	@Test
	public void aFailedStreamStopsItsWindowAndSaysWhy() {
		openAdded("Home", 6); // the DVR has 4 channels
		// Windows 0–3 play the four channels; windows 4 and 5 ask for channels the DVR lacks and
		// stop.
		waitUntil(() -> playing(3) && stopped(4) && stopped(5));
		assertToast(R.string.live_open_stream_fail);

		live.newIntent(alarm("Home", 0)); // a fifth view of the DVR
		// The window first shows progress and only then stops.
		assertTrue(window(4).isShowProgressBar());
		waitUntil(() -> stopped(4));
		assertToast(R.string.live_max_prev_num);

		StubDvr.logout(dvr); // the DVR drops the login
		waitUntil(() -> stopped(0) && stopped(3));
		assertToast(R.string.live_dev_offline);
	}

	@Test
	public void anAddedDevicesChannelsFillTheWindowsAndAnAlarmPlaysItsChannel() {
		openAdded("Home", 2);
		waitUntil(() -> playing(0) && playing(1));
		assertTrue(LiveActivity.isOnLive);

		// After channels 0 and 1 fill windows 0 and 1, the alarm's channel 3 goes to window 2, and
		// exactly one stream of channel 3 runs.
		AppUtil.showAlarmDialog(live.get(), "Home", 3, "Motion", 7, "Alarm");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The confirm button starts an activity; its intent is delivered to the open live screen
		// as a new intent.
		live.newIntent(shadowOf(live.get()).getNextStartedActivity());
		assertTrue(selected(2));
		waitUntil(() -> playing(2));
		assertEquals(1, StubLive.users(dvr, 3));

		// Pausing clears isOnLive; resuming again lets tearDown's pause, stop and destroy start
		// from the resumed state.
		live.pause();
		assertFalse(LiveActivity.isOnLive);
		live.resume();
	}

	@Test
	public void theModeSetsTheWindowsOfAPageAndSwipingTurnsToTheNextChannels() {
		TestSupport.saveAndLogin("Shop", "127.0.0.2", 9000, "admin", "123456", 8);
		openAdded("Shop", 8);
		VideoViewPager pager = live.get().findViewById(R.id.live_viewpager);
		// With 16 windows at 4 per page, page 1 starts at window 4, which the swipe selects.
		assertEquals(4, pager.getAdapter().getCount()); // 16 windows, 4 a page
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(selected(4));
		waitUntil(() -> playing(7));

		click(R.id.live_mode_btn);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.show_six_windows).performClick();
		idle();
		// The same 16 windows at 6 per page round up to 3 pages.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem()); // window 4 is on the first page now
		// A window's grandparent is its cell inside the page layout.
		View big = (View) window(0).getParent().getParent();
		View last = (View) window(5).getParent().getParent();
		MultiViewLayout page = (MultiViewLayout) big.getParent();
		// Six-window mode is a 3-by-3 grid: window 0 spans two thirds each way and window 5 sits
		// at the bottom-right corner. For example, on a page 300 px wide, the big cell is 200 px
		// wide and window 5 starts at x = 200.
		assertEquals(page.getWidth() * 2 / 3, big.getWidth());
		assertEquals(page.getWidth() * 2 / 3, last.getLeft());
		assertEquals(page.getHeight() * 2 / 3, last.getTop());

		// Clicking a window moves the selection away from window 4.
		window(2).performClick();
		assertTrue(selected(2));
		assertFalse(selected(4));
	}

	@Test
	public void stopAndStopAllEndWindowsAndALostDeviceEndsItsWindows() {
		openAdded("Home", 3);
		waitUntil(() -> playing(2));
		window(1).performClick();
		// Stop ends only the selected window 1; stop-all then ends the rest.
		click(R.id.live_stop_btn);
		assertTrue(stopped(1) && playing(0) && playing(2));
		assertEquals(0, StubLive.users(dvr, 1));
		click(R.id.live_stopall_btn);
		assertTrue(stopped(0) && stopped(2));
		assertEquals(0, StubLive.users(dvr, 0));

		// An alarm for channel 0 starts it again, so the login failure below has a live window to
		// end.
		live.newIntent(alarm("Home", 0));
		waitUntil(() -> playing(0));
		// DevicesManager hears the device's login fail and tells the play screen (125)
		StubDvr.post(StubDvr.TYPE_LOGIN, dvr, 0, PlayInfo.NetMsgLoginPasswordError.getValue(), 0);
		idle();
		assertTrue(stopped(0));
		assertEquals(0, StubLive.users(dvr, 0));
		// Unlike a failed stream, a lost login ends the window without a toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void snapshotAndRecordWriteTheirFilesAndRows() throws Exception {
		openAdded("Home", 2);
		waitUntil(() -> playing(0) && playing(1));
		// windows 1 and 2 snapshot and record in the same second, each into its own file
		while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(5);
		for (int index : new int[] { 0, 1 }) {
			// Each window is selected, snapshotted, then has recording turned on.
			window(index).performClick();
			click(R.id.live_snapshot_btn);
			click(R.id.live_record_btn);
		}
		assertToast(R.string.snapshot_done);
		assertEquals(R.drawable.live_record_view_a2, background(R.id.live_record_btn));
		// The latest row comes from window 1, whose channel index 1 is stored as channel 2, as
		// row() asserts.
		String image = row("images");
		assertEquals(320, ImageIO.read(new File(ApplicationAttr.getSnapshotImageDir() + image)).getWidth());
		for (String table : new String[] { "images", "videos" }) {
			// Two distinct file names per table show that the two windows didn't overwrite each
			// other.
			assertEquals(2, DatabaseUtils.longForQuery(DBhelper.getInstance(live.get()).getSqlDB(),
					"select count(distinct filename) from " + table, null));
		}

		File video = new File(ApplicationAttr.getRecordVideoDir() + row("videos"));
		// While recording, the file's start and end times are equal; the 20 ms pause makes the end
		// time written at stop greater.
		String[] times = firstLine(video);
		assertEquals(times[1], times[2]);
		Thread.sleep(20);
		click(R.id.live_record_btn);
		assertEquals(R.drawable.liverecord, background(R.id.live_record_btn));
		times = firstLine(video);
		assertTrue(Long.parseLong(times[2]) > Long.parseLong(times[1]));

		click(R.id.live_stop_btn); // a stopped window takes no snapshot
		click(R.id.live_snapshot_btn);
		assertEquals(image, row("images"));
	}

	@Test
	public void soundOnSendsTheChannelsAudioToThePlayer() throws Exception {
		// As in a fresh process: the player may have been torn down by an earlier test's exit.
		Field player = MobileAPI.class.getDeclaredField("audioPlayer");
		player.setAccessible(true);
		if (!((AudioPlayer) player.get(null)).isAudioPlayerInit()) {
			player.set(null, new AudioPlayer());
		}
		// An array, so the lambda can add to the count.
		final int[] bytes = { 0 };
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			openAdded("Home", 1);
			waitUntil(() -> playing(0));
			int drawn = StubLive.renders(dvr, 0);
			waitUntil(() -> StubLive.renders(dvr, 0) >= drawn + 3);
			// Frames are being drawn, yet no audio reaches the player while sound is off.
			assertEquals(0, bytes[0]);
			click(R.id.live_sound_btn);
			assertEquals(R.drawable.sound_on, background(R.id.live_sound_btn));
			waitUntil(() -> bytes[0] > 0);
		} finally {
			// Removed even on failure, so the listener can't count audio in later tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void ptzArrowsMoveTheCameraFromPressToRelease() {
		openAdded("Home", 1);
		waitUntil(() -> playing(0));
		click(R.id.live_ptz_btn);
		ViewGroup layout = (ViewGroup) window(0).getParent().getParent();
		assertEquals(View.VISIBLE, layout.findViewById(R.id.ptz_arrow_tool_layout).getVisibility());
		View up = layout.findViewById(R.id.ptzarrowup_btn);
		// Counts the moves already logged, so only this press and release are compared.
		int before = StubLive.ptzMoves(dvr, 0).size();
		touch(up, MotionEvent.ACTION_DOWN, 5);
		// isOnTouch is set while the arrow is held and cleared on release.
		assertTrue(((MultiViewLayout) layout.getParent()).isOnTouch);
		touch(up, MotionEvent.ACTION_UP, 5);
		assertFalse(((MultiViewLayout) layout.getParent()).isOnTouch);
		List<String> moves = StubLive.ptzMoves(dvr, 0);
		assertEquals(Arrays.asList("up start", "up stop"), moves.subList(before, moves.size()));
	}

	@Test
	public void theStreamButtonRestartsTheWindowWithTheOtherStream() {
		openAdded("Home", 1);
		waitUntil(() -> playing(0));
		// The window starts on stream 1; the button then reads "Main" and the window restarts on
		// stream 0.
		assertEquals(1, StubLive.subStream(dvr, 0));
		click(R.id.live_playtype_btn);
		assertEquals("Main", ((android.widget.Button) live.get().findViewById(R.id.live_playtype_btn)).getText().toString());
		waitUntil(() -> playing(0) && StubLive.subStream(dvr, 0) == 0);
	}

	// ------------------------------------------------------------------ helpers

	private void open(Intent intent) {
		live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
		// Runs posted work, so the windows exist before a test looks them up.
		idle();
	}

	private void openAdded(String name, int count) {
		open(new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
				.putExtra("name", name).putExtra("count", count));
	}

	/** As the alarm dialog and notifications open the live screen. */
	private static Intent alarm(String name, int channel) {
		return new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
				.putExtra("push", true).putExtra("devicename", name).putExtra("channel", channel);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		live.get().findViewById(id).performClick();
		idle();
	}

	private VideoViewer window(int index) {
		return find(live.get().getWindow().getDecorView(), index);
	}

	private static VideoViewer find(View view, int index) {
		// Depth-first search of the view tree by an Integer tag; it returns null when no window
		// carries that index.
		if (view instanceof VideoViewer && Integer.valueOf(index).equals(view.getTag())) {
			return (VideoViewer) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			VideoViewer found = find(((ViewGroup) view).getChildAt(i), index);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean playing(int index) {
		// A hidden plus layout means the window is showing a stream; a visible plus button means
		// it is stopped.
		return window(index).getShowLivePlusLayout().getVisibility() == View.GONE;
	}

	private boolean stopped(int index) {
		return window(index).getmLivePlusImageBtn().getVisibility() == View.VISIBLE;
	}

	private boolean selected(int index) {
		return ((CustomRelativeLayout) window(index).findViewById(R.id.video_select_bg)).isSelect();
	}

	private int background(int id) {
		return shadowOf(live.get().findViewById(id).getBackground()).getCreatedFromResId();
	}

	private void assertToast(int res) {
		assertEquals(live.get().getString(res), ShadowToast.getTextOfLatestToast());
	}

	/** The last row of a media table: its device and channel checked, its file name returned. */
	private static String row(String table) {
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB()
				.rawQuery("select devicename, channel, filename from " + table + " order by id desc", null);
		assertTrue(c.moveToFirst());
		assertEquals("Home", c.getString(0));
		assertEquals(2, c.getInt(1));
		String name = c.getString(2);
		c.close();
		return name;
	}

	private static String[] firstLine(File file) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			// The stub's record files begin with a "RXCAM-STUB-RECORD" line followed by two times.
			String[] f = in.readLine().split(" ");
			assertEquals("RXCAM-STUB-RECORD", f[0]);
			return f;
		}
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time, event time, action, x, y = 5, meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
		idle();
	}

	private static void swipeLeft(View pager) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth();
		int y = pager.getHeight() / 2;
		// Down at w − 10, ten moves 30 ms apart of (w − 20)/10 px each, then up at x = 10 after
		// 330 ms. For example, w = 320 goes 310, 280, … 10.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, w - 10 - i * (w - 20) / 10f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}
}
