/*
 * Lists the recordings saved in the local database's videos table and plays them back with the
 * SDK's local player. A tap starts playback on a worker thread, and its result returns through
 * ProcessHandler, which on success shows the player panel and starts a timer that posts a seek-bar
 * refresh every 500 ms. Frames arrive through DataUpdater as render requests, which are also
 * turned into handler messages, so all view work stays on the main thread. stopPlay ends the timer
 * and the player and hides the panel; a long press deletes a recording after a confirmation.
 */
package com.dallatia.rxcam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recorded videos on this phone: list, local playback and delete.
 */
public class RecordManagerActivity extends AppBaseActivity implements DataObserver {
	/**
	 * Fast-forward factors that the FF button cycles through; index 0 (x1) is restored each time
	 * playback starts.
	 */
	private static final int[] playSpeeds = { 1, 2, 4, 8 };
	private ListView listView = null;
	private RecordAdapter recordAdapter = null;
	// each record: id, devicename, channel (1-based), filename
	private List<String[]> recordList = new ArrayList<String[]>();
	private DBhelper helper = null;
	private MobileAPI mobileApi = null;
	private Handler localHandler = null;
	private Timer refreshSeekBarTimer;
	private LinearLayout playLayout;
	private OpenGLSurfaceView playView;
	private SeekBar playSeekBar;
	private TextView playTimeText;
	private Button playPauseBtn, playFFBtn;
	private ImageView playSoundImg;
	// start and end of the recording being played, in milliseconds
	private long[] playRange = new long[2];
	/**
	 * isDraging freezes seek-bar updates while the thumb is held; AudioOpen outlives a single
	 * playback and is applied again by showPlay.
	 */
	private boolean isPlaying = false, isPaused = false, isDraging = false, AudioOpen = false;
	private int playSpeedIndex = 0;

	/**
	 * File names start with the time they were made, yyyy_MM_dd_HH_mm_ss (AppUtil.getMediaFileName);
	 * it is shown as yyyy-MM-dd HH:mm:ss.
	 */
	static String getFileTime(String fileName) {
		// A null name, or one shorter than the 19-character time prefix, comes back unchanged.
		if (fileName == null || fileName.length() < 19)
			return fileName;
		// Characters 0 to 9 are the date and 11 to 18 the time; the underscore at index 10 becomes
		// a space.
		return fileName.substring(0, 10).replace('_', '-') + " " + fileName.substring(11, 19).replace('_', ':');
	}

	private static String formatSeconds(long millis) {
		long sec = millis / 1000;
		// For example, 3725000 ms is 3725 s, shown as 01:02:05; hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	// newest first: the names begin with their time
	private void getRecords() {
		recordList.clear();
		Cursor cursor = helper.getSqlDB().rawQuery(
				"select id,devicename,channel,filename from videos order by filename desc", null);
		// Every column, the integer id and channel included, is read as a string; record[0] is
		// later bound back as the delete key.
		while (cursor.moveToNext()) {
			recordList.add(new String[] { cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3) });
		}
		cursor.close();
	}

	// 删除录像: the file and its row
	private void delRecord(int pos) {
		// The list entry is removed first, so pos must be a valid index; the long-click dialog
		// checks that before calling.
		String[] record = recordList.remove(pos);
		new File(ApplicationAttr.getRecordVideoDir() + record[3]).delete();
		helper.getSqlDB().execSQL("delete from videos where id=?", new Object[] { record[0] });
		recordAdapter.notifyDataSetChanged();
	}

	private void startPlay(final String fileName) {
		stopPlay();
		// localStart runs off the main thread; its outcome is posted to the handler, which calls
		// showPlay on success.
		new Thread() {
			@Override
			public void run() {
				int ret = mobileApi.localStart(ApplicationAttr.getRecordVideoDir() + fileName);
				// The handler is read once into a local because onDestroy sets the field to null;
				// a result arriving after that is dropped.
				Handler handler = localHandler;
				if (handler != null) {
					handler.sendEmptyMessage(ret < 0 ? Intents.ACTION_LOCAL_PLAY_FAIL
							: Intents.ACTION_LOCAL_PLAY_SUCCESS);
				}
			}
		}.start();
	}

