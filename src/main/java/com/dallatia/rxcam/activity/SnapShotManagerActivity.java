/*
 * Lists the snapshots stored in the "images" table, newest first, in a grid, and shows one full
 * size on a tap, with buttons for the next image and for deleting it. getImages fills imageList on
 * the main thread, then decodes thumbnails on a worker thread into thumbMap and posts
 * SNAPSHOT_GRID_VIEW_REFRESH so the adapter rebinds its cells. currentIndex is the one piece of
 * mode state: -1 while the grid shows, otherwise the index of the full image, and back, next and
 * delete all check it. ProcessHandler runs every message on the main thread through a weak
 * reference, and onDestroy clears localHandler so the worker stops posting.
 */
package com.dallatia.rxcam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.viewidget.Intents;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshots on this phone: list, view and delete.
 */
public class SnapShotManagerActivity extends AppBaseActivity {
	private static final int THUMB_WIDTH = 120;
	private GridView gridView = null;
	private ImageAdapter imageAdapter = null;
	private View fullLayout;
	private ImageView fullImg;
	private TextView fullText;
	// each image: id, devicename, channel (1-based), filename
	private List<String[]> imageList = new ArrayList<String[]>();
	// thumbnails by file name, decoded off the main thread
	private Map<String, Bitmap> thumbMap = new ConcurrentHashMap<String, Bitmap>();
	private int currentIndex = -1;
	private DBhelper helper = null;
	private Handler localHandler = null;

	// decoded at about THUMB_WIDTH pixels wide
	private static Bitmap decodeThumb(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, with no pixels, so the sample size can be
		// chosen before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A 640-pixel-wide file gives 640 / 120 = 5. A file under 120 wide gives 0, which max
		// raises to 1, meaning no reduction.
		opts.inSampleSize = Math.max(1, opts.outWidth / THUMB_WIDTH);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	// newest first: the names begin with their time
	private void getImages() {
		imageList.clear();
		Cursor cursor = helper.getSqlDB().rawQuery(
				"select id,devicename,channel,filename from images order by filename desc", null);
		while (cursor.moveToNext()) {
			imageList.add(new String[] { cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3) });
		}
		cursor.close();

		// The worker walks a copy, because delImage may remove entries from imageList on the main
		// thread while decoding runs.
		final List<String[]> images = new ArrayList<String[]>(imageList);
		new Thread() {
			@Override
			public void run() {
				for (String[] image : images) {
					Bitmap thumb = decodeThumb(ApplicationAttr.getSnapshotImageDir() + image[3]);
					// decodeFile returns null for a missing or unreadable file, and
					// ConcurrentHashMap rejects null values, so these are skipped.
					if (thumb != null) {
						thumbMap.put(image[3], thumb);
					}
				}
				// The field is read once into a local, since onDestroy can set it to null between
				// the check and the send.
				Handler handler = localHandler;
				if (handler != null) {
					handler.sendEmptyMessage(Intents.SNAPSHOT_GRID_VIEW_REFRESH);
				}
			}
		}.start();
	}

	private void showImage(int index) {
		// Any value of 0 or more puts the screen in full-image mode, which onBackPressed, the
		// delete dialog and the next message test.
		currentIndex = index;
		String[] image = imageList.get(index);
		fullImg.setImageBitmap(BitmapFactory.decodeFile(ApplicationAttr.getSnapshotImageDir() + image[3]));
		fullText.setText(image[1] + "  " + getString(R.string.channel) + " " + image[2] + "  "
				+ RecordManagerActivity.getFileTime(image[3]));
		gridView.setVisibility(View.GONE);
		fullLayout.setVisibility(View.VISIBLE);
	}

