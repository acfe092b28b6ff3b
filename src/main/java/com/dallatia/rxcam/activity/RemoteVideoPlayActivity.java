/*
 * Plays back one day of recordings from a remote camera channel and keeps a scrollable time bar in
 * step with the stream. onCreate reads the device, day and channel from the launching intent,
 * builds the video surface and time-bar views, then asks SCDevice to search that day.
 * ProcessHandler reacts to the search result: it starts playback and turns the returned segments
 * into merged VideoHourOfDayInfo ranges drawn on the bar. Each frame passed to startRender posts a
 * time-bar refresh, and drag messages from the bar seek the stream. The isMedia* flags are shared
 * by the buttons, the handler and the portrait/landscape rebuilds, which move the same surface and
 * time-bar views into whichever layout is current.
 */
package com.dallatia.rxcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.mediamanager.PlaybackVideoViewerManager;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.SearchChannelObject;
import com.dallatia.rxcam.timebar.CalendarProgressBar;
import com.dallatia.rxcam.timebar.ShowTimeProgressBar;
import com.dallatia.rxcam.timebar.TimeBarHorizontalScrollView;
import com.dallatia.rxcam.timebar.TimeBarUtil;
import com.dallatia.rxcam.timebar.VideoHourOfDayInfo;
import com.dallatia.rxcam.timebar.VideoOneDayInfo;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.CrashHandler;
import com.dallatia.rxcam.util.RalayStopTimerTask;
import com.dallatia.rxcam.util.TimerTaskManager;
import com.dallatia.rxcam.viewidget.DataUpdater;
import com.dallatia.rxcam.viewidget.Intents;
import com.dallatia.rxcam.viewidget.OpenGLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

public class RemoteVideoPlayActivity extends AppBaseActivity {

    private static final String TAG                        = RemoteVideoPlayActivity.class.getSimpleName();

    /**
     * Playback state flags. isMediaPlaying becomes true only when the handler receives the
     * stream-open success message, not when mediaStart is called. isMediaStoped stays true from
     * mediaStop until the stop button restarts playback.
     */
    private boolean             isMediaPlaying             = false;
    private boolean             isMediaStoped              = false;
    private boolean             isMediaRecording           = false;
    private boolean             isMediaPaused              = false;

    /**
     * Set true only when the day search returned segments; mediaStart does nothing while it is
     * false.
     */
    private boolean             isSearchWithResultDone     = false;
    /**
     * 是不是被后台了
     */
    private boolean             isOnPauseBackground        = false;

    /**
     * Sound switch kept across restarts: mediaStart and resetPlaySpeed read it to decide whether
     * to send playMute 0 (sound) or 1 (muted).
     */
    private boolean             AudioOpen                  = false;
    /**
     * 当前播放的设备ID
     */
    private int                 playDvrId                  = -1;
    /**
     * 当前播放的通道
     */
    private int                 playChannel                = -1;
    /**
     * 当前播放的倍数索引（即数组的下标）
     */
    private int                 playSpeedIndex             = 4;                             // index。
                                                                                             // 4
                                                                                             // 标准（1倍速）
    /**
     * 开始播放时间小时
     */
    private int                 playStartHour              = 0;
    /**
     * 开始播放时间的分钟
     */
    private int                 playStartMin               = 0;
    /**
     * 开始播放时间的秒
     */
    private int                 playStartSec               = 0;
    /**
     * 结束播放时间小时
     */
    private int                 playEndHour                = 23;
    /**
     * 结束播放时间的分钟
     */
    private int                 playEndMin                 = 59;
    /**
     * 结束播放时间的秒
     */
    private int                 playEndSec                 = 59;

    /**
     * X of the last ACTION_DOWN; dispatchTouchEvent treats an ACTION_UP less than
     * FLING_MIN_DISTANCE (5 px) away horizontally as a tap.
     */
    private float rawX;
    private final int FLING_MIN_DISTANCE = 5;

    private String              deviceName                 = "";
    private SCDevice            scDevice                   = null;
    private DevicesManager      devManager;
    private DataUpdater         mDataUpdater;
    private PlaybackVideoViewerManager mPlaybackVideoViewerManager;
    /**
     * 开始播放时间年
     */
    private int                 playYear;
    /**
     * 开始播放时间月
     */
    private int                 playMonth;
    /**
     * 开始播放时间日
     */
    private int                 playDay;
    private boolean             isSetTimeBarWidth          = false;
    /**
     * Switched to UTC in initTimbar; refreshSelectVideoTimeBar uses it with mCurrDate to split a
     * play timestamp into date and time fields.
     */
    private Calendar            mCurrCalendar              = Calendar.getInstance();
    private Date                mCurrDate                  = new Date();
    private boolean             isDraging                  = false;
    /**
     * Counts far-off play-time samples since the last start, seek or forced refresh; near samples
     * do not reset it.
     */
    private int                 largeTimeCount;

    private LayoutInflater      mInflater;
    private LinearLayout        progressLayout;

    /**
     * Width of the time-bar frame, measured once per layout by the listener in initTimbar and
     * reused by every buildTimeBar call.
     */
    private int                 mNormalScreenWidth;

    // UI:屏幕
    private FrameLayout         glViewlinearLayout;
    public OpenGLSurfaceView    mGLView;
    private FrameLayout         progressbarInnerFrameLayout;
    private LinearLayout        progressbarLayout;
    private LinearLayout.LayoutParams layoutParams;

    // UI：底部菜单
    private LinearLayout        playbackPause_btn_layout;
    private ImageView           playbackStop_img;
    private LinearLayout        playbackStop_btn_layout;
    private LinearLayout        playbackSnapshot_btn_layout;
    private LinearLayout        playbackRecord_btn_layout;
    private ImageView           playbackRecord_img;
    private LinearLayout        playbackSound_btn_layout;
    private ImageView           playbackSound_img;
    private LinearLayout        playbackPlaySlow_btn_layout;
    private LinearLayout        playbackPlayFast_btn_layout;
    private TextView            playbackSpeedText;
    private TextView            showChannelInfoText;

    private ImageButton         mScaleBtn, mReduceBtn;
    private TimeBarHorizontalScrollView   mTimeBarHorizontalScrollView;
    private ShowTimeProgressBar mShowTimeProgressBar;
    private CalendarProgressBar mCalendarProgressBar;
    private TimeBarUtil         mTimeBarUtil;
    /**
     * 86,399,000 ms is 23 h 59 min 59 s; refreshSelectVideoTimeBar ignores play times farther than
     * this from the current selection.
     */
    private final int           totalMillis                = 86399000;
    /**
     * Cache of merged segment lists, one per device, channel and day. getVideoOneDayInfosList
     * fills it, CalendarProgressBar.init reads it on a background thread, and onDestroy clears it.
     */
    private List<VideoOneDayInfo>  mVideoOneDayInfoList    = new ArrayList<>();

    public void clearmVideoOneDayInfoList() {
        this.mVideoOneDayInfoList.clear();
    }

    // UI:全屏相关元素定义
    private RelativeLayout      playback_menu_layout_land;
    private LinearLayout        playback_menu_top_land;
    private LinearLayout        playback_menu_bottom_land;
    private LinearLayout        progressbarLayout_land;
    private FrameLayout         glViewlinearLayout_land;