	private void showPlay() {
		// playRange must be filled before the seek-bar maximum and the time text are computed from
		// it.
		mobileApi.getLocalRange(playRange);
		isPlaying = true;
		isPaused = false;
		playSpeedIndex = 0;
		// 0 unmutes and 1 mutes, following the sound toggle.
		mobileApi.localPlayMute(AudioOpen ? 0 : 1);
		// The bar counts whole seconds: a range from 5000 to 95500 ms gives a maximum of 90.
		playSeekBar.setMax((int) ((playRange[1] - playRange[0]) / 1000));
		playPauseBtn.setText(R.string.local_play_pause);
		playFFBtn.setText("x" + playSpeeds[playSpeedIndex]);
		// the local player draws as device 0, channel 0, as its render requests say
		playView.setRenderDevice(0, 0);
		playView.setClearFlag(false);
		playLayout.setVisibility(View.VISIBLE);
		refreshSeekBar();

		// The timer thread cannot touch views, so it only posts a refresh message.
		refreshSeekBarTimer = new Timer();
		refreshSeekBarTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Handler handler = localHandler;
				if (handler != null) {
					handler.sendEmptyMessage(Intents.ACTION_LOCAL_PLAY_REFRESH_SEEKBAR);
				}
			}
		}, 500, 500);
	}

	private void refreshSeekBar() {
		if (!isPlaying)
			return;
		long time = mobileApi.getLocalTime();
		// While the user drags, the bar leaves the thumb where the finger is, but the time text
		// still advances.
		if (!isDraging)
			playSeekBar.setProgress((int) ((time - playRange[0]) / 1000));
		playTimeText.setText(formatSeconds(time - playRange[0]) + " / "
				+ formatSeconds(playRange[1] - playRange[0]));
		// the end of the file ends playback
		if (time >= playRange[1])
			localHandler.sendEmptyMessage(Intents.ACTION_LOCAL_PLAY_END);
	}

	private void stopPlay() {
		// Can be called when nothing plays. The timer is cancelled first so no further refresh is
		// posted, and localStop is called only for a playback that showPlay started.
		if (refreshSeekBarTimer != null) {
			refreshSeekBarTimer.cancel();
			refreshSeekBarTimer = null;
		}
		if (isPlaying) {
			isPlaying = false;
			mobileApi.localStop();
		}
		playView.setClearFlag(true);
		playLayout.setVisibility(View.GONE);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.recordlistview);
		playLayout = (LinearLayout) findViewById(R.id.local_play_layout);
		playView = (OpenGLSurfaceView) findViewById(R.id.local_play_view);
		playSeekBar = (SeekBar) findViewById(R.id.local_play_seekbar);
		playTimeText = (TextView) findViewById(R.id.local_play_time);
		playPauseBtn = (Button) findViewById(R.id.local_play_pause);
		playFFBtn = (Button) findViewById(R.id.local_play_ff);
		playSoundImg = (ImageView) findViewById(R.id.local_play_sound);

		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isPaused) {
					mobileApi.localResume();
					playPauseBtn.setText(R.string.local_play_pause);
				} else {
					mobileApi.localPause();
					playPauseBtn.setText(R.string.local_play_resume);
				}
				// isPaused flips after the call, so the button text shows the action the next
				// press will take.
				isPaused = !isPaused;
			}
		});
		playFFBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Wraps after x8: index 3 becomes (3 + 1) % 4 = 0, back to x1.
				playSpeedIndex = (playSpeedIndex + 1) % playSpeeds.length;
				mobileApi.localPlayFF(playSpeeds[playSpeedIndex]);
				playFFBtn.setText("x" + playSpeeds[playSpeedIndex]);
			}
		});
		// one frame on, and paused there
		findViewById(R.id.local_play_step).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mobileApi.localStep();
				isPaused = true;
				playPauseBtn.setText(R.string.local_play_resume);
				// The frame is drawn here because the handler skips drawing while paused.
				playView.DrawFrame();
				refreshSeekBar();
			}
		});
		playSoundImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudioOpen = !AudioOpen;
				mobileApi.localPlayMute(AudioOpen ? 0 : 1);
				playSoundImg.setBackgroundResource(AudioOpen ? R.drawable.sound_on : R.drawable.sound_off);
			}
		});
		findViewById(R.id.local_play_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
			}
		});
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				isDraging = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is in seconds from the start, and 1000L keeps the product a long. With
				// a start of 10000 ms and a progress of 30, the seek goes to 40000 ms.
				mobileApi.localSeek(playRange[0] + seekBar.getProgress() * 1000L);
				isDraging = false;
				refreshSeekBar();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startPlay(recordList.get(position)[3]);
			}
		});
		// 长按列表弹出删除框
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				new AlertDialog.Builder(RecordManagerActivity.this)
						.setTitle(R.string.record_delete)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The list can be reloaded or shortened while the dialog is open;
								// an index past its end does nothing.
								if (pos < recordList.size()) {
									delRecord(pos);
								}
							}
						}).setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			}
		});
	}

	class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RecordAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return recordList.size();
		}

		public Object getItem(int position) {
			// Items are the positions themselves; getView reads recordList directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so the child views are looked up
			// only once for each inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.record_listview_item, null);
				holder = new ViewHolder();
				holder.deviceText = (TextView) convertView.findViewById(R.id.record_device_text);
				holder.channelText = (TextView) convertView.findViewById(R.id.record_channel_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.record_time_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String[] record = recordList.get(pos);
			holder.deviceText.setText(record[1]);
			// The channel is shown as stored, already 1-based.
			holder.channelText.setText(getString(R.string.channel) + " " + record[2]);
			holder.timeText.setText(getFileTime(record[3]));
			return convertView;
		}

		class ViewHolder {
			TextView deviceText, channelText, timeText;
		}
	}

	private void setHeadListener() {
		HeadLayout headLayout = (HeadLayout) findViewById(R.id.recordmanager_head);
		headLayout.setTitle(R.string.undo, R.string.menu_record_title, 0);
		headLayout.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordmanager);
		helper = DBhelper.getInstance(this);
		mobileApi = MobileAPI.getInstance();
		initView();
		setHeadListener();
		// The handler is created only after initView has found the views it will touch.
		localHandler = new ProcessHandler(this);
		// frames of local playback arrive as render requests
		DataUpdater.getInstance().registerObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is made once, but the list is reloaded on every resume so that recordings
		// added meanwhile appear.
		if (recordAdapter == null) {
			recordAdapter = new RecordAdapter(this);
			listView.setAdapter(recordAdapter);
		}
		getRecords();
		recordAdapter.notifyDataSetChanged();
		// playView's onResume and onPause are paired with the activity's.
		playView.onResume();
	}

	@Override
	protected void onPause() {
		// Playback and its timer end whenever the screen leaves the front.
		stopPlay();
		playView.onPause();
		super.onPause();
	}

	protected void onDestroy() {
		DataUpdater.getInstance().unRegisterObserver(this);
		// With the handler null, late posts from the playback thread or from viewUpdate are
		// dropped.
		localHandler = null;
		super.onDestroy();
	}

	@Override
	public void viewUpdate(int viewId, int status) {
		// Frame notices are only posted from here; the handler draws just while playing and not
		// paused.
		Handler handler = localHandler;
		if (handler != null) {
			handler.sendEmptyMessage(Intents.ACTION_REFRESH_VIDEO_VIEW);
		}
	}

	@Override
	public void ViewInfoUpdate(int type, int msg, int param, int dvrId, int channel) {
	}

	static class ProcessHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep the activity alive; once it is
		 * collected, its messages are ignored.
		 */
		WeakReference<RecordManagerActivity> mWeakReference;

		public ProcessHandler(RecordManagerActivity activity) {
			mWeakReference = new WeakReference<RecordManagerActivity>(activity);
		}

		public void handleMessage(Message message) {
			RecordManagerActivity activity = mWeakReference.get();
			if (activity != null) {
				switch (message.what) {
					case Intents.ACTION_LOCAL_PLAY_SUCCESS:
						activity.showPlay();
						break;
					case Intents.ACTION_LOCAL_PLAY_FAIL:
						Toast.makeText(activity, R.string.local_play_fail, Toast.LENGTH_SHORT).show();
						break;
					case Intents.ACTION_LOCAL_PLAY_REFRESH_SEEKBAR:
						activity.refreshSeekBar();
						break;
					case Intents.ACTION_LOCAL_PLAY_END:
						if (activity.isPlaying) {
							activity.stopPlay();
							Toast.makeText(activity, R.string.local_play_end, Toast.LENGTH_SHORT).show();
						}
						break;
					case Intents.ACTION_REFRESH_VIDEO_VIEW:
						if (activity.isPlaying && !activity.isPaused)
							activity.playView.DrawFrame();
						break;
					default:
						break;
				}
			}
		}
	}
}
