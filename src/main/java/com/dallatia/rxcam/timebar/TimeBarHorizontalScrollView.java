/*
 * Scrollable container for the time bar that turns scroll position into a time and reports gesture
 * phases to a playback Handler. Each scroll change, unless a refresh is pending, passes the left
 * offset to TimeBarUtil.setStartCalendar and redraws the ShowTimeProgressBar. Touch-up starts a 10
 * ms poll through ProcessHandler that sends message 1001 once scrollX stops changing, while moves
 * and other non-down actions send 1002. init must be called with the progress bar, handler and
 * util before scrolling, since onScrollChanged uses the bar whenever the util is set.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.dallatia.rxcam.viewidget.Intents;

import java.lang.ref.WeakReference;

/**
 * 时间轴可左右滚动的自定义控件
 */
public class TimeBarHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = TimeBarHorizontalScrollView.class.getSimpleName();
    /**
     * Static, so shared by every instance: the x of the last down and up events, where equal
     * values mark a tap.
     */
    public static float syncDownX = 0, syncUpX = 0;
    private TimeBarUtil mTimeBarUtil;
    private ShowTimeProgressBar mShowTimeProgressBar;
    private Handler mPlayHandler;
    /**
     * While true, scroll changes leave the util's start time alone and onLayout scrolls back to
     * the selected time; touch events clear it.
     */
    private boolean isRefresh = false;

    /**
     * Static scrollX from the previous poll, shared by all instances.
     */
    private static int lastX = 0;
    private Handler localHandler;

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeBarHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // On release, polling starts to find when the fling ends.
                if (action == MotionEvent.ACTION_UP) {
                    syncUpX = event.getX();
                    if (localHandler != null) {
                        localHandler.sendMessageDelayed(localHandler.obtainMessage(Intents.ACTION_TIMEBAR_TOUCHEVENT, view), 10);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    syncDownX = event.getX();
                    isRefresh = false;
                } else {
                    if (mPlayHandler != null) {
                        // Sent on every move event and on any other action that is neither down
                        // nor up.
                        mPlayHandler.sendEmptyMessage(1002);
                    }
                    isRefresh = false;
                }
                // Returning false lets HorizontalScrollView still handle the gesture itself.
                return false;
            }
        });
        localHandler = new ProcessHandler(this);
    }

    /**
     * Holds the view weakly, so queued poll messages do not keep a detached view alive; once it is
     * gone, the message is dropped.
     */
    static class ProcessHandler extends Handler {
        WeakReference<TimeBarHorizontalScrollView> mWeakReference;

        public ProcessHandler(TimeBarHorizontalScrollView scroll) {
            mWeakReference = new WeakReference<TimeBarHorizontalScrollView>(scroll);
        }

        public void handleMessage(Message message) {
            TimeBarHorizontalScrollView scroll = mWeakReference.get();
            if (scroll != null)
                switch (message.what) {
                    case Intents.ACTION_TIMEBAR_TOUCHEVENT:
                        // 每 10 毫秒检查一次滚动是否已停止
                        View view = (View) message.obj;

                        // Scrolling is treated as stopped when scrollX stays the same across a 10
                        // ms poll; it is reported only if the finger moved between down and up, so
                        // a tap seeks nothing. Otherwise polling continues.
                        if (lastX == view.getScrollX()) {
                            if (syncUpX - syncDownX != 0) {
                                scroll.sendOverScrolledEvent();
                            }
                        } else {
                            lastX = view.getScrollX();
                            if (scroll.localHandler != null) {
                                sendMessageDelayed(obtainMessage(Intents.ACTION_TIMEBAR_TOUCHEVENT, view), 10);
                            }
                        }
                }
        }
    }

    private void sendOverScrolledEvent() {
        if (mPlayHandler != null) {
            mPlayHandler.sendEmptyMessage(1001);
        }
        isRefresh = false;
    }

    public void fling(int velocityX) {
        super.fling(velocityX);
    }

    /**
     * Must come before scrolling once a util is set, because onScrollChanged calls invalidate on
     * showTimeBar without a null check.
     */
    public void init(ShowTimeProgressBar showTimeBar, Handler handler, TimeBarUtil timeBarUtil) {
        this.mShowTimeProgressBar = showTimeBar;
        this.mPlayHandler = handler;
        this.mTimeBarUtil = timeBarUtil;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (!isRefresh) {
            if (mTimeBarUtil != null) {
                // left is the new horizontal scroll offset in pixels.
                mTimeBarUtil.setStartCalendar(left);

                mShowTimeProgressBar.invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A zoom scrolls before the bar's new width is laid out, which cuts the offset to the old
        // width; once laid out, the selected time is scrolled to again.
        if (isRefresh && mTimeBarUtil != null) {
            // Example: a selected time 90,500 ms after the first time truncates to 90 s, and at
            // 0.5 px per second the view scrolls to x 45.
            scrollTo((int) ((mTimeBarUtil.getSelectTime().getTimeInMillis() - mTimeBarUtil.getFirstTime()
                    .getTimeInMillis()) / 1000 * mTimeBarUtil.getOneSecWidth()), 0);
        }
    }

    public void setRefresh(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    /**
     * Replaces only the util; the bar and handler set by init stay as they were.
     */
    public void setmTimeBarUtil(TimeBarUtil mTimeBarUtil) {
        this.mTimeBarUtil = mTimeBarUtil;
    }

}
