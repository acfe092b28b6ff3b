/*
 * Shows one video tile in one of three states: a placeholder with a "live plus" button, a loading
 * indicator, or an OpenGL surface drawing frames for a device and channel. The three refresh
 * methods point the GL view at a device and channel when given real ids, then always pause and
 * hide it. draw() later resumes the view, shows it and draws a frame. The isPause flag is shared
 * by all of these, so onPause and onResume are only called when the view's state actually changes.
 */
package com.dallatia.rxcam.viewidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dallatia.rxcam.R;

public class VideoViewer extends LinearLayout {
	private static final String TAG = VideoViewer.class.getSimpleName();
	private int mGLViewNum;
	private LinearLayout loadingProgressBar = null;
	private OpenGLSurfaceView mGLView = null;
	/**
	 * Always stays MATCH_PARENT in both directions; setBgWidthHeight uses it to restore the full
	 * size.
	 */
	private LinearLayout.LayoutParams inLayoutParam = null;
	/**
	 * Its width and height are overwritten on each setBgWidthHeight call with bOut true.
	 */
	private LinearLayout.LayoutParams outLayoutParam = null;
	private boolean isShowProgressBar = false;
	private LinearLayout showLivePlusLayout = null;
	private ImageButton mLivePlusImageBtn;
	/**
	 * True after mGLView.onPause() and false after onResume(); starting false means the first
	 * refresh pauses the view.
	 */
	private boolean isPause = false;
	private CustomRelativeLayout videoSelectBg;

	public VideoViewer(Context context) {
		this(context, null);
	}

	public VideoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.videoviewer, this, true);
		outLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		inLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		videoSelectBg = (CustomRelativeLayout) this.findViewById(R.id.video_select_bg);
		mLivePlusImageBtn = (ImageButton) findViewById(R.id.live_plus_btn);
		showLivePlusLayout = (LinearLayout) findViewById(R.id.show_live_plus_btn);
		mGLView = (OpenGLSurfaceView) findViewById(R.id.video_view);
		// Inflated with no parent, so the indicator starts detached and is attached to
		// showLivePlusLayout only by addProgress.
		loadingProgressBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.progress, null);
		mGLView.setBackgroundResource(R.color.transparent);

		// Initial state: placeholder and button visible, GL view hidden until draw().
		showLivePlusLayout.setVisibility(View.VISIBLE);
		mLivePlusImageBtn.setVisibility(View.VISIBLE);
		mGLView.setVisibility(View.GONE);
	}

	private void addProgress() {
		// A View can have only one parent, so the parent check keeps a second call from adding it
		// twice.
		if (loadingProgressBar != null && loadingProgressBar.getParent() == null) {
			showLivePlusLayout.addView(loadingProgressBar);
			isShowProgressBar = true;
		}
	}

	/**
	 * Does nothing, and leaves isShowProgressBar unchanged, when the indicator is not attached.
	 */
	private void removeProgress() {
		if (loadingProgressBar != null && loadingProgressBar.getParent() != null) {
			showLivePlusLayout.removeView(loadingProgressBar);
			isShowProgressBar = false;
		}
	}

	/**
	 * Resumes the GL view if it is paused, then hands it the device, the channel and the clear flag.
	 */
	private void setGLSurfaceView(int nDvrId, int nChannel, boolean bClean) {
		if (mGLView != null) {
			mGLView.setVisibility(View.VISIBLE);
			if (isPause) {
				isPause = false;
				mGLView.onResume();
			}
			mGLView.setClearFlag(bClean);
			mGLView.setRenderDevice(nDvrId, nChannel);
		}
	}

	/**
	 * Expected after a refresh has set the render device; it resumes a paused GL view before
	 * DrawFrame and removes any loading indicator.
	 */
	public void draw() {
		videoSelectBg.setBGColor(false);
		removeProgress();

		if (mGLView != null) {
			mGLView.setVisibility(View.VISIBLE);
			if (isPause) {
				isPause = false;
				mGLView.onResume();
			}
			mGLView.DrawFrame();
		}
	}

	public LinearLayout getShowLivePlusLayout() {
		return showLivePlusLayout;
	}

	public ImageButton getmLivePlusImageBtn() {
		return mLivePlusImageBtn;
	}

	public boolean isShowProgressBar() {
		return isShowProgressBar;
	}

	/**
	 * A dvrId or channel of -1 sets no channel. The GL view is only resumed briefly inside
	 * setGLSurfaceView. On return it is always paused and hidden, and the loading indicator is
	 * shown.
	 */
	public void loadingRefresh(int nDvrId, int nChannel) {
		videoSelectBg.setBGColor(false);
		// Passing false ignores the 0, 0 size and restores the MATCH_PARENT background.
		this.setBgWidthHeight(0, 0, false);

		mLivePlusImageBtn.setVisibility(View.GONE);
		showLivePlusLayout.setVisibility(View.VISIBLE);

		// A value of -1 in either argument skips setGLSurfaceView, so the previously set render
		// device stays.
		if (nDvrId != -1 && nChannel != -1) {
			setGLSurfaceView(nDvrId, nChannel, true);
		}
		if (!isPause) {
			isPause = true;
			mGLView.onPause();
		}
		mGLView.setVisibility(View.GONE);
		addProgress();
	}

	/**
	 * Hides the placeholder and the indicator; the GL view stays paused and hidden until draw()
	 * shows it.
	 */
	public void playRefresh(int nDvrId, int nChannel) {
		videoSelectBg.setBGColor(false);
		showLivePlusLayout.setVisibility(View.GONE);

		if (nDvrId != -1 && nChannel != -1) {
			setGLSurfaceView(nDvrId, nChannel, false);
		}
		if (!isPause) {
			isPause = true;
			mGLView.onPause();
		}
		mGLView.setVisibility(View.GONE);
		removeProgress();
	}

	/**
	 * The mapping is inverted: true calls setSelect(false) and false calls setSelect(true).
	 */
	public void setBgColor(boolean bBgColor) {
		if (bBgColor) {
			videoSelectBg.setSelect(false);
		} else {
			videoSelectBg.setSelect(true);
		}
	}

	/**
	 * With bOut true the size comes from nW and nH, so (320, 240, true) gives a 320 by 240
	 * background; with bOut false both are ignored and the MATCH_PARENT params apply.
	 */
	public void setBgWidthHeight(int nW, int nH, boolean bOut) {
		if (bOut) {
			outLayoutParam.width = nW;
			outLayoutParam.height = nH;
			videoSelectBg.setLayoutParams(outLayoutParam);
		} else {
			videoSelectBg.setLayoutParams(inLayoutParam);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setGLSurfaceViewNum(int nGLNum) {
		this.mGLViewNum = nGLNum;
	}

	/**
	 * Sets the device with the clear flag, then returns to the placeholder state with the button
	 * visible and no indicator.
	 */
	public void stopRefresh(int nDvrId, int nChannel) {
		videoSelectBg.setBGColor(false);
		if (nDvrId != -1 && nChannel != -1) {
			setGLSurfaceView(nDvrId, nChannel, true);
		}
		removeProgress();
		if (!isPause) {
			isPause = true;
			mGLView.onPause();
		}
		mGLView.setVisibility(View.GONE);
		showLivePlusLayout.setVisibility(View.VISIBLE);

		mLivePlusImageBtn.setVisibility(View.VISIBLE);
	}

}