	private void hideImage() {
		currentIndex = -1;
		// Drops the full-size bitmap so the image view no longer holds it while the grid is shown.
		fullImg.setImageBitmap(null);
		fullLayout.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	// 删除快照: the file and its row; the next one is shown, or the grid when none is left
	private void delImage(int index) {
		// The thumbnail, file and database row are all keyed by this entry, so it is taken out of
		// the list first and its fields are reused below.
		String[] image = imageList.remove(index);
		thumbMap.remove(image[3]);
		new File(ApplicationAttr.getSnapshotImageDir() + image[3]).delete();
		helper.getSqlDB().execSQL("delete from images where id=?", new Object[] { image[0] });
		if (imageList.isEmpty()) {
			hideImage();
		} else {
			// With three images, deleting index 1 shows the old index 2, now at 1. Deleting index
			// 2 wraps to 2 % 2 = 0, the newest one.
			showImage(index % imageList.size());
		}
		// The grid must rebind because its count changed, even while it is hidden behind the full
		// image.
		localHandler.sendEmptyMessage(Intents.SNAPSHOT_GRID_VIEW_REFRESH);
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.snapshotgridview);
		fullLayout = findViewById(R.id.snapshot_full_layout);
		fullImg = (ImageView) findViewById(R.id.snapshot_full_img);
		fullText = (TextView) findViewById(R.id.snapshot_full_text);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImage(position);
			}
		});
		findViewById(R.id.snapshot_next_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				localHandler.sendEmptyMessage(Intents.SNAPSHOT_PLAY_NEXT_IMAGE);
			}
		});
		findViewById(R.id.snapshot_del_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(SnapShotManagerActivity.this)
						.setTitle(R.string.image_delete)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes only while an image is shown full size, using the index
								// that is current when the dialog is confirmed.
								if (currentIndex >= 0) {
									delImage(currentIndex);
								}
							}
						}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});
	}

	class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return imageList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.snapshot_grid_item, null);
				holder = new ViewHolder();
				holder.thumbImg = (ImageView) convertView.findViewById(R.id.snapshot_grid_img);
				holder.timeText = (TextView) convertView.findViewById(R.id.snapshot_grid_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String fileName = imageList.get(pos)[3];
			// The thumbnail may not be decoded yet, so the cell stays empty until the refresh
			// message rebinds it.
			holder.thumbImg.setImageBitmap(thumbMap.get(fileName));
			holder.timeText.setText(RecordManagerActivity.getFileTime(fileName));
			return convertView;
		}

		class ViewHolder {
			ImageView thumbImg;
			TextView timeText;
		}
	}

	private void setHeadListener() {
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.snapshotmanager_head);
		headLayout.setTitle(R.string.undo, R.string.menu_images_title, 0);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// back from a full-size image returns to the grid
	@Override
	public void onBackPressed() {
		if (currentIndex >= 0) {
			hideImage();
		} else {
			// In grid mode, back leaves the screen as usual.
			super.onBackPressed();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshotmanager);
		helper = DBhelper.getInstance(this);
		localHandler = new ProcessHandler(this);
		initView();
		setHeadListener();
		imageAdapter = new ImageAdapter(this);
		gridView.setAdapter(imageAdapter);
		getImages();
	}

	protected void onDestroy() {
		// With the field null, the worker thread sends no refresh message once the screen is gone.
		localHandler = null;
		super.onDestroy();
	}

	static class ProcessHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding on to a destroyed activity, and
		 * handleMessage ignores messages once it has been collected.
		 */
		WeakReference<SnapShotManagerActivity> mWeakReference;

		public ProcessHandler(SnapShotManagerActivity activity) {
			mWeakReference = new WeakReference<SnapShotManagerActivity>(activity);
		}

		public void handleMessage(Message message) {
			SnapShotManagerActivity activity = mWeakReference.get();
			if (activity != null) {
				switch (message.what) {
					case Intents.SNAPSHOT_GRID_VIEW_REFRESH:
						activity.imageAdapter.notifyDataSetChanged();
						break;
					case Intents.SNAPSHOT_PLAY_NEXT_IMAGE:
						if (activity.currentIndex >= 0) {
							// Wraps around: with 4 images, index 3 goes to (3 + 1) % 4 = 0.
							activity.showImage((activity.currentIndex + 1) % activity.imageList.size());
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
