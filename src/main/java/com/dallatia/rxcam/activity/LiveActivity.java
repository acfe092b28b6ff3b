package com.dallatia.rxcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.dallatia.rxcam.MobileAPI;
import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.customwidget.MultiViewLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.LiveVideoViewerManager;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.MiniView;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.ModePopupWindow;
import com.dallatia.rxcam.viewidget.VideoViewPager;
import com.dallatia.rxcam.viewidget.VideoViewerLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Live preview screen: pages of video windows (one VideoViewerLayout and one MiniView a window)
 * and controls that act on the selected window.
 */
public class LiveActivity extends AppBaseActivity {

	private static final String TAG = LiveActivity.class.getSimpleName();
	/**
	 * Windows in all; a page shows mViewMode of them, so the largest mode shows all on one page.
	 */
	private static final int WINDOW_COUNT = 16;
	private static final int REQUEST_CHANNEL = 4;
	private static final int PTZ_SPEED = 5;

	/**
	 * True while the live screen is showing; alarm pushes that arrive then are not turned into
	 * notifications.
	 */
	public static boolean isOnLive = false;

	private SCDevice scDevice;
	private DevicesManager devManager;
	private DataUpdater mDataUpdater;
	private LiveVideoViewerManager mLiveVideoViewerManager;
	private Handler mHandler;
	private ModePopupWindow mModePopupWindow;

	private VideoViewPager mViewPager;
	private List<MultiViewLayout> pageViews = new ArrayList<MultiViewLayout>();
	private VideoViewerLayout[] viewerLayouts = new VideoViewerLayout[WINDOW_COUNT];
	private MiniView[] miniViews = new MiniView[WINDOW_COUNT];
	/**
	 * The stream each window asks for: 0 main, 1 sub.
	 */
	private int[] streamTypes = new int[WINDOW_COUNT];
	private int mViewMode = 4;
	private int mSelected = 0;
	/**
	 * The window whose sound is on, or -1.
	 */
	private int mSoundWindow = -1;
	private boolean isShowPTZ = false;

	private Button modeBtn, stopBtn, stopAllBtn, snapshotBtn, recordBtn, soundBtn, ptzBtn, playTypeBtn;

	/**
	 * Preview messages (13 to 21, with dvrId and channel in the data), frames (109), the view
	 * mode (101), PTZ arrows (112 to 115) and a lost device (125).
	 */
	static class ProcessHandler extends Handler {
		WeakReference<LiveActivity> mWeakReference;

