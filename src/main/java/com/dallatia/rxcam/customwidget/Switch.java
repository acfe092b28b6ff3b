/*
 * Adds nothing to the platform switch; its (Context, AttributeSet) constructor lets layout XML
 * inflate it.
 */
package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's on/off switch.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