    // UI：其他数据
    private Handler             mHandler                   = null;
    /**
     * A single Timer thread runs the relay cut-off tasks; onDestroy cancels it so no task fires
     * after the activity is gone.
     */
    private Timer               relayStopTimer             = new Timer();
    /**
     * Set in onDestroy so that startTimeBarRefresh stops posting refreshes.
     */
    private boolean             isClose                    = false;
    private TimerTaskManager    timerTaskManager;
    /**
     * Default record type passed to searchDay when the intent does not supply "type".
     */
    private int                 recordPlayType             = 255;
    private String              ddnsid;

    /**
     * Number of far-off samples that forces a refresh: mediaStart sets it to 10, a seek sets it to
     * 90.
     */
    private int                 playCount                  = 0;
    /**
     * Result of the last day search; getVideoOneDayInfosList reads it when it has to build a new
     * day entry.
     */
    private SearchChannelObject[]                searchRetDetail            = null;

    /**
     * 接收播放消息，更新UI和播放进度。
     */
    static class ProcessHandler extends Handler {
        /**
         * The handler holds the activity only weakly, so queued messages do not keep a finished
         * activity reachable. It is created in onCreate, so handleMessage runs on the main thread.
         */
        WeakReference<RemoteVideoPlayActivity> mWeakReference;

        public ProcessHandler(RemoteVideoPlayActivity activity) {
            mWeakReference = new WeakReference<RemoteVideoPlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When the reference or the activity is gone, a marker is saved through CrashHandler
            // and the message is dropped.
            if (mWeakReference == null) {
                CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-889");
                return;
            }
            RemoteVideoPlayActivity activity = mWeakReference.get();
            if (activity == null) {
                CrashHandler.saveCrashInfo2File("RemoteVideoPlayActivity-888");
                return;
            }
            switch (msg.what) {
                // The stream opened: this clears any drag, removes the loading spinner and marks
                // playback as running, which enables pause, speed, snapshot and record.
                case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS:
                    activity.isDraging = false;
                    activity.removeProgress();
                    activity.isMediaPlaying = true;
                    // If the selected time has already reached the stop time, playback ran to the
                    // end. The bar scrolls back to 0, doStopPlaybackVideo takes its "playing"
                    // branch and stops, and the selection is reset to the start time.
                    if (activity.mTimeBarUtil.getSelectTime().getTimeInMillis() >= activity.mTimeBarUtil.getStopCalendar()
                            .getTimeInMillis()) {
                        // 跑到尽头了
                        activity.mTimeBarHorizontalScrollView.scrollTo(0, 0);
                        activity.doStopPlaybackVideo();
                        activity.mTimeBarUtil.getSelectTime()
                                .setTimeInMillis(activity.mTimeBarUtil.getStartTime().getTimeInMillis());
                    }
                    break;
                case Intents.NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL:
                    // A failed open puts the surface and spinner back in place; playback state is
                    // left unchanged.
                    activity.loadProgressGLView();
                    break;
                case Intents.ACTION_REFRESH_VIDEO_VIEW:
                    activity.startRender(activity.playDvrId, activity.playChannel);
                    break;
                case Intents.ACTION_STOPALL_PLAY_VIDEOS:
                    // Stops playback only when the message names the device being played. The
                    // logout below runs for any device id above -1, whether or not it is the one
                    // playing.
                    if (activity.playDvrId == msg.arg1) {
                        activity.mediaStop();
                    }
                    if (msg.arg1 > -1) {
                        activity.scDevice.logoutDevice(msg.arg1);
                    }
                    break;
                case Intents.ACTION_INIT_DEFAULT_TIME_BAR:
                    // Posted by pricessSearchDayResult once segments exist. It starts the stream,
                    // arms the relay timer, and builds the bar with its recording ranges.
                    activity.mediaStart();
                    activity.mediaStartSuccess();
                    activity.buildTimeBar(activity.mNormalScreenWidth, true);
                    break;
                case Intents.ACTION_REFRESH_TIME_BAR_INFO:
                    activity.mCalendarProgressBar.invalidate();
                    activity.mShowTimeProgressBar.invalidate();
                    break;
                case Intents.ACTION_RESET_DEFAULT_TIME_BAR:
                    // Posted by the relay timer task; playback stops and the bar is redrawn
                    // without ranges. The bundled ddnsid is not read here.
                    activity.mediaStop();
                    activity.buildTimeBar(activity.mNormalScreenWidth, false);
                    break;
                case Intents.ACTION_REFRESH_TIME_BAR:
                    // Posted by startTimeBarRefresh with the raw play time under "timestamp".
                    activity.refreshSelectVideoTimeBar(msg.getData().getLong("timestamp"));
                    break;
                case Intents.ACTION_SEARCH_DAY_DONE:
                    activity.pricessSearchDayResult();
                    break;
                case Intents.ACTION_REFRESH_PLAYBACKTIME_BARS:
                    activity.startTimeBarRefresh();
                    break;
                // 1001 seeks to the time selected on the bar. 1002 marks a drag in progress, which
                // blocks startRender and refreshSelectVideoTimeBar from moving the bar until a
                // seek or a stream open clears it.
                case 1001:
                    activity.playVideoByDragTime();
                    break;
                case 1002:
                    activity.isDraging = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null after onDestroy.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * 刷新时间进度条滑动界面
     */
    public void startTimeBarRefresh() {
        // Called for each rendered frame through ACTION_REFRESH_PLAYBACKTIME_BARS. It compares the
        // device play time with the selected time, and a negative play time means none is
        // available yet.
        if (isClose || scDevice == null)
            return;
        long playTime = scDevice.getPlayTime(playDvrId, playChannel);
        if (playTime < 0)
            return;
        long timestamp = TimeBarUtil.getTimeInMillis(playTime);
        long beginTimestamp = mTimeBarUtil.getSelectTime().getTimeInMillis();
        boolean isNear = false;
        // Example: with the selection at 10:00:00, a play time of 10:00:02 (2000 ms ahead) is
        // near, but 10:00:10 (10,000 ms) is not. Play times behind the selection also count as
        // near.
        if (timestamp - beginTimestamp < 3 * 1000) {
            isNear = true;
        } else {
            isNear = false;
        }
        // Only far samples are counted. After mediaStart the 10th one (after a seek, the 90th) is
        // forced through and the count restarts.
        if (!isNear)
            largeTimeCount++;
        // 连续偏差达到playCount次后强制刷新一次
        if (largeTimeCount == playCount) {
            largeTimeCount = 0;
            isNear = true;
        }

        // Even when near, a refresh is posted only if the play time is more than 500 ms ahead of
        // the selection, so the bar never moves backward or by tiny steps from here.
        if (mHandler != null && timestamp > beginTimestamp && timestamp - beginTimestamp > 0.5 * 1000 && isNear) {
            Message msg = mHandler.obtainMessage();
            msg.what = Intents.ACTION_REFRESH_TIME_BAR;
            Bundle b = new Bundle();
            b.putLong("timestamp", playTime);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the video container for the current orientation, or null when the configuration is
     * neither portrait nor landscape.
     */
    private FrameLayout getglViewLayout() {
        if (isOrientationPort()) {
            return glViewlinearLayout;
        } else if (isOrientationLand()) {
            return glViewlinearLayout_land;
        }
        return null;
    }

    private void removeProgress() {
        // Child 1 is the spinner, because loadProgressGLView always adds the surface first at
        // index 0.
        View currentLayout = getglViewLayout().getChildAt(1);
        if (currentLayout != null) {
            getglViewLayout().removeView(currentLayout);
        }
    }

    private void initReusltData() {
        // Fields are read only when the extras carry isremote=true; otherwise they keep their
        // defaults (channel -1, type 255, empty device name). The month arrives 1-based.
        Intent it = this.getIntent();
        if (it != null) {
            Bundle b = it.getExtras();
            if (b != null) {
                boolean isRemoteFiles = b.getBoolean("isremote");
                if (isRemoteFiles) {
                    deviceName = b.getString("devicename");
                    playYear = b.getInt("year");
                    playMonth = b.getInt("month");
                    playDay = b.getInt("day");
                    playChannel = b.getInt("channel");
                    recordPlayType = b.getInt("type");
                }
            }
        }
    }

    /**
     * Called once playback has been started, to arm the relay cut-off timer when the connection
     * needs it.
     */
    private void mediaStartSuccess() {
        startRelayTimerTask();
    }

    private void buildTimeBar(int width, boolean showDefultProgress) {
        // Resizes the calendar bar to the width TimeBarUtil derives for the current zoom and
        // scrolls to the selected time. With showDefultProgress true, the segment ranges are
        // loaded off the main thread and a redraw is posted back through the handler; otherwise
        // the bar just redraws with no video time.
        ViewGroup.LayoutParams lp = mCalendarProgressBar.getLayoutParams();
        mTimeBarUtil.setTimeBarWidth(width);
        lp.width = (int) mTimeBarUtil.getmTimeBarWidth();
        mCalendarProgressBar.setLayoutParams(lp);
        moveTo();
        mCalendarProgressBar.setHasVideoTime(showDefultProgress);
        if (showDefultProgress) {
            // CalendarProgressBar.init runs here, off the UI thread; the invalidate calls stay on
            // the main thread through ACTION_REFRESH_TIME_BAR_INFO.
            new Thread() {
                @Override
                public void run() {
                    mCalendarProgressBar.init(playDvrId, playChannel, getmVideoOneDayInfoList());
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(Intents.ACTION_REFRESH_TIME_BAR_INFO);
                    }
                }
            }.start();
        } else {
            mCalendarProgressBar.invalidate();
        }
    }

    /**
     * Holds a start time as hour, minute and second, plus a flag for whether a time was set.
     */
    class PlayHourInfo {
        boolean hasTime   = false;
        /**
         * 开始播放时间小时
         */
        int     startHour = 0;
        /**
         * 开始播放时间的分钟
         */
        int     startMin  = 0;
        /**
         * 开始播放时间的秒
         */
        int     startSec  = 0;
    }

    private void initTimbar() {
        // mCurrCalendar is put in UTC first, so later timestamp splitting in
        // refreshSelectVideoTimeBar reads UTC fields.
        mCurrCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimeBarUtil = new TimeBarUtil(1, 2);
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, so the 1-based month from the intent is reduced by one; the
        // day begins at 00:00:00 local time.
        calendar.set(playYear, playMonth - 1, playDay, 0, 0, 0);
        mTimeBarUtil.setStartDate(calendar);
        mCalendarProgressBar.setmTimeBarUtil(mTimeBarUtil);
        mShowTimeProgressBar.setMTimeBarUtil(mTimeBarUtil);
        // The scroll view gets the handler and the shared TimeBarUtil, the same object the
        // calendar bar and the overlay bar use.
        mTimeBarHorizontalScrollView.init(mShowTimeProgressBar, mHandler, mTimeBarUtil);
        // This listener fires on every layout pass, but isSetTimeBarWidth limits the measuring to
        // the first one. initPortView and initLandView clear that flag, so the width is measured
        // again after each rotation, and the bar is built only when playback is not stopped.
        progressbarInnerFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (!isSetTimeBarWidth) {
                    mNormalScreenWidth = progressbarInnerFrameLayout.getMeasuredWidth();
                    isSetTimeBarWidth = true;
                    if (!isMediaStoped)
                        buildTimeBar(mNormalScreenWidth, true);
                }
            }
        });
    }