		public ProcessHandler(LiveActivity activity) {
			mWeakReference = new WeakReference<LiveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LiveActivity activity = mWeakReference.get();
			if (activity == null) {
				return;
			}
			int dvrId = msg.getData().getInt("dvrId", -1);
			int channel = msg.getData().getInt("channel", -1);
			switch (msg.what) {
				case Intents.NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS:
					activity.playSuccess(dvrId, channel);
					break;
				case Intents.NET_MSG_PREVIEW_OPEN_STREAM_FAIL:
					activity.playFail(dvrId, channel, true, R.string.live_open_stream_fail);
					break;
				case Intents.NET_MSG_PREVIEW_STREAM_CLOSED:
				case Intents.NET_MSG_PREVIEW_CLOSE_VIDEO:
					activity.playFail(dvrId, channel, false, 0);
					break;
				case Intents.NET_MSG_PREVIEW_DEV_OFF_LIVE:
					activity.playFail(dvrId, channel, false, R.string.live_dev_offline);
					break;
				case Intents.NET_MSG_PREVIEW_MAX_PREV_NUM_ERR:
					activity.playFail(dvrId, channel, true, R.string.live_max_prev_num);
					break;
				case Intents.ACTION_SELECTED_SHOWVIEWS_MODE:
					activity.setViewMode(msg.arg1);
					break;
				case Intents.ACTION_REFRESH_VIDEO_VIEW:
					activity.drawWindows(msg.arg1, msg.arg2);
					break;
				case Intents.ACTION_PTZ_ARROW_UP:
				case Intents.ACTION_PTZ_ARROW_DOWN:
				case Intents.ACTION_PTZ_ARROW_LEFT:
				case Intents.ACTION_PTZ_ARROW_RIGHT:
					// ptzCtrlType 0 up, 1 down, 2 left, 3 right, as the arrows' codes run.
					activity.ptzControl(msg.what - Intents.ACTION_PTZ_ARROW_UP, msg.arg1 == 1);
					break;
				case Intents.ACTION_STOPALL_PLAY_VIDEOS:
					// As RemoteVideoPlayActivity: the device's windows stop, and it is logged out.
					for (int i = 0; i < WINDOW_COUNT; i++) {
						if (activity.miniViews[i].getDvrId() == msg.arg1) {
							activity.stopWindow(i, true);
						}
					}
					if (msg.arg1 > -1) {
						activity.scDevice.logoutDevice(msg.arg1);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.live);
		mHandler = new ProcessHandler(this);
		initDevice();
		initViews();
		playFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		playFromIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnLive = true;
		devManager.setPlayHandler(mHandler);
	}

	@Override
	protected void onPause() {
		isOnLive = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (int i = 0; i < WINDOW_COUNT; i++) {
			stopWindow(i, true);
		}
		mDataUpdater.unRegisterObserver(mLiveVideoViewerManager);
		devManager.setPlayHandler(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen channel plays in the selected window, the one whose "+" was pressed.
		if (requestCode == REQUEST_CHANNEL && data != null) {
			EyeHomeDevice device = devManager.getCertainDevice(-1, data.getStringExtra("devicename"));
			if (device != null) {
				startWindow(mSelected, device, data.getIntExtra("channel", 0));
			}
		}
	}

	private void initDevice() {
		scDevice = SCDevice.getInstance();
		devManager = DevicesManager.getInstance();
		mDataUpdater = DataUpdater.getInstance();
		scDevice.setDataUpdater(mDataUpdater);
		mLiveVideoViewerManager = new LiveVideoViewerManager(mHandler);
		mDataUpdater.registerObserver(mLiveVideoViewerManager);
	}

	private void initViews() {
		HeadLayout head = (HeadLayout) findViewById(R.id.live_head);
		head.setTitle(R.string.undo, R.string.menu_live_title, 0);
		head.undo_layout.setOnClickListener(onClickListener);

		Arrays.fill(streamTypes, 1);
		for (int i = 0; i < WINDOW_COUNT; i++) {
			miniViews[i] = new MiniView();
			viewerLayouts[i] = new VideoViewerLayout(this);
			viewerLayouts[i].setmHandler(mHandler);
			viewerLayouts[i].setBgColor(true);
			// The window's index rides on its views' tags, for the click listeners.
			viewerLayouts[i].getVideoViewer().setTag(i);
			viewerLayouts[i].getVideoViewer().setOnClickListener(onClickListener);
			viewerLayouts[i].getVideoViewer().getmLivePlusImageBtn().setTag(i);
			viewerLayouts[i].getVideoViewer().getmLivePlusImageBtn().setOnClickListener(onClickListener);
		}
		viewerLayouts[mSelected].setBgColor(false);

		mViewPager = (VideoViewPager) findViewById(R.id.live_viewpager);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The controls act on a window of the page shown.
				if (mSelected / mViewMode != position) {
					selectWindow(position * mViewMode);
				}
			}
		});
		buildPages();
		mModePopupWindow = new ModePopupWindow(this, mHandler);

		modeBtn = (Button) findViewById(R.id.live_mode_btn);
		stopBtn = (Button) findViewById(R.id.live_stop_btn);
		stopAllBtn = (Button) findViewById(R.id.live_stopall_btn);
		snapshotBtn = (Button) findViewById(R.id.live_snapshot_btn);
		recordBtn = (Button) findViewById(R.id.live_record_btn);
		soundBtn = (Button) findViewById(R.id.live_sound_btn);
		ptzBtn = (Button) findViewById(R.id.live_ptz_btn);
		playTypeBtn = (Button) findViewById(R.id.live_playtype_btn);
		Button[] buttons = { modeBtn, stopBtn, stopAllBtn, snapshotBtn, recordBtn, soundBtn, ptzBtn, playTypeBtn };
		for (Button button : buttons) {
			button.setOnClickListener(onClickListener);
		}
		stopBtn.setVisibility(ApplicationAttr.isShowLiveStopBtn ? View.VISIBLE : View.GONE);
		stopAllBtn.setVisibility(ApplicationAttr.isShowLiveStopAllBtn ? View.VISIBLE : View.GONE);
		ptzBtn.setVisibility(ApplicationAttr.isShowLivePTZBtn ? View.VISIBLE : View.GONE);
		playTypeBtn.setVisibility(ApplicationAttr.isShowLivePlayTypeBtn ? View.VISIBLE : View.GONE);
		refreshControls();
	}

