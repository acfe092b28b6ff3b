package com.dallatia.rxcam.activity;

import android.app.Activity;

/**
 * Base class of every screen. It adds nothing to Activity, so each screen keeps the plain
 * Activity life cycle.
 */
public class AppBaseActivity extends Activity {
}
