/*
 * Hosts one VideoViewer inside mVideoLayout, together with an overlay of four pan/tilt arrow
 * buttons. pushVideoViewer and popVideoViewer add and remove the viewer and the arrow overlay
 * together. When an arrow press starts or stops, it becomes a Handler message whose what names the
 * direction and whose arg1 is 1 for start or 0 for stop. initPTZArrowLayout runs in the
 * constructor because push and pop both use the overlay it looks up.
 */
package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.RepeatingImageButton;

public class VideoViewerLayout extends FrameLayout {
	private static final String TAG = VideoViewerLayout.class.getSimpleName();
	public RelativeLayout mVideoLayout = null;
	public VideoViewer videoViewer = null;
	/**
	 * Shared by both push methods, so an attached viewer always fills mVideoLayout.
	 */
	private RelativeLayout.LayoutParams layoutParam;
	private RelativeLayout mPTZArrowTooLayout;
	private RepeatingImageButton arrowupBtn;
	private RepeatingImageButton arrowdownBtn;
	private RepeatingImageButton arrowleftBtn;
	private RepeatingImageButton arrowrightBtn;
	private Handler mHandler;

	public VideoViewerLayout(Context context) {
		this(context, null);
	}

	public VideoViewerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.videoviewer_layout, this, true);
		this.mVideoLayout = (RelativeLayout) findViewById(R.id.vlayout_framelayout);
		this.videoViewer = (VideoViewer) findViewById(R.id.videoviewer_layout);
		this.layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		initPTZArrowLayout();
	}

	public VideoViewer getVideoViewer() {
		return videoViewer;
	}

	public void hidePTZArrowTool() {
		mPTZArrowTooLayout.setVisibility(View.GONE);
	}

	public void initPTZArrowLayout() {
		// One listener serves all four buttons and tells them apart by view id in onRepeat.
		PTZArrowListener ptzArrowListener = new PTZArrowListener();
		mPTZArrowTooLayout = (RelativeLayout) findViewById(R.id.ptz_arrow_tool_layout);
		arrowupBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowup_btn);
		arrowupBtn.setRepeatListener(ptzArrowListener);
		arrowdownBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowdown_btn);
		arrowdownBtn.setRepeatListener(ptzArrowListener);
		arrowleftBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowleft_btn);
		arrowleftBtn.setRepeatListener(ptzArrowListener);
		arrowrightBtn = (RepeatingImageButton) findViewById(R.id.ptzarrowright_btn);
		arrowrightBtn.setRepeatListener(ptzArrowListener);
	}

	public void popVideoViewer() {
		mVideoLayout.removeView(videoViewer);
		mVideoLayout.removeView(mPTZArrowTooLayout);
	}

	public void pushVideoViewer() {
		// Attaching only a detached viewer avoids adding a view that already has a parent. The
		// overlay is added after the viewer.
		if (videoViewer != null && videoViewer.getParent() == null) {
			// Resets the viewer's background to full size before it is shown here.
			videoViewer.setBgWidthHeight(0, 0, false);
			mVideoLayout.addView(videoViewer, layoutParam);
			mVideoLayout.addView(mPTZArrowTooLayout);
		}
	}

	/**
	 * Replaces the hosted viewer with vViewer. Unlike the no-argument version, it leaves the
	 * viewer's background size as it is.
	 */
	public void pushVideoViewer(VideoViewer vViewer) {
		if (vViewer != null && vViewer.getParent() == null) {
			this.videoViewer = vViewer;
			mVideoLayout.addView(videoViewer, layoutParam);
			mVideoLayout.addView(mPTZArrowTooLayout);
		}
	}

	public void setBgColor(boolean bBgColor) {
		videoViewer.setBgColor(bBgColor);
	}

	/**
	 * Applies an explicit size through setBgWidthHeight with bOut true, for example 640 by 480
	 * pixels.
	 */
	public void setPopVideoViewer(int nW, int nH) {
		videoViewer.setBgWidthHeight(nW, nH, true);
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void showPTZArrowTool() {
		mPTZArrowTooLayout.setVisibility(View.VISIBLE);
	}

	public void videoViewerDraw() {
		// Draws only while the viewer is attached, so a popped viewer is not resumed or drawn.
		if (videoViewer != null && videoViewer.getParent() != null) {
			videoViewer.draw();
		}
	}

	class PTZArrowListener implements RepeatingImageButton.RepeatListener {

		@Override
		public void onRepeat(View v, boolean startop) {
			// Passed as arg1, so a press start sends 1 and its release sends 0; arg2 is always 0.
			int param = startop ? 1 : 0;
			// Without a handler set through setmHandler, arrow events are dropped.
			if (mHandler != null) {

				if (v.getId() == R.id.ptzarrowup_btn) {
					Message message = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_UP, param, 0);
					mHandler.sendMessage(message);
				} else if (v.getId() == R.id.ptzarrowdown_btn) {
					Message message = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_DOWN, param, 0);
					mHandler.sendMessage(message);
				} else if (v.getId() == R.id.ptzarrowleft_btn) {
					Message message = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_LEFT, param, 0);
					mHandler.sendMessage(message);
				} else if (v.getId() == R.id.ptzarrowright_btn) {
					Message message = mHandler.obtainMessage(Intents.ACTION_PTZ_ARROW_RIGHT, param, 0);
					mHandler.sendMessage(message);
				}

			}
		}

	}
}