	/**
	 * Puts the windows on pages of mViewMode windows each: window i is on page i / mViewMode.
	 */
	private void buildPages() {
		for (MultiViewLayout page : pageViews) {
			page.removeAllViews();
		}
		pageViews.clear();
		for (int i = 0; i < WINDOW_COUNT; i++) {
			if (i % mViewMode == 0) {
				MultiViewLayout page = new MultiViewLayout(this);
				page.setViewMode(mViewMode);
				pageViews.add(page);
			}
			pageViews.get(i / mViewMode).addView(viewerLayouts[i]);
		}
		mViewPager.initVideoPageView(pageViews);
		mViewPager.setAdapter(new LivePagerAdapter());
		mViewPager.setCurrentItem(mSelected / mViewMode);
	}

	private void setViewMode(int viewMode) {
		// ModePopupWindow sends 0 for a view that is none of its buttons.
		if (viewMode == 4 || viewMode == 6 || viewMode == 8 || viewMode == 9 || viewMode == 16) {
			mViewMode = viewMode;
			buildPages();
		}
	}

	private void playFromIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		if (bundle.getBoolean("push")) {
			// an alarm: its channel
			playChannels(bundle.getString("devicename"), bundle.getInt("channel"), 1);
		} else if (bundle.getString("name") != null) {
			// a device just added: its channels, one a window
			playChannels(bundle.getString("name"), 0, bundle.getInt("count"));
		}
	}

	/**
	 * Plays count channels of a device from first on, each in the next free window, and shows the
	 * first of them selected. With no window free, the first channel replaces the selected one.
	 */
	private void playChannels(String deviceName, int first, int count) {
		EyeHomeDevice device = devManager.getCertainDevice(-1, deviceName);
		if (device == null) {
			return;
		}
		for (int channel = first; channel < first + count; channel++) {
			int index = freeWindow();
			if (index == -1) {
				if (channel > first) {
					break;
				}
				index = mSelected;
			}
			if (channel == first) {
				mViewPager.setCurrentItem(index / mViewMode);
				selectWindow(index);
			}
			startWindow(index, device, channel);
		}
	}

	private int freeWindow() {
		for (int i = 0; i < WINDOW_COUNT; i++) {
			if (!miniViews[i].isUsed()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The window shows the loading indicator until message 15 says the stream is open.
	 */
	private void startWindow(int index, EyeHomeDevice device, int channel) {
		stopWindow(index, true);
		MiniView miniView = miniViews[index];
		miniView.setUsed(true);
		miniView.setDeviceName(device.getDeviceName());
		miniView.setDvrId(device.getDvrId());
		miniView.setChannel(channel);
		miniView.setStop(false);
		miniView.setLoading(true);
		viewerLayouts[index].getVideoViewer().loadingRefresh(device.getDvrId(), channel);
		if (scDevice.liveStart(device.getDvrId(), channel, streamTypes[index]) < 0) {
			stopWindow(index, false);
			Toast.makeText(this, R.string.live_dev_offline, Toast.LENGTH_SHORT).show();
		}
		refreshControls();
	}

	/**
	 * Frees a window; stopStream is false when the SDK has closed or failed the stream itself.
	 */
	private void stopWindow(int index, boolean stopStream) {
		MiniView miniView = miniViews[index];
		if (miniView.isStop()) {
			return;
		}
		if (miniView.isRecording()) {
			stopRecord(index);
		}
		if (stopStream) {
			scDevice.liveStop(miniView.getDvrId(), miniView.getChannel());
		}
		if (index == mSoundWindow) {
			mSoundWindow = -1;
		}
		miniView.setUsed(false);
		miniView.setStop(true);
		miniView.setLoading(false);
		miniView.setPlayed(false);
		miniView.setPlaySuccessful(false);
		miniView.setDvrId(-1);
		miniView.setChannel(-1);
		miniView.setDeviceName("");
		viewerLayouts[index].getVideoViewer().stopRefresh(-1, -1);
		refreshControls();
	}

	private boolean isShowing(int index, int dvrId, int channel) {
		return miniViews[index].getDvrId() == dvrId && miniViews[index].getChannel() == channel;
	}

	private void playSuccess(int dvrId, int channel) {
		for (int i = 0; i < WINDOW_COUNT; i++) {
			if (isShowing(i, dvrId, channel) && miniViews[i].isLoading()) {
				miniViews[i].setLoading(false);
				miniViews[i].setPlayed(true);
				miniViews[i].setPlaySuccessful(true);
				viewerLayouts[i].getVideoViewer().playRefresh(dvrId, channel);
			}
		}
		refreshControls();
	}

	/**
	 * Stops the windows of a failed stream (only those still opening it when onlyLoading) and
	 * says why, unless msgRes is 0.
	 */
	private void playFail(int dvrId, int channel, boolean onlyLoading, int msgRes) {
		boolean stopped = false;
		for (int i = 0; i < WINDOW_COUNT; i++) {
			if (isShowing(i, dvrId, channel) && (miniViews[i].isLoading() || !onlyLoading)) {
				stopWindow(i, false);
				stopped = true;
			}
		}
		if (stopped && msgRes != 0) {
			Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show();
		}
	}

	private void drawWindows(int dvrId, int channel) {
		for (int i = 0; i < WINDOW_COUNT; i++) {
			if (isShowing(i, dvrId, channel) && miniViews[i].isPlayed()) {
				viewerLayouts[i].videoViewerDraw();
			}
		}
	}

	/**
	 * The selected window has the light border, the PTZ arrows when they are on, and the SDK's
	 * focus.
	 */
	private void selectWindow(int index) {
		viewerLayouts[mSelected].setBgColor(true);
		viewerLayouts[mSelected].hidePTZArrowTool();
		mSelected = index;
		viewerLayouts[index].setBgColor(false);
		if (isShowPTZ) {
			viewerLayouts[index].showPTZArrowTool();
		}
		if (miniViews[index].isPlayed()) {
			scDevice.setFocusedView(miniViews[index].getDvrId(), miniViews[index].getChannel());
		}
		refreshControls();
	}

	private void refreshControls() {
		recordBtn.setBackgroundResource(miniViews[mSelected].isRecording() ? R.drawable.live_record_view_a2 : R.drawable.liverecord);
		soundBtn.setBackgroundResource(mSelected == mSoundWindow ? R.drawable.sound_on : R.drawable.sound_off);
		playTypeBtn.setText(streamTypes[mSelected] == 0 ? R.string.live_main_stream : R.string.live_sub_stream);
	}

	private void doSnapShot() {
		MiniView miniView = miniViews[mSelected];
		if (miniView.isPlayed()) {
			String snapshotImageName = AppUtil.getMediaFileName("IMAGE", miniView.getDeviceName() + "_" + (miniView.getChannel() + 1));
			String fileName = ApplicationAttr.getSnapshotImageDir() + snapshotImageName;
			// The row is added only when the snapshot call returns a positive value. The channel
			// is stored 1-based, as shown to the user.
			if (SCDevice.snapshot(miniView.getDvrId(), miniView.getChannel(), fileName, 0) > 0) {
				DBhelper sdb = DBhelper.getInstance(this);
				sdb.getSqlDB().execSQL("insert into images values(null, ?, ?, ?)",
						new Object[] { miniView.getDeviceName(), miniView.getChannel() + 1, snapshotImageName });
				sdb.close();
				Toast.makeText(this, R.string.snapshot_done, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A toggle: starts recording the selected playing window, or stops its recording.
	 */
	private void doRecord() {
		MiniView miniView = miniViews[mSelected];
		if (miniView.isRecording()) {
			stopRecord(mSelected);
		} else if (miniView.isPlayed()) {
			String recordVideoName = AppUtil.getMediaFileName("VIDEO", miniView.getDeviceName() + "_" + (miniView.getChannel() + 1));
			String fileName = ApplicationAttr.getRecordVideoDir() + recordVideoName;
			if (scDevice.liveStartRecord(miniView.getDvrId(), miniView.getChannel(), fileName) > 0) {
				miniView.setRecording(true);
				// The row is written when recording starts, not when it ends.
				DBhelper sdb = DBhelper.getInstance(this);
				sdb.getSqlDB().execSQL("insert into videos values(null, ?, ?, ?)",
						new Object[] { miniView.getDeviceName(), miniView.getChannel() + 1, recordVideoName });
				sdb.close();
			}
		}
		refreshControls();
	}

	private void stopRecord(int index) {
		scDevice.liveStopRecord(miniViews[index].getDvrId(), miniViews[index].getChannel());
		miniViews[index].setRecording(false);
	}

	/**
	 * Only one window has its sound on: turning it on for the selected one mutes the other.
	 */
	private void doSound() {
		MiniView miniView = miniViews[mSelected];
		if (mSoundWindow == mSelected) {
			scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), 1);
			mSoundWindow = -1;
		} else if (miniView.isPlayed()) {
			if (mSoundWindow != -1) {
				scDevice.liveMute(miniViews[mSoundWindow].getDvrId(), miniViews[mSoundWindow].getChannel(), 1);
			}
			scDevice.setFocusedView(miniView.getDvrId(), miniView.getChannel());
			scDevice.liveMute(miniView.getDvrId(), miniView.getChannel(), 0);
			mSoundWindow = mSelected;
		}
		refreshControls();
	}

	/**
	 * A move runs from the arrow's press (start) to its release; the page keeps the gesture
	 * meanwhile.
	 */
	private void ptzControl(int ptzCtrlType, boolean start) {
		pageViews.get(mSelected / mViewMode).isOnTouch = start;
		MiniView miniView = miniViews[mSelected];
		if (miniView.isPlayed()) {
			MobileAPI.getInstance().ptzControl(miniView.getDvrId(), miniView.getChannel(), start ? 0 : 1,
					ptzCtrlType, 0, PTZ_SPEED);
		}
	}

	/**
	 * Switches the selected window between main and sub stream, restarting what it plays.
	 */
	private void switchStream() {
		streamTypes[mSelected] = 1 - streamTypes[mSelected];
		EyeHomeDevice device = devManager.getCertainDevice(miniViews[mSelected].getDvrId());
		if (!miniViews[mSelected].isStop() && device != null) {
			startWindow(mSelected, device, miniViews[mSelected].getChannel());
		}
		refreshControls();
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.undo_layout) {
				finish();
			} else if (v.getId() == R.id.live_plus_btn) {
				selectWindow((Integer) v.getTag());
				Intent intent = new Intent(LiveActivity.this, ChannelSetActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fetchDevice", 1);
				bundle.putInt("requestCode", REQUEST_CHANNEL);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CHANNEL);
			} else if (v.getId() == R.id.videoviewer_layout) {
				selectWindow((Integer) v.getTag());
			} else if (v.getId() == R.id.live_mode_btn) {
				mModePopupWindow.showWindow(modeBtn);
			} else if (v.getId() == R.id.live_stop_btn) {
				stopWindow(mSelected, true);
			} else if (v.getId() == R.id.live_stopall_btn) {
				for (int i = 0; i < WINDOW_COUNT; i++) {
					stopWindow(i, true);
				}
			} else if (v.getId() == R.id.live_snapshot_btn) {
				doSnapShot();
			} else if (v.getId() == R.id.live_record_btn) {
				doRecord();
			} else if (v.getId() == R.id.live_sound_btn) {
				doSound();
			} else if (v.getId() == R.id.live_ptz_btn) {
				isShowPTZ = !isShowPTZ;
				if (isShowPTZ) {
					viewerLayouts[mSelected].showPTZArrowTool();
				} else {
					viewerLayouts[mSelected].hidePTZArrowTool();
				}
			} else if (v.getId() == R.id.live_playtype_btn) {
				switchStream();
			}
		}
	};

	/**
	 * The pages of the current view mode.
	 */
	class LivePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