    private void initDevice() {
        // The singletons are fetched only once. DevicesManager receives this handler so it can
        // post playback messages here, and SCDevice is linked to the shared DataUpdater that feeds
        // mPlaybackVideoViewerManager.
        if (scDevice == null) {
            scDevice = SCDevice.getInstance();
            scDevice.init();
        }

        if (devManager == null) {
            devManager = DevicesManager.getInstance();
            devManager.setPlayHandler(mHandler);
        }

        if (mDataUpdater == null) {
            mDataUpdater = DataUpdater.getInstance();
            scDevice.setDataUpdater(mDataUpdater);
        }
        mPlaybackVideoViewerManager = new PlaybackVideoViewerManager(mHandler);
        if (timerTaskManager == null) {
            timerTaskManager = TimerTaskManager.getInstance();
        }
        // The device is looked up by name with id -1. If it is not found, playDvrId stays -1, no
        // search is started and startRender ignores frames. The handler's ACTION_SEARCH_DAY_DONE
        // case reads the results back through searchDayDetail.
        EyeHomeDevice rd = DevicesManager.getInstance().getCertainDevice(-1, deviceName);
        if (rd != null) {
            playDvrId = rd.getDvrId();
            ddnsid = rd.getDdnsid();
            mGLView.setRenderDevice(playDvrId, playChannel);
            scDevice.searchDay(playDvrId, playChannel, playYear, playMonth, playDay, recordPlayType);
        }
    }

    private void initPageView() {
        // Views are built in code once per activity and later moved between the portrait and
        // landscape layouts. The time-bar frame stacks a horizontal scroll view holding the
        // calendar bar, with the ShowTimeProgressBar overlaid on top because it is added second.
        mGLView = new OpenGLSurfaceView(this);
        progressbarInnerFrameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressbarInnerFrameLayout.setLayoutParams(params);
        progressbarInnerFrameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.playback_playbar_bg));

        mTimeBarHorizontalScrollView = new TimeBarHorizontalScrollView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTimeBarHorizontalScrollView.setLayoutParams(layoutParams);
        LinearLayout ll = new LinearLayout(this);
        FrameLayout.LayoutParams layoutParamsll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(layoutParamsll);
        mCalendarProgressBar = new CalendarProgressBar(this);
        // The 1500 px width only holds until buildTimeBar sets the width computed from the
        // measured frame.
        LinearLayout.LayoutParams layoutParams_mTimeBar = new LinearLayout.LayoutParams(1500, ViewGroup.LayoutParams.MATCH_PARENT);
        mCalendarProgressBar.setLayoutParams(layoutParams_mTimeBar);

