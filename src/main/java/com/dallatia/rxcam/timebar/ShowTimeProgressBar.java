package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.view.View;

/**
 * Draws the selected-time cursor over the time bar.
 */
public class ShowTimeProgressBar extends View {

	private TimeBarUtil mTimeBarUtil;

	public ShowTimeProgressBar(Context context) {
		super(context);
	}

	public void setMTimeBarUtil(TimeBarUtil timeBarUtil) {
		this.mTimeBarUtil = timeBarUtil;
	}
}
