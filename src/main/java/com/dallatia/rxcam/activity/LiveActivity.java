package com.dallatia.rxcam.activity;

/**
 * Live preview screen.
 */
public class LiveActivity extends AppBaseActivity {

	/**
	 * True while the live screen is showing; alarm pushes that arrive then are not turned into
	 * notifications.
	 */
	public static boolean isOnLive = false;
}