        ll.addView(mCalendarProgressBar);
        mTimeBarHorizontalScrollView.addView(ll);
        mTimeBarHorizontalScrollView.setHorizontalScrollBarEnabled(false);
        progressbarInnerFrameLayout.addView(mTimeBarHorizontalScrollView);
        mShowTimeProgressBar = new ShowTimeProgressBar(this);
        mShowTimeProgressBar.setLayoutParams(layoutParams);
        progressbarInnerFrameLayout.addView(mShowTimeProgressBar);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so it can be added to whichever video container is current.
        progressLayout = (LinearLayout) mInflater.inflate(R.layout.progress, null);
    }

    private void loadProgressGLView() {
        // The surface goes in before the spinner, which keeps the spinner at child index 1 for
        // removeProgress and unLoadProgressGLView.
        if (mGLView.getParent() == null) {
            getglViewLayout().addView(mGLView);
        }
        if (progressLayout.getParent() == null) {
            getglViewLayout().addView(progressLayout);
        }
    }

    private void initHeadListener() {
        // Sets the header title and makes its back area finish the activity.
        HeadLayout head = (HeadLayout) findViewById(R.id.remoteplay_head);
        head.setTitle(R.string.undo, R.string.menu_playback_title, 0);
        head.undo_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initPortView() {
        // Each shared view can have only one parent, so it is detached from the landscape
        // containers before the portrait ones adopt it; addView would otherwise throw.
        if (this.glViewlinearLayout_land != null) {
            this.glViewlinearLayout_land.removeAllViews();
        }
        if (this.progressbarLayout_land != null) {
            this.progressbarLayout_land.removeAllViews();
        }
        // Clearing the flag makes the layout listener from initTimbar measure the new portrait
        // width and rebuild the bar.
        isSetTimeBarWidth = false;
        initHeadListener();
        playback_menu_top_land = (LinearLayout) findViewById(R.id.playback_menu_top_land);
        this.progressbarLayout = (LinearLayout) findViewById(R.id.playback_progressbar_layout);
        this.progressbarLayout.addView(progressbarInnerFrameLayout);
        glViewlinearLayout = (FrameLayout) findViewById(R.id.remotevideoplay_view);
        // The video container's height is set to MainActivity.width.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.width);
        glViewlinearLayout.setLayoutParams(layoutParams);
        if (mGLView.getParent() == null) {
            glViewlinearLayout.addView(mGLView);
        }
        playbackPause_btn_layout = (LinearLayout) findViewById(R.id.playback_pause_btn_layout);
        playbackPause_btn_layout.setOnClickListener(onClickListener);
        playbackStop_btn_layout = (LinearLayout) findViewById(R.id.playback_stop_btn_layout);
        playbackStop_btn_layout.setOnClickListener(onClickListener);
        playbackSnapshot_btn_layout = (LinearLayout) findViewById(R.id.playback_snapshot_btn_layout);
        playbackSnapshot_btn_layout.setOnClickListener(onClickListener);
        playbackRecord_btn_layout = (LinearLayout) findViewById(R.id.playback_record_btn_layout);
        playbackRecord_btn_layout.setOnClickListener(onClickListener);
        playbackSound_btn_layout = (LinearLayout) findViewById(R.id.playback_sound_btn_layout);
        playbackSound_btn_layout.setOnClickListener(onClickListener);
        playbackPlaySlow_btn_layout = (LinearLayout) findViewById(R.id.playback_play_slow_btn_layout);
        playbackPlaySlow_btn_layout.setOnClickListener(onClickListener);
        playbackPlayFast_btn_layout = (LinearLayout) findViewById(R.id.playback_play_fast_btn_layout);
        playbackPlayFast_btn_layout.setOnClickListener(onClickListener);

        showChannelInfoText = (TextView) findViewById(R.id.playback_channelinfo_text);
        playbackSpeedText = (TextView) findViewById(R.id.playback_Playff_text);
        playbackStop_img = (ImageView) findViewById(R.id.playback_stop_btn);
        playbackRecord_img = (ImageView) findViewById(R.id.playback_record_btn);
        playbackSound_img = (ImageView) findViewById(R.id.playback_sound_btn);
        mScaleBtn = (ImageButton) findViewById(R.id.scale_button);
        mScaleBtn.setOnClickListener(mTimeBarBtnonClickListener);
        mReduceBtn = (ImageButton) findViewById(R.id.reduce_button);
        mReduceBtn.setOnClickListener(mTimeBarBtnonClickListener);
        // 通道号从0开始，显示时加1
        String showChannelStr = deviceName + " " + getString(R.string.channel) + " " + (playChannel + 1);
        showChannelInfoText.setText(showChannelStr);
        restoreOrientationChangedStates();
    }

    private void initLandView() {
        // Mirror of initPortView for landscape. It detaches the shared views from the portrait
        // containers first, binds the landscape speed label, and does not set the header or the
        // channel text.
        if (this.glViewlinearLayout != null) {
            this.glViewlinearLayout.removeAllViews();
        }
        if (this.progressbarLayout != null) {
            this.progressbarLayout.removeAllViews();
        }
        this.isSetTimeBarWidth = false;
        this.glViewlinearLayout_land = (FrameLayout) findViewById(R.id.remotevideoplay_view_land);
        if (mGLView.getParent() == null) {
            glViewlinearLayout_land.addView(mGLView);
        }
        playback_menu_layout_land = (RelativeLayout) findViewById(R.id.playback_menu_layout_land);
        playback_menu_bottom_land = (LinearLayout) findViewById(R.id.playback_menu_bottom_land);
        playback_menu_top_land = (LinearLayout) findViewById(R.id.playback_menu_top_land);
        progressbarLayout_land = (LinearLayout) findViewById(R.id.playback_progressbar_layout_land);
        progressbarLayout_land.addView(progressbarInnerFrameLayout);
        playbackPause_btn_layout = (LinearLayout) findViewById(R.id.playback_pause_btn_layout);
        playbackPause_btn_layout.setOnClickListener(onClickListener);

        playbackStop_btn_layout = (LinearLayout) findViewById(R.id.playback_stop_btn_layout);
        playbackStop_btn_layout.setOnClickListener(onClickListener);
        playbackSnapshot_btn_layout = (LinearLayout) findViewById(R.id.playback_snapshot_btn_layout);
        playbackSnapshot_btn_layout.setOnClickListener(onClickListener);
        playbackRecord_btn_layout = (LinearLayout) findViewById(R.id.playback_record_btn_layout);
        playbackRecord_btn_layout.setOnClickListener(onClickListener);
        playbackSound_btn_layout = (LinearLayout) findViewById(R.id.playback_sound_btn_layout);
        playbackSound_btn_layout.setOnClickListener(onClickListener);
        playbackPlaySlow_btn_layout = (LinearLayout) findViewById(R.id.playback_play_slow_btn_layout);
        playbackPlaySlow_btn_layout.setOnClickListener(onClickListener);
        playbackPlayFast_btn_layout = (LinearLayout) findViewById(R.id.playback_play_fast_btn_layout);
        playbackPlayFast_btn_layout.setOnClickListener(onClickListener);

        playbackSpeedText = (TextView) findViewById(R.id.playback_Playff_text_land);
        playbackStop_img = (ImageView) findViewById(R.id.playback_stop_btn);
        playbackRecord_img = (ImageView) findViewById(R.id.playback_record_btn);
        playbackSound_img = (ImageView) findViewById(R.id.playback_sound_btn);

        mScaleBtn = (ImageButton) findViewById(R.id.scale_button);
        mScaleBtn.setOnClickListener(mTimeBarBtnonClickListener);
        mReduceBtn = (ImageButton) findViewById(R.id.reduce_button);
        mReduceBtn.setOnClickListener(mTimeBarBtnonClickListener);
        restoreOrientationChangedStates();
    }

    private boolean isOrientationLand() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isOrientationPort() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 横竖屏切换后，重还开始前状态。
     */
    private void restoreOrientationChangedStates() {
        // Repaints the icons after a rotation. While playing, the stop button shows the play image
        // when the speed is not 1x or playback is paused, and the stop image otherwise. A stopped
        // player always shows the play image.
        if (isMediaPlaying) {
            // 根据倍速和是否暂停，来设置停止播放按钮的图标。
            if (playSpeedIndex != 4) {
                this.playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
            } else {
                this.playbackStop_img.setBackgroundResource(R.drawable.livestop);
            }
            if (isMediaPaused)
                this.playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
            if (isMediaRecording)
                this.playbackRecord_img.setBackgroundResource(R.drawable.live_record_view_a2);
            if (this.AudioOpen)
                this.playbackSound_img.setBackgroundResource(R.drawable.sound_on);
            else
                this.playbackSound_img.setBackgroundResource(R.drawable.sound_off);
            this.playbackSpeedText.setText(getSpeedInfo(playSpeedIndex));
        }
        if (isMediaStoped) {
            this.playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
        }
    }

    // Video play related function.
    private int[] playSpeeds = { -16, -8, -4, -2, 1, 2, 4, 8, 16 };

    /**
     * playSpeeds maps an index to the rate sent by playFF, and getSpeedInfo gives that index's
     * label: index 4 is 1x, lower indexes are the slow rates shown as x1/2 to x1/16, higher ones
     * are x2 to x16. An index outside 0..8 gives an empty string.
     */
    private String getSpeedInfo(int index) {
        String speedStr = "";
        if (index == 0) {
            speedStr = "x1/16";
        } else if (index == 1) {
            speedStr = "x1/8";
        } else if (index == 2) {
            speedStr = "x1/4";
        } else if (index == 3) {
            speedStr = "x1/2";
        } else if (index == 4) {
            speedStr = "x1";
        } else if (index == 5) {
            speedStr = "x2";
        } else if (index == 6) {
            speedStr = "x4";
        } else if (index == 7) {
            speedStr = "x8";
        } else if (index == 8) {
            speedStr = "x16";
        }
        return speedStr;
    }

    /**
     * Moves one step along playSpeeds and returns the label to display. Example: from index 4,
     * fast goes to 5, sends rate 2, mutes (playMute 1) and returns "x2". From index 8, fast gives
     * 9, which is out of range, so nothing is sent and "x16" is returned.
     */
    private String videoPlayFF(boolean isAdd) {
        String speedStr = "";
        int tmpIndex = playSpeedIndex;
        tmpIndex = isAdd ? tmpIndex + 1 : tmpIndex - 1;

        if (-1 < tmpIndex && tmpIndex < playSpeeds.length) {
            playSpeedIndex = tmpIndex;
            scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
            scDevice.playMute(playDvrId, playChannel, 1);
            speedStr = getSpeedInfo(playSpeedIndex);
        } else if (tmpIndex >= playSpeeds.length) {
            speedStr = getSpeedInfo(playSpeeds.length - 1);
        } else if (tmpIndex < 0) {
            speedStr = getSpeedInfo(0);
        }

        return speedStr;
    }

    private void resetPlaySpeed() {
        // Returns to index 4 (rate 1) and restores sound only when AudioOpen is set, undoing the
        // mute applied on every speed change.
        playSpeedIndex = 4;
        scDevice.playFF(playDvrId, playChannel, playSpeeds[playSpeedIndex]);
        if (AudioOpen)
            scDevice.playMute(playDvrId, playChannel, 0);
        this.playbackSpeedText.setText(getSpeedInfo(playSpeedIndex));
    }

    private void resetMediaStatus() {
        // Clears the surface, removes it and the spinner, and marks the player stopped.
        mGLView.setClearFlag(true);
        unLoadProgressGLView();
        playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
        isMediaStoped = true;
        isMediaPlaying = false;
        // with the refresh flag cleared, the scroll to the start also selects the start time, and
        // no later layout scrolls back to the old one
        mTimeBarHorizontalScrollView.setRefresh(false);
        mTimeBarHorizontalScrollView.scrollTo(0, 0);
        // The relay cut-off task for this device is removed, so it cannot fire after a manual
        // stop.
        stopRalayTimerTask(this.ddnsid);
    }

    private void stopRalayTimerTask(String ddnsid) {
        // A null or empty id never touches timerTaskManager.
        if (ddnsid != null && !"".equals(ddnsid)) {
            timerTaskManager.removeTimerTask(ddnsid);
        }
    }

    private void startRelayTimerTask() {
        EyeHomeDevice rd = DevicesManager.getInstance().getCertainDevice(-1, this.deviceName);
        // Applies only to devices that use a DDNS id and are connected in P2P relay mode, and is
        // skipped when timerTaskManager already reports a task for that id.
        if (rd != null && rd.isUseDDNSid() && rd.getP2pConnectStatus() == PlayInfo.NetTypeP2PRelay.getValue()) {

            if (!timerTaskManager.isTimerTaskExist(rd.getDdnsid())) {
                RalayStopTimerTask ralayStopTimerTask = new RalayStopTimerTask(rd.getDdnsid()) {
                    @Override
                    public void run() {
                        String ddnsid = getDdnsid();
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = Intents.ACTION_RESET_DEFAULT_TIME_BAR;
                            Bundle b = new Bundle();
                            b.putString("ddnsid", ddnsid);
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                        }
                    }
                };
                // 10 * 60 * 1000 = 600,000 ms, so relay playback is stopped ten minutes after it
                // starts.
                relayStopTimer.schedule(ralayStopTimerTask, 10 * 60 * 1000);
                Toast.makeText(this, R.string.relay_mode_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void mediaStart() {
        // Plays the whole range found by the search, from the first segment's start to the last
        // segment's end. It resets the drift counter with a threshold of 10 and applies the
        // current sound switch.
        if (isSearchWithResultDone && scDevice != null) {
            loadProgressGLView();
            mGLView.setClearFlag(false);
            largeTimeCount = 0;
            playCount = 10;
            scDevice.playStart(playDvrId, playChannel, playYear, playMonth, playDay, playStartHour, playStartMin, playStartSec, playEndHour, playEndMin, playEndSec, false);
            // 根据当前的声音开关设置是否静音
            if (AudioOpen) {
                scDevice.playMute(playDvrId, playChannel, 0);
            } else {
                scDevice.playMute(playDvrId, playChannel, 1);
            }
        }
    }

    private void playVideoByDragTime() {
        // Called through handler message 1001. When nothing is playing, the drag flag is simply
        // cleared.
        if (!isMediaPlaying) {
            isDraging = false;
            return;
        }
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());
        // The selected time is split in the device-local time zone, and the seek always runs from
        // there to 23:59:59 of the same day.
        int startHour = localCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = localCalendar.get(Calendar.MINUTE);
        int startSec = localCalendar.get(Calendar.SECOND);
        isDraging = false;
        largeTimeCount = 0;
        // A threshold of 90 makes startTimeBarRefresh wait for 90 far-off samples before forcing
        // the bar to the reported time after a seek.
        playCount = 90;
        scDevice.playSeek(playDvrId, playChannel, playYear, playMonth, playDay, startHour, startMin, startSec, 23, 59, 59, false);

    }

    private void mediaPause() {
        // Both methods act only while playing. isMediaPaused drives the stop icon and the branch
        // doStopPlaybackVideo takes.
        if (isMediaPlaying && scDevice != null) {
            isMediaPaused = true;
            scDevice.playPause(playDvrId, playChannel);
        }
    }

    private void mediaResume() {
        if (isMediaPlaying && scDevice != null) {
            isMediaPaused = false;
            scDevice.playResume(playDvrId, playChannel);
        }
    }

    private void unLoadProgressGLView() {
        // The spinner at index 1 is removed before the surface; with no current container nothing
        // is removed.
        if (getglViewLayout() != null) {
            View currentLayout = getglViewLayout().getChildAt(1);
            if (currentLayout != null) {
                getglViewLayout().removeView(currentLayout);
            }
            if (mGLView.getParent() != null) {
                getglViewLayout().removeView(mGLView);
            }
        }
    }

    protected void mediaStop() {
        // Recording is stopped before the stream so the file is closed first, and the speed is
        // reset to 1x before playStop.
        if (scDevice != null) {
            if (isMediaRecording) {
                mediaStopRecord();
            }
            resetPlaySpeed();
            scDevice.playStop(playDvrId, playChannel, false);
            resetMediaStatus();
        }
    }


    private void refreshSelectVideoTimeBar(long timestamp) { //设置滚动条
        // Moves the bar to the device's play time unless a drag is in progress or nothing is
        // playing.
        if (isDraging || !isMediaPlaying)
            return;
        Calendar cal = null;
        // The value is divided by 1000 before use as Date milliseconds. Its fields are read in UTC
        // through mCurrCalendar and written into a local-zone calendar, so the UTC wall-clock
        // fields become a local time.
        mCurrDate.setTime(timestamp / 1000L);
        mCurrCalendar.setTime(mCurrDate);
        cal = Calendar.getInstance();
        cal
                .set(mCurrCalendar.get(Calendar.YEAR), mCurrCalendar.get(Calendar.MONTH), mCurrCalendar.get(Calendar.DATE), mCurrCalendar.get(Calendar.HOUR_OF_DAY), mCurrCalendar.get(Calendar.MINUTE), mCurrCalendar
                        .get(Calendar.SECOND));
        long currt = cal.getTimeInMillis();
        if (Math.abs(mTimeBarUtil.getSelectTime().getTimeInMillis() - currt) > totalMillis) {// 超出一天忽略。
            return;
        }
        long timestampDifference = Math.abs(mTimeBarUtil.getSelectTime().getTimeInMillis() - currt);
        // The bar moves only when it is more than one second off and the selection has not yet
        // reached the stop time; the success handler uses that same stop check to wrap playback.
        if (timestampDifference > 1000
                && mTimeBarUtil.getSelectTime().getTimeInMillis() < mTimeBarUtil.getStopCalendar().getTimeInMillis()) {
            mTimeBarUtil.getSelectTime().setTimeInMillis(currt);

            long difference = mTimeBarUtil.getSelectTime().getTimeInMillis()
                    - mTimeBarUtil.getFirstTime().getTimeInMillis();
            mTimeBarHorizontalScrollView.setRefresh(true);
            // Offset in whole seconds from the bar's first time times the width of one second.
            // Example: one hour past the first time is 3600 s, and at a one-second width of 0.5 px
            // the bar scrolls to 1800 px.
            int x = (int) ((difference / 1000) * mTimeBarUtil.getOneSecWidth());

            mTimeBarHorizontalScrollView.scrollTo(x, 0);
            mShowTimeProgressBar.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if ((this.isOrientationLand())) {
            // 硬件横竖屏切换导致的。
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.remotevideoplay);
            initLandView();
        }
        if ((this.isOrientationPort())) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.remotevideoplay);
            initPortView();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only taps in landscape are handled: a tap outside both menu bars hides the visible
        // overlay, and any tap shows it when hidden. Only horizontal movement is checked.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                rawX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            case MotionEvent.ACTION_UP: {
                int currX = (int) event.getX();
                int currY = (int) event.getY();
                if (Math.abs(currX - rawX) < FLING_MIN_DISTANCE) {// 如果距离小于指定距离则视为点击事件，可能是手抖
                    if (isOrientationLand()) {
                        if (this.playback_menu_layout_land.isShown()) {
                            Rect rect = new Rect();
                            Rect bottom_rect = new Rect();
                            // 取top_menu在屏幕上的left,top,right,bottom
                            playback_menu_top_land.getHitRect(rect);
                            playback_menu_bottom_land.getHitRect(bottom_rect);
                            // 判断屏幕上touched x,y 是否在该矩形内，如果在，表示你点到了它。
                            if (!rect.contains(currX, currY) && !bottom_rect.contains(currX, currY)) {
                                this.playback_menu_layout_land.setVisibility(View.GONE);
                                break;
                            }
                        } else {
                            this.playback_menu_layout_land.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
        // The event is always passed on, so buttons and the time bar still receive it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 获取已经有VideoOneDayInfo，比如查找24即时，某些早已有了录像。现在只显添加了。
     *
     * @param dvrId
     * @param channel
     * @param year
     * @param month
     * @param day
     * @return
     */
    public VideoOneDayInfo getExistVideoOneDayInfosList(int dvrId, int channel, int year, int month, int day) {
        // Linear search of the cache. Entries without any hour ranges are skipped, so an empty
        // entry never counts as found.
        int size = mVideoOneDayInfoList.size();
        VideoOneDayInfo sdkSearchVideoOneDayInfo;
        for (int i = 0; i < size; i++) {
            sdkSearchVideoOneDayInfo = mVideoOneDayInfoList.get(i);
            if (null != sdkSearchVideoOneDayInfo && sdkSearchVideoOneDayInfo.getVideoHourOfDayInfoList().size() > 0) {
                if (sdkSearchVideoOneDayInfo.getDvrId() == dvrId && sdkSearchVideoOneDayInfo.getChannel() == channel && sdkSearchVideoOneDayInfo.getYear() == year
                        && sdkSearchVideoOneDayInfo.getMonth() == month && sdkSearchVideoOneDayInfo.getDay() == day) {
                    return sdkSearchVideoOneDayInfo;
                }
            }
        }
        return null;
    }

    private void pricessSearchDayResult() {
        // When the search returns segments, the play range runs from the first segment's start to
        // the last segment's end. The merged ranges are then built and cached, and
        // ACTION_INIT_DEFAULT_TIME_BAR is posted to start playback.
        searchRetDetail = scDevice.searchDayDetail(playDvrId, playChannel);
        if (searchRetDetail != null) {
            int length = searchRetDetail.length;
            // 纪录此次回放的开始和结束时间
            playStartHour = searchRetDetail[0].startHour;
            playStartMin = searchRetDetail[0].startMin;
            playStartSec = searchRetDetail[0].startSec;

            playEndHour = searchRetDetail[length - 1].endHour;
            playEndMin = searchRetDetail[length - 1].endMin;
            playEndSec = searchRetDetail[length - 1].endSec;
            isSearchWithResultDone = true;
            this.getVideoOneDayInfosList(true, playDvrId, playChannel, playYear, playMonth, playDay, 3);

            if (mHandler != null)
                mHandler.sendEmptyMessage(Intents.ACTION_INIT_DEFAULT_TIME_BAR);
        } else {
            // With no result, the spinner is removed and a "no record" toast is shown; playback is
            // never started.
            isSearchWithResultDone = false;
            removeProgress();
            Toast.makeText(this, R.string.playback_no_record, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取VideoOneDayInfo，如果有就返回，没有就创建。比如查找24即时，某些早已有了录像。现在只显添加了。
     *
     * @param canBeCreate
     *            是不是可以在这里创建，true，代表可以，false，取得需要自己判断null
     * @param dvrId
     * @param channel
     * @param year
     * @param month
     * @param day
     * @return
     */
    public VideoOneDayInfo getVideoOneDayInfosList(boolean canBeCreate, int dvrId, int channel, int year, int month, int day, int type) {
        // Returns the cached entry when one with ranges exists. Otherwise, when canBeCreate is
        // true, it builds one from searchRetDetail by merging neighbouring segments. The type
        // argument is not read.
        VideoOneDayInfo videoOneDayInfo = getExistVideoOneDayInfosList(dvrId, channel, year, month, day);
        if (videoOneDayInfo == null && canBeCreate) {
            SearchChannelObject[] sdkSearchDetail = searchRetDetail;
            videoOneDayInfo = new VideoOneDayInfo(dvrId, channel, year, month, day);
            SearchChannelObject start = new SearchChannelObject();
            if (sdkSearchDetail != null) {
                int sdkSearchDetailLength = sdkSearchDetail.length;
                // start holds the range being merged. Segment 0 initializes it; each later segment
                // either extends its end or, when it cannot join, causes start to be saved and
                // replaced.
                for (int i = 0; i < sdkSearchDetailLength; i++) {
                    if (i != 0) {
                        int max, perfectMax, min;
                        max = TimeBarUtil.getSecondes(start.endHour, start.endMin, start.endSec);
                        perfectMax = max + 1;
                        min = TimeBarUtil.getSecondes(sdkSearchDetail[i].startHour, sdkSearchDetail[i].startMin, sdkSearchDetail[i].startSec);
                        // A segment joins when it has the same type and begins no later than one
                        // second after start ends. Example: 01:00:00-01:10:00 followed by
                        // 01:10:01-01:20:00, same type, gives max 4200 and min 4201 = perfectMax,
                        // so they merge into 01:00:00-01:20:00. A next segment at 01:30:00 gives
                        // min 5400, which is too far away, so the merged range is saved.
                        if ((max < min && perfectMax != min) || start.type != sdkSearchDetail[i].type) {// 不相等
                            int start_time = TimeBarUtil.getSecondes(start.startHour, start.startMin, start.startSec);
                            int end_time = TimeBarUtil.getSecondes(start.endHour, start.endMin, start.endSec);
                            VideoHourOfDayInfo videoHourOfDayInfo = new VideoHourOfDayInfo(start.type, start.startHour, start.startMin, start.startSec, start.endHour, start.endMin, start.endSec, start_time,
                                    end_time);
                            videoOneDayInfo.getVideoHourOfDayInfoList().add(videoHourOfDayInfo);
                            start.type = sdkSearchDetail[i].type;
                            start.startHour = sdkSearchDetail[i].startHour;
                            start.startMin = sdkSearchDetail[i].startMin;
                            start.startSec = sdkSearchDetail[i].startSec;
                            start.endHour = sdkSearchDetail[i].endHour;
                            start.endMin = sdkSearchDetail[i].endMin;
                            start.endSec = sdkSearchDetail[i].endSec;
                        } else {
                            // On a join, the end is replaced by this segment's end, whatever the
                            // earlier end was.
                            start.endHour = sdkSearchDetail[i].endHour;
                            start.endMin = sdkSearchDetail[i].endMin;
                            start.endSec = sdkSearchDetail[i].endSec;

                        }
                    } else {
                        start.type = sdkSearchDetail[i].type;
                        start.startHour = sdkSearchDetail[i].startHour;
                        start.startMin = sdkSearchDetail[i].startMin;
                        start.startSec = sdkSearchDetail[i].startSec;
                        start.endHour = sdkSearchDetail[i].endHour;
                        start.endMin = sdkSearchDetail[i].endMin;
                        start.endSec = sdkSearchDetail[i].endSec;
                    }
                    // The range still open after the last segment is saved here, so a
                    // single-segment result yields one range.
                    if (i == sdkSearchDetailLength - 1) {
                        int start_time = TimeBarUtil.getSecondes(start.startHour, start.startMin, start.startSec);
                        int end_time = TimeBarUtil.getSecondes(start.endHour, start.endMin, start.endSec);
                        VideoHourOfDayInfo videoHourOfDayInfo = new VideoHourOfDayInfo(start.type, start.startHour, start.startMin, start.startSec, start.endHour, start.endMin, start.endSec, start_time,
                                end_time);
                        videoOneDayInfo.getVideoHourOfDayInfoList().add(videoHourOfDayInfo);
                    }
                }
                // Added to the cache only when a search result exists. With no result, a new empty
                // entry is returned without being stored.
                mVideoOneDayInfoList.add(videoOneDayInfo);
            }
        }
        return videoOneDayInfo;
    }

    /**
     * @return the mVideoOneDayInfoList
     */
    public List<VideoOneDayInfo> getmVideoOneDayInfoList() {
        return mVideoOneDayInfoList;
    }

    /**
     * The stop/play button works in a fixed order of priority. A non-1x speed goes back to 1x and
     * is marked unpaused, and nothing else happens. Paused playback resumes. A stopped player
     * restarts and rebuilds the bar with its ranges. Otherwise playback stops and the bar is
     * cleared.
     */
    private void doStopPlaybackVideo() {
        if (scDevice != null) {
            if (playSpeedIndex != 4) {
                resetPlaySpeed();
                isMediaPaused = false;
                playbackStop_img.setBackgroundResource(R.drawable.livestop);
                return;
            }
            if (isMediaPaused) {
                playbackStop_img.setBackgroundResource(R.drawable.livestop);
                mediaResume();
                resetPlaySpeed();
            } else if (isMediaStoped) {
                isMediaStoped = false;
                mediaStart();
                playbackStop_img.setBackgroundResource(R.drawable.livestop);
                resetPlaySpeed();
                buildTimeBar(mNormalScreenWidth, true);
            } else {
                mediaStop();
                buildTimeBar(mNormalScreenWidth, false);
            }
        }
    }

    private void doSnapShot() {
        // Acts only while playing. A snapshot result above 0 is treated as success and recorded in
        // the images table, with the channel shown 1-based.
        if (isMediaPlaying && scDevice != null) {
            String snapshotImageName = AppUtil.getMediaFileName("IMAGE", "");
            String fileName = ApplicationAttr.getSnapshotImageDir() + snapshotImageName;
            if (SCDevice.snapshot(playDvrId, playChannel, fileName, 0) > 0) {
                DBhelper sdb = DBhelper.getInstance(this);
                String addSql = "insert into images values(" + "null, '" + AppUtil.sqliteEscape(deviceName) + "', '" + (playChannel + 1) + "', '" + snapshotImageName + "')";
                sdb.getSqlDB().execSQL(addSql);
                sdb.close();
                Toast.makeText(this, R.string.snapshot_done, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doRecordPlaybackVideo() {
        // Toggles recording: the first press starts a file and records its name in the videos
        // table, and the next press stops it through mediaStopRecord.
        if (isMediaPlaying && scDevice != null && !isMediaRecording) {
            isMediaRecording = true;
            String recordVideoName = AppUtil.getMediaFileName("VIDEO", "");
            String fileName = ApplicationAttr.getRecordVideoDir() + recordVideoName;
            scDevice.playRecordStart(playDvrId, playChannel, fileName);

            String addSql = "insert into videos values(" + "null, '" + AppUtil.sqliteEscape(deviceName) + "', '" + (playChannel + 1) + "', '" + recordVideoName + "')";
            DBhelper sdb = DBhelper.getInstance(RemoteVideoPlayActivity.this);
            sdb.getSqlDB().execSQL(addSql);
            sdb.close();
            this.playbackRecord_img.setBackgroundResource(R.drawable.live_record_view_a2);
        } else if (isMediaRecording) {
            mediaStopRecord();
        }
    }

    private void mediaStopRecord() {
        // Restores the idle record icon and tells the device to end the recording.
        this.playbackRecord_img.setBackgroundResource(R.drawable.liverecord);
        isMediaRecording = false;
        scDevice.playRecordStop(playDvrId, playChannel);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 暂停，继续
            if (v.getId() == R.id.playback_pause_btn_layout) {
                // This button only pauses; resuming goes through the stop button, whose paused
                // branch calls mediaResume.
                if (isMediaPlaying && !isMediaPaused && scDevice != null) {
                    playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
                    mediaPause();
                }
            } else if (v.getId() == R.id.playback_stop_btn_layout) {
                doStopPlaybackVideo();
            } else if (v.getId() == R.id.playback_snapshot_btn_layout) {
                doSnapShot();
            } else if (v.getId() == R.id.playback_record_btn_layout) {
                doRecordPlaybackVideo();
            } else if (v.getId() == R.id.playback_sound_btn_layout) {
                if (scDevice != null) {
                    // playMute takes 1 to mute and 0 to unmute; the icon and AudioOpen change
                    // together with it.
                    if (AudioOpen) {
                        // open--->close
                        playbackSound_img.setBackgroundResource(R.drawable.sound_off);
                        AudioOpen = false;
                        scDevice.playMute(playDvrId, playChannel, 1);
                    } else {
                        // close--->open
                        playbackSound_img.setBackgroundResource(R.drawable.sound_on);
                        AudioOpen = true;
                        scDevice.playMute(playDvrId, playChannel, 0);
                    }
                }
            } else if (v.getId() == R.id.playback_play_slow_btn_layout || v.getId() == R.id.playback_play_fast_btn_layout) {
                // Speed changes are ignored while paused or not playing. Any speed other than 1x
                // shows the play icon on the stop button, matching the first branch of
                // doStopPlaybackVideo.
                if (isMediaPlaying && !isMediaPaused && scDevice != null) {
                    String speedStr = "";
                    if (v.getId() == R.id.playback_play_slow_btn_layout) {
                        speedStr = videoPlayFF(false);
                    } else if (v.getId() == R.id.playback_play_fast_btn_layout) {
                        speedStr = videoPlayFF(true);
                    }
                    if (!speedStr.equals("x1")) {
                        playbackStop_img.setBackgroundResource(R.drawable.img_play_1);
                    } else {
                        playbackStop_img.setBackgroundResource(R.drawable.livestop);
                    }
                    playbackSpeedText.setText(speedStr);

                }
            }
        }
    };

    View.OnClickListener mTimeBarBtnonClickListener = new View.OnClickListener() {
        // Zoom buttons switch TimeBarUtil to the previous or next scale type, rebuild the bar at
        // the measured width, then scroll back to the selection.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.scale_button) { // 放大
                mTimeBarUtil.init(1, mTimeBarUtil.getPreviousType());
                buildTimeBar(mNormalScreenWidth, true);

            } else if (v.getId() == R.id.reduce_button) {// 缩小
                mTimeBarUtil.init(1, mTimeBarUtil.getNextType());
                buildTimeBar(mNormalScreenWidth, true);
            }

            // This offset is measured from getStartTime, while moveTo and
            // refreshSelectVideoTimeBar measure from getFirstTime.
            long difference = mTimeBarUtil.getSelectTime().getTimeInMillis()
                    - mTimeBarUtil.getStartTime().getTimeInMillis();
            mTimeBarHorizontalScrollView.setRefresh(true);
            mTimeBarHorizontalScrollView.scrollTo((int) (((difference / 1000))
                    * mTimeBarUtil.getOneSecWidth()), 0);
        }
    };

    /**
     * 移动到指定时间位置
     */
    private void moveTo() {
        // Scrolls the bar so the selected time is in view, using whole seconds from the first time
        // times the width of one second, then redraws the overlay.
        long difference = mTimeBarUtil.getSelectTime().getTimeInMillis()
                - mTimeBarUtil.getFirstTime().getTimeInMillis();
        mTimeBarHorizontalScrollView.setRefresh(true);
        int x = (int) ((difference / 1000) * mTimeBarUtil.getOneSecWidth());
        mTimeBarHorizontalScrollView.scrollTo(x, 0);
        mShowTimeProgressBar.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (this.isOrientationLand()) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.remotevideoplay);
        initReusltData();
        initPageView();
        // The handler is created after the views exist and before the orientation setup,
        // initTimbar and initDevice, since those hand mHandler on to the scroll view,
        // DevicesManager and PlaybackVideoViewerManager.
        mHandler = new ProcessHandler(this);
        if (this.isOrientationPort()) {
            initPortView();
        }
        if (this.isOrientationLand()) {
            initLandView();
        }
        initTimbar();
        initDevice();
        // Shows the surface and spinner until the stream opens or the search reports no records.
        loadProgressGLView();
        isOnPauseBackground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The viewer manager receives updates only between onResume and onStop.
        mDataUpdater.registerObserver(mPlaybackVideoViewerManager);
        // Only a return from background resumes playback, and the speed goes back to 1x.
        if (this.isOnPauseBackground) {
            this.isOnPauseBackground = false;
            mediaResume();
            resetPlaySpeed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving the foreground pauses playback and marks it so onResume knows to resume.
        this.isOnPauseBackground = true;
        mediaPause();
        mDataUpdater.unRegisterObserver(mPlaybackVideoViewerManager);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // isClose is set first so frame callbacks stop refreshing the bar, then playback stops and
        // the relay timer is cancelled.
        isClose = true;
        mediaStop();
        relayStopTimer.cancel();
        isMediaPlaying = false;
        isMediaRecording = false;
        isOnPauseBackground = false;
        playDvrId = -1;
        playChannel = -1;
        playSpeedIndex = 4;
        // With the handler cleared, the mHandler != null checks in background threads and timer
        // tasks skip posting.
        mHandler = null;
        mGLView = null;
        this.clearmVideoOneDayInfoList();
        super.onDestroy();
    }

    public void startRender(int dvrId, int channel) {
        // Frames are ignored until a device and channel are set. Each frame asks for a time-bar
        // refresh unless a drag is in progress, then draws itself if the surface still exists.
        if (playDvrId == -1 || playChannel == -1)
            return;
        if (!isDraging)
            mHandler.sendEmptyMessage(Intents.ACTION_REFRESH_PLAYBACKTIME_BARS);

        if (mGLView != null) {
            mGLView.DrawFrame();
        }
    }
}
