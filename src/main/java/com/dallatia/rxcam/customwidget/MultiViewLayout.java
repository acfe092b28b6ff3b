package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * One page of live video windows.
 */
public class MultiViewLayout extends RelativeLayout {

	/**
	 * True while a finger is on the page.
	 */
	public boolean isOnTouch = false;
	/**
	 * True while one window fills the page.
	 */
	public boolean isScaledToFull = false;
	public int mNextView = 0;

	public MultiViewLayout(Context context) {
		super(context);
	}
}
