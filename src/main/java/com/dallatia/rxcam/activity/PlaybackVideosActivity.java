/*
 * Shows a month calendar that marks the days with recordings for a chosen device and channel, and
 * opens remote playback for a marked day. The user picks a channel in ChannelSetActivity;
 * onActivityResult keeps the reply and onResume applies it, then issues a month search. Search
 * replies reach ViewInfoUpdate while the activity is registered with the DataUpdater between
 * onResume and onStop, and are posted to ProcessHandler. There each reply is matched against the
 * queued searches and drawn only if still current. Results with recordings are cached per device
 * and month, so returning to such a month redraws it without a new search. A tap on a marked day
 * checks the channel right and starts RemoteVideoPlayActivity with the chosen date, channel and
 * type.
 */
package com.dallatia.rxcam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.calview.CalendarLayout;
import com.dallatia.rxcam.calview.CalendarView;
import com.dallatia.rxcam.calview.Cell;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewdata.SearchChannelData;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlaybackVideosActivity extends AppBaseActivity implements
		CalendarView.OnMonthChangeListener, CalendarLayout.OnDayClickListener, DataObserver {
	private static final String TAG = PlaybackVideosActivity.class
			.getSimpleName();

	private TextView month;
	private CalendarView mCalendarView;
	private CalendarLayout mCalendarLayout;

	private RelativeLayout playbackTypeLayout;
	private TextView playbackTypeText;
	private Spinner playbackType;
	private ArrayAdapter<String> playbackTypeSpinnerAdapter;

	private Button deviceInfoBtn;

	private DataUpdater mDataUpdater;

	private DevicesManager devManager = null;
	public com.dallatia.rxcam.network.SCDevice scDevice = null;
	private Handler mHandler = null;
	private Intent replyIntent = null;
	private EyeHomeDevice device = null;

	private String deviceName = "";
	/**
	 * Zero-based channel from the ChannelSetActivity reply; it stays -1 until a channel is chosen.
	 */
	private int playChannelNum = -1;

	/**
	 * Date of the tapped day, filled by setPlaybackInfo just before startPlay reads it.
	 */
	private int playYear = 0;
	private int playMonth = 0;
	private int playDay = 0;

	private boolean hasVideoMedia = false;

	private ProgressDialog waitDialog;
	private ProgressDialog searchProgress;

	private UserRightParam usrRight;

	/**
	 * Cache of search results with at least one recording day, keyed by device name, year and
	 * month, with at most one entry per key.
	 */
	private List<SearchChannelData> searchChannelDataList = new ArrayList<SearchChannelData>();

	/**
	 * Month searches sent to a device and not answered yet, oldest first. A reply names no
	 * month, so it answers the oldest of them.
	 */
	private LinkedList<SearchChannelData> monthSearches = new LinkedList<SearchChannelData>();

	/**
	 * Record type sent as "type" to the player; 0xff matches the spinner's initial position 0.
	 */
	private int playType = 0xff;

	/**
	 * Linear scan for a cached result; the first entry with the same device name, year and month
	 * counts.
	 */
	private boolean checkSearchChannelDataExist(int year, int month,
			String deviceName) {
		boolean result = false;
		int tmpSize = searchChannelDataList.size();

		if (tmpSize > 0) {
			for (int i = 0; i < tmpSize; i++) {
				SearchChannelData temp = searchChannelDataList.get(i);
				if (temp.getDeviceName().equals(deviceName)
						&& temp.getYear() == year && temp.getMonth() == month) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Same scan as checkSearchChannelDataExist, returning that entry's days, or 0 when nothing is
	 * cached.
	 */
	private int getSearchChannelData(int year, int month, String deviceName) {
		int days = 0;
		int tmpSize = searchChannelDataList.size();

		if (tmpSize > 0) {
			for (int i = 0; i < tmpSize; i++) {
				SearchChannelData temp = searchChannelDataList.get(i);
				if (temp.getDeviceName().equals(deviceName)
						&& temp.getYear() == year && temp.getMonth() == month) {
					days = temp.getDays();
					break;
				}
			}
		}

		return days;
	}

	/**
	 * Returns null when there is no SCDevice or the query returns a negative code, so callers
	 * treat null as "rights unknown".
	 */
	private UserRightParam getUserRight(int dvrId) {
		UserRightParam ret = null;

		if (scDevice != null) {
			UserRightParam user = new UserRightParam();
			int ret_val = scDevice.getUserRight(dvrId, user);
			if (ret_val >= 0) {
				ret = user;
			}
		}

		return ret;
	}

	/**
	 * Each part is fetched only while null, so a second call leaves the existing instances and the
	 * updater binding as they are.
	 */
	private void initDevice() {
		if (devManager == null)
			devManager = DevicesManager.getInstance();

		if (scDevice == null) {
			scDevice = SCDevice.getInstance();
			scDevice.init();
		}

		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			scDevice.setDataUpdater(mDataUpdater);
		}
	}

	/**
	 * Portrait shows the type selector and device button with no right header button; landscape
	 * adds the header's "select" button, which opens the same channel chooser, and hides the
	 * device button.
	 */
	private void initHeadListener() {
		HeadLayout headView = (HeadLayout) findViewById(R.id.playback_Calendar_head);

		if (isOrientationPort()) {
			headView.setTitle(R.string.undo, R.string.menu_playback_title, 0);

			if (playbackTypeLayout != null) {
				playbackTypeLayout.setVisibility(View.VISIBLE);
			}

			if (deviceInfoBtn != null) {
				deviceInfoBtn.setVisibility(View.VISIBLE);
			}
		}

		if (isOrientationLand()) {
			headView.setTitle(R.string.undo, R.string.menu_playback_title,
					R.string.select);

			if (playbackTypeLayout != null) {
			}

			if (deviceInfoBtn != null) {
				deviceInfoBtn.setVisibility(View.GONE);
			}
		}

		headView.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		headView.next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChannel();
			}
		});
	}

	private void initView() {
		mCalendarLayout = (CalendarLayout) findViewById(R.id.mycalendar);
		mCalendarView = mCalendarLayout.getMainView();
		mCalendarView.setMonthChangeListener(this);
		mCalendarLayout.setDayClickListener(this);

		month = (TextView) findViewById(R.id.month);
		// Label is year, year suffix, month, month suffix; onMonthChanged rebuilds it the same
		// way.
		month.setText(mCalendarView.getYear() + getString(R.string.year)
				+ mCalendarView.getMonth() + getString(R.string.month));

		deviceInfoBtn = (Button) findViewById(R.id.playback_deviceinfo_btn);

		deviceInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChannel();
			}
		});

		playbackTypeText = (TextView) findViewById(R.id.playback_type_text);
		playbackTypeLayout = (RelativeLayout) findViewById(R.id.playback_type_layout);

		playbackType = (Spinner) findViewById(R.id.playback_type_selector);
		playbackTypeSpinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.custom_spinner_item, getResources().getStringArray(
						R.array.playbackTypeArray));
		playbackTypeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playbackType.setAdapter(playbackTypeSpinnerAdapter);
		playbackType.setSelection(0);
		// Spinner positions 0 to 4 map to 0xff, 0x01, 0x02, 0x04 and 0x08; any other position
		// leaves playType unchanged.
		playbackType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (pos == 0) {
					playType = 0xff;
				} else if (pos == 1) {
					playType = 0x01;
				} else if (pos == 2) {
					playType = 0x02;
				} else if (pos == 3) {
					playType = 0x04;
				} else if (pos == 4) {
					playType = 0x08;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		playbackTypeText.setVisibility(View.VISIBLE);
		playbackType.setVisibility(View.VISIBLE);

		searchProgress = new ProgressDialog(this);
		searchProgress.setMessage(getResources().getString(R.string.loading));
		searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		searchProgress.setCanceledOnTouchOutside(false);

		// Unlike searchProgress, this dialog also ignores the Back key, and only the
		// ACTION_COLOSE_WAIT_DIALOG message dismisses it.
		waitDialog = new ProgressDialog(this);
		waitDialog
				.setMessage(getResources().getString(R.string.wait_a_minute));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	private boolean isOrientationLand() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private boolean isOrientationPort() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/** Whether a search for asked would be drawn now: its device and month are shown. */
	private boolean isShown(SearchChannelData asked) {
		return asked != null && asked.getDeviceName().equals(deviceName)
				&& asked.getYear() == mCalendarView.getYear()
				&& asked.getMonth() == mCalendarView.getMonth();
	}

	/**
	 * Both branches add only when no entry exists for this device, year and month, so a repeated
	 * reply never duplicates a cache entry.
	 */
	private void saveSearchChannelData(int year, int month, int days) {
		SearchChannelData temp;
		String devName = device.getDeviceName();

		if (searchChannelDataList.size() > 0) {
			if (!checkSearchChannelDataExist(year, month, devName)) {
				temp = new SearchChannelData(year, month, days, devName);
				searchChannelDataList.add(temp);
			}
		} else {
			temp = new SearchChannelData(year, month, days, devName);
			searchChannelDataList.add(temp);
		}
	}

	/**
	 * Does nothing until a device is chosen. Without playback right, or when the right query
	 * fails, message 107 is sent and no search is issued. Otherwise the result arrives later
	 * through ViewInfoUpdate as message 207.
	 */
	private void searchMonthByTime(int year, int month) {
		if (device != null) {
			int dvrId = device.getDvrId();
			usrRight = getUserRight(device.getDvrId());
			if ((usrRight == null || usrRight.UserPlayBack == 0) && mHandler != null) {
				// no playback right, or it could not be read
				mHandler.sendEmptyMessage(107);
				usrRight = null;
			} else if (scDevice.searchMonth(dvrId, year, month) >= 0) {
				monthSearches.add(new SearchChannelData(year, month, 0, deviceName));
			}
		}
	}

	private void selectChannel() {
		Intent intent = new Intent(this, ChannelSetActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("fetchDevice", 1);
		bundle.putInt("requestCode", 5);
		intent.putExtras(bundle);
		startActivityForResult(intent, 5);
	}

	private void setPlaybackInfo(Cell cell) {
		playYear = cell.getYear();
		playMonth = cell.getMonth();
		playDay = cell.getDayOfMonth();
	}

	/**
	 * Does nothing unless the tapped day was flagged, which onDayClick records in hasVideoMedia.
	 */
	private void startPlay() {
		if (hasVideoMedia) {
			// The channel check runs only when rights were read for the current device; usrRight
			// is null before the first search and after a failed rights query.
			if (usrRight != null) {
				if (!AppUtil.checkChannelRight(usrRight.PlayBackChannel, playChannelNum)) {
					if (mHandler != null) {
						// no right for this channel
						mHandler.sendEmptyMessage(106);
						return;
					}
				}
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();

			bundle.putBoolean("isremote", true);
			bundle.putString("devicename", deviceName);
			bundle.putInt("year", playYear);
			bundle.putInt("month", playMonth);
			bundle.putInt("day", playDay);
			bundle.putInt("channel", playChannelNum);
			bundle.putInt("type", playType);
			intent.putExtras(bundle);
			intent.setClass(this, RemoteVideoPlayActivity.class);
			startActivity(intent);
		}
	}

	static class ProcessHandler extends Handler {
		WeakReference<PlaybackVideosActivity> mWeakReference;

		public ProcessHandler(PlaybackVideosActivity activity) {
			mWeakReference = new WeakReference<PlaybackVideosActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakReference != null) {
				PlaybackVideosActivity activity = mWeakReference.get();
				if (activity == null) {
					CrashHandler.saveCrashInfo2File("PlaybackVideosActivity-888");
					return;
				}

				// Every message ends the search wait, whichever branch then handles it.
				activity.searchProgress.dismiss();
				switch (msg.what) {
				case Intents.ACTION_COLOSE_WAIT_DIALOG:
					activity.waitDialog.dismiss();
					activity.finish();
					break;
				case Intents.ACTION_SEARCH_CHANNEL_DAY:
					// month search result: arg1 holds the days with records. A device reply
					// (arg2 1) answers the oldest search sent and is dropped unless that device
					// and month are still shown.
					if (msg.arg2 == 1 && !activity.isShown(activity.monthSearches.poll())) {
						break;
					}
					// An empty or failed month clears the marks and is not cached, so visiting
					// that month again sends a new search.
					if (msg.arg1 <= 0) {
						Toast.makeText(activity, R.string.not_found_videos,
								Toast.LENGTH_SHORT).show();
						activity.mCalendarView.setMonthData(0);
					} else {
						activity.mCalendarView.setMonthData(msg.arg1);

						// Saved under the calendar's month, which for a device reply isShown has
						// just confirmed is the month that was asked.
						activity.saveSearchChannelData(
								activity.mCalendarView.getYear(),
								activity.mCalendarView.getMonth(), msg.arg1);
					}
					break;

				case 107:
					Toast.makeText(activity, R.string.authority_limited,
							Toast.LENGTH_SHORT).show();
					activity.mCalendarView.setMonthData(0);
					break;

				case 106:
					Toast.makeText(activity,
							R.string.channel_authority_limited,
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			} else {
				CrashHandler.saveCrashInfo2File("PlaybackVideosActivity-889");
			}
		}
	}

	@Override
	public void ViewInfoUpdate(int msg, int iParam1, int iParam2, int iParam3,
			int lParam1) {
		// Only the month-search reply is handled; it is handed to the handler created in onCreate,
		// so the calendar is updated on that handler's thread.
		if (msg == PlayInfo.NetMsgSearchMonthDone.getValue()) {
			if (mHandler != null) {
				Message mes = mHandler.obtainMessage();
				mes.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
				mes.arg1 = iParam1;
				mes.arg2 = 1; // a device reply, not a cached result

				mHandler.sendMessage(mes);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kept until onResume, which runs after this call and applies the reply; a null reply
		// leaves the current device unchanged.
		replyIntent = data;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the header for the new orientation and drops the tapped cell, so a stale touch
		// is not replayed.
		initHeadListener();

		if (mCalendarView != null) {
			mCalendarView.setmTouchedCell(null);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.playbackvideos);
		initView();
		initHeadListener();

		mHandler = new ProcessHandler(this);

		initDevice();
	}

	@Override
	public void onDayClick() {
		Cell cell = mCalendarView.getmTouchedCell();

		if (cell == null) {
			hasVideoMedia = false;
			return;
		}

		// Only flagged cells have recordings; any other tap clears hasVideoMedia so startPlay
		// stays idle.
		if (cell.getFlag()) {
			hasVideoMedia = true;
			setPlaybackInfo(cell);
			startPlay();
		} else {
			hasVideoMedia = false;
		}
	}

	@Override
	public void onMonthChanged() {
		int changedYear = mCalendarView.getYear();
		int changedMonth = mCalendarView.getMonth();

		// The old marks and touch are cleared first, so the calendar stays blank until a cached or
		// new result arrives.
		mCalendarView.setmTouchedCell(null);
		mCalendarView.setMonthData(0);
		month.setText(changedYear + getString(R.string.year) + changedMonth
				+ getString(R.string.month));

		if (device != null) {
			// A cached month is posted with arg2 left at 0, so the handler draws it without taking
			// an entry from monthSearches.
			if (checkSearchChannelDataExist(changedYear, changedMonth,
					deviceName)) {
				int days = getSearchChannelData(changedYear, changedMonth,
						deviceName);

				if (mHandler != null) {
					Message mes = mHandler.obtainMessage();
					mes.what = Intents.ACTION_SEARCH_CHANNEL_DAY;
					mes.arg1 = days;

					mHandler.sendMessage(mes);
				}
			} else {
				searchProgress.show();

				searchMonthByTime(changedYear, changedMonth);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before the search below is sent, so its reply can reach ViewInfoUpdate.
		mDataUpdater.registerObserver(this);

		if (replyIntent != null) {
			Bundle bundle = replyIntent.getExtras();
			deviceName = bundle.getString("devicename");
			playChannelNum = bundle.getInt("channel");

			// The channel is stored zero-based and shown one-based, so channel 0 appears as 1.
			deviceInfoBtn.setText(deviceName + "-" + getString(R.string.channel) + (playChannelNum + 1));
			device = devManager.getCertainDevice(-1, deviceName);

			searchProgress.show();

			// Searches the month currently shown, so changing device keeps the calendar on the
			// same month.
			searchMonthByTime(mCalendarView.getYear(), mCalendarView.getMonth());

			// Cleared so a later resume without a new reply does not search again.
			replyIntent = null;
		}
	}

	@Override
	protected void onStop() {
		mDataUpdater.unRegisterObserver(this);
		// Replies that come while unregistered are lost, so their searches are no longer awaited.
		monthSearches.clear();
		super.onStop();
	}

	@Override
	public void viewUpdate(int action, int status) {
	}
}
