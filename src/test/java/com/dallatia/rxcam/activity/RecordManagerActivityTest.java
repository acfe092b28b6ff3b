/*
 * Robolectric tests of the local recordings screen. They cover the list built from files and the
 * videos table in newest-first order, and local playback through MobileAPI with pause, seek, step,
 * speed and sound. They also cover the end of a file, failure on a missing or unreadable file, and
 * deletion by long press. record() writes a file into the record directory whose first line
 * carries a start and an end in milliseconds, and inserts the matching videos row. open() goes
 * through the main menu each time, so the list reflects the files present at that moment.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.stub.StubLive;
import com.dallatia.rxcam.stub.StubLocal;
import com.dallatia.rxcam.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerActivityTest {
	/**
	 * This is the start time written into every file header. The end written is T0 plus the
	 * length, so the length becomes the playback duration: 90000 ms is 90 s.
	 */
	private static final long T0 = 1748851200000L;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		// This runs before any record() call uses DBhelper or ApplicationAttr's record directory.
		AppUtil.initDBPath(RuntimeEnvironment.getApplication());
	}

	/** A recording as the stand-in writes it (90 s unless said), with its row in videos. */
	private static File record(String name, String device, int channel, long length) throws Exception {
		File file = new File(ApplicationAttr.getRecordVideoDir(), name);
		// The header line is the tag, the start and the end, separated by spaces. A second line
		// follows as the body.
		Files.write(file.toPath(), ("RXCAM-STUB-RECORD " + T0 + " " + (T0 + length) + "\nframes\n").getBytes());
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB().execSQL(
				"insert into videos values(null,?,?,?)", new Object[] { device, channel, name });
		return file;
	}

	private static RecordManagerActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 2, 2);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RecordManagerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(RecordManagerActivity.class, next).setup().get();
	}

	private static String row(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static View play(RecordManagerActivity activity, int pos) {
		((ListView) activity.findViewById(R.id.recordlistview)).performItemClick(null, pos, pos);
		View panel = activity.findViewById(R.id.local_play_layout);
		// Playback starts asynchronously, and the panel becomes visible once it has begun.
		TestSupport.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
		return panel;
	}

	static void answer(int button) {
		// This clicks the given button of the newest dialog, then drains the looper so the click's
		// posted work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int videoRows(String name) {
		Cursor c = DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB()
				.rawQuery("select id from videos where filename=?", new String[] { name });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void menuRecordListsNewestFirstWithDeviceChannelAndFileTime() throws Exception {
		assertEquals(0, ((ListView) open().findViewById(R.id.recordlistview)).getAdapter().getCount());

		record("2025_06_02_08_00_00.264", "Home", 1, 90000);
		// A suffix after the timestamp in the file name does not affect the time shown.
		record("2025_06_10_21_05_09Shop.264", "Shop", 8, 90000);
		record("2024_12_31_23_59_59.264", "Home", 2, 90000);
		ListView list = open().findViewById(R.id.recordlistview);
		assertEquals(3, list.getAdapter().getCount());
		// Rows are ordered by file time, newest first (2025-06-10, then 2025-06-02, then
		// 2024-12-31), not by insert order.
		assertEquals("Shop", row(list, 0, R.id.record_device_text));
		assertEquals("Channel 8", row(list, 0, R.id.record_channel_text));
		assertEquals("2025-06-10 21:05:09", row(list, 0, R.id.record_time_text));
		assertEquals("2025-06-02 08:00:00", row(list, 1, R.id.record_time_text));
		assertEquals("2024-12-31 23:59:59", row(list, 2, R.id.record_time_text));
	}

	@Test
	public void aTapPlaysWithProgressPauseSeekAndStop() throws Exception {
		record("2025_06_02_08_00_00.264", "Home", 1, 90000);
		RecordManagerActivity activity = open();
		// Taking the frame count before play lets the wait below require a new frame from this
		// playback.
		int drawn = StubLive.renders(0, 0);
		View panel = play(activity, 0);
		TestSupport.waitUntil(() -> StubLive.renders(0, 0) > drawn);
		SeekBar bar = activity.findViewById(R.id.local_play_seekbar);
		TextView time = activity.findViewById(R.id.local_play_time);
		// The bar maximum is the duration in seconds: 90000 ms gives 90.
		assertEquals(90, bar.getMax());
		// The label reads current position / duration as hh:mm:ss.
		TestSupport.waitUntil(() -> time.getText().toString().equals("00:00:01 / 00:01:30"));

		Button pause = activity.findViewById(R.id.local_play_pause);
		pause.performClick();
		assertEquals("Resume", pause.getText().toString());
		long held = MobileAPI.getInstance().getLocalTime();
		Thread.sleep(300);
		// While paused, the player's time does not move over 300 ms.
		assertEquals(held, MobileAPI.getInstance().getLocalTime());
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());

		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(60);
		drag.onStopTrackingTouch(bar);
		// A drag ending at 60 seeks there, and the label starts at 00:01:00 at once.
		assertTrue(time.getText().toString().startsWith("00:01:00"));

		activity.findViewById(R.id.local_play_stop).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Stop hides the panel and resets the player's time to 0.
		assertEquals(0, MobileAPI.getInstance().getLocalTime());
	}

	@Test
	public void speedStepAndSoundGoToThePlayer() throws Exception {
		record("2025_06_02_08_00_00.264", "Home", 1, 90000);
		RecordManagerActivity activity = open();
		play(activity, 0);
		Button pause = activity.findViewById(R.id.local_play_pause);
		pause.performClick();
		long t = MobileAPI.getInstance().getLocalTime();
		activity.findViewById(R.id.local_play_step).performClick();
		// One step while paused advances exactly one frame and leaves the pause button reading
		// "Resume".
		assertEquals(t + StubLocal.FRAME_MS, MobileAPI.getInstance().getLocalTime());
		assertEquals("Resume", pause.getText().toString());

		Button ff = activity.findViewById(R.id.local_play_ff);
		assertEquals("x1", ff.getText().toString());
		ff.performClick();
		ff.performClick();
		// Each press doubles the speed: x1, then x2, then x4.
		assertEquals("x4", ff.getText().toString());
		pause.performClick();
		t = MobileAPI.getInstance().getLocalTime();
		Thread.sleep(500);
		// At x4, 500 ms should play about 2000 ms. The 1900 bound leaves some slack.
		assertTrue(MobileAPI.getInstance().getLocalTime() - t >= 1900);

		// Playback starts muted, and the sound button unmutes it.
		assertTrue(StubLocal.isMuted());
		activity.findViewById(R.id.local_play_sound).performClick();
		assertFalse(StubLocal.isMuted());
	}

	@Test
	public void theEndOfTheFileEndsPlayback() throws Exception {
		// A 1500 ms file ends soon after playback starts.
		record("2025_06_02_08_00_00.264", "Home", 1, 1500);
		RecordManagerActivity activity = open();
		View panel = play(activity, 0);
		TestSupport.waitUntil(() -> panel.getVisibility() == View.GONE);
		assertEquals("Playback finished", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MobileAPI.getInstance().getLocalTime());
	}

	@Test
	public void aFileThatIsGoneOrNoRecordingFails() throws Exception {
		// The row stays in the list, but its file is gone.
		record("2025_06_02_08_00_00.264", "Home", 1, 90000).delete();
		// The row's file is overwritten with bytes that lack the header line.
		Files.write(record("2025_06_03_08_00_00.264", "Home", 1, 90000).toPath(), "PNG".getBytes());
		RecordManagerActivity activity = open();
		ListView list = activity.findViewById(R.id.recordlistview);
		// Newest first, position 0 is the 06-03 file without a header and position 1 is the
		// deleted 06-02 file.
		for (int pos = 0; pos < 2; pos++) {
			// Resetting the toasts makes each wait depend on this click's toast, not the previous
			// one.
			ShadowToast.reset();
			list.performItemClick(null, pos, pos);
			TestSupport.waitUntil(() -> "Playback failed".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, activity.findViewById(R.id.local_play_layout).getVisibility());
		}
	}

	@Test
	public void deleteRemovesTheFileAndItsRowOnly() throws Exception {
		File older = record("2025_06_02_08_00_00.264", "Home", 1, 90000);
		File newer = record("2025_06_03_08_00_00.264", "Home", 1, 90000);
		RecordManagerActivity activity = open();
		ListView list = activity.findViewById(R.id.recordlistview);

		// Row 0 is the newer 06-03 file. The negative answer leaves it in place.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(newer.exists());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(newer.exists());
		// Only the deleted file's videos row goes; the older file and its row remain, and the list
		// shrinks to one.
		assertEquals(0, videoRows(newer.getName()));
		assertTrue(older.exists());
		assertEquals(1, videoRows(older.getName()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("2025-06-02 08:00:00", row(list, 0, R.id.record_time_text));
	}
}
