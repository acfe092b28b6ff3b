/*
 * Robolectric tests of the snapshot manager screen, reached through the main menu. Each test first
 * writes PNG files into the snapshot directory, each with a matching row in the images table. It
 * then opens the screen from MainActivity, so the screen gets the same intent the menu sends, and
 * drives the grid, the full-size view and its buttons. The grid is expected to list the newest
 * snapshot first, so position 0 is the 2025_06_03 file. Native graphics mode makes real bitmaps,
 * so the tests can assert their decoded widths.
 */
package com.dallatia.rxcam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.TestSupport;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapShotManagerActivityTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		// The database path is set here because snapshot() inserts rows through DBhelper before
		// any activity has started.
		AppUtil.initDBPath(RuntimeEnvironment.getApplication());
	}

	/** A 640x480 snapshot with its row in images. */
	private static File snapshot(String name, String device, int channel) throws Exception {
		File file = new File(ApplicationAttr.getSnapshotImageDir(), name);
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
		// The leading null fills the first column, the id the delete test later counts. Device,
		// channel and file name fill the remaining three columns in that order, so the screen can
		// show "Shop  Channel 5".
		DBhelper.getInstance(RuntimeEnvironment.getApplication()).getSqlDB().execSQL(
				"insert into images values(null,?,?,?)", new Object[] { device, channel, name });
		return file;
	}

	/**
	 * Clicks position 3 of the main menu list and checks which activity it started. The screen is
	 * then built from that exact intent, so any extras the menu adds reach it.
	 */
	private static SnapShotManagerActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.mainmenulistview)).performItemClick(null, 3, 3);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SnapShotManagerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SnapShotManagerActivity.class, next).setup().get();
	}

	private static View cell(GridView grid, int pos) {
		// Passes no view to reuse, so every call binds the cell anew. This is how repeated polls
		// in waitUntil can see a thumbnail that loads later.
		return grid.getAdapter().getView(pos, null, grid);
	}

	private static Bitmap bitmap(ImageView view) {
		// Gives null while no drawable is set; otherwise it casts to BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String text(SnapShotManagerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void menuImagesShowsThumbnailsTapShowsOneFullSizeAndNextTheNext() throws Exception {
		snapshot("2025_06_02_08_00_00.png", "Home", 1);
		snapshot("2025_06_03_09_30_00.png", "Shop", 5);
		SnapShotManagerActivity activity = open();
		GridView grid = activity.findViewById(R.id.snapshotgridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Thumbnails appear asynchronously. The test waits on the last cell, then expects cell 0's
		// image to be scaled from 640 wide down to at most 160.
		TestSupport.waitUntil(() -> bitmap(cell(grid, 1).findViewById(R.id.snapshot_grid_img)) != null);
		assertTrue(bitmap(cell(grid, 0).findViewById(R.id.snapshot_grid_img)).getWidth() <= 160);
		// Cell 0 holds the newer file, whose name 2025_06_03_09_30_00.png is shown as "2025-06-03
		// 09:30:00".
		assertEquals("2025-06-03 09:30:00",
				((TextView) cell(grid, 0).findViewById(R.id.snapshot_grid_text)).getText().toString());

		grid.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.snapshot_full_layout).getVisibility());
		// The full-size view keeps the original 640 width. Its caption is device, channel and
		// date, joined by two spaces.
		assertEquals(640, bitmap(activity.findViewById(R.id.snapshot_full_img)).getWidth());
		assertEquals("Shop  Channel 5  2025-06-03 09:30:00", text(activity, R.id.snapshot_full_text));

		// With two snapshots, next goes from Shop (the newest) to Home, and a second next wraps
		// back to Shop.
		activity.findViewById(R.id.snapshot_next_btn).performClick();
		TestSupport.waitUntil(() -> text(activity, R.id.snapshot_full_text).startsWith("Home"));
		activity.findViewById(R.id.snapshot_next_btn).performClick();
		TestSupport.waitUntil(() -> text(activity, R.id.snapshot_full_text).startsWith("Shop"));

		((HeadLayout) activity.findViewById(R.id.snapshotmanager_head)).undo_layout.performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void deleteRemovesTheFileAndItsRowThenShowsTheNextOrTheGrid() throws Exception {
		File older = snapshot("2025_06_02_08_00_00.png", "Home", 1);
		File newer = snapshot("2025_06_03_09_30_00.png", "Shop", 5);
		SnapShotManagerActivity activity = open();
		GridView grid = activity.findViewById(R.id.snapshotgridview);
		grid.performItemClick(null, 0, 0);

		activity.findViewById(R.id.snapshot_del_btn).performClick();
		// Confirms the delete dialog with its positive button through the record manager test's
		// helper.
		RecordManagerActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
		// Only the shown file is deleted. The remaining snapshot, Home, becomes the full-size one.
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Home  Channel 1  2025-06-02 08:00:00", text(activity, R.id.snapshot_full_text));

		activity.findViewById(R.id.snapshot_del_btn).performClick();
		RecordManagerActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(older.exists());
		// Deleting the last snapshot empties the adapter, brings the grid back and leaves no row
		// in images.
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getVisibility());
		Cursor rows = DBhelper.getInstance(activity).getSqlDB().rawQuery("select id from images", null);
		assertEquals(0, rows.getCount());
		rows.close();
	}
}
