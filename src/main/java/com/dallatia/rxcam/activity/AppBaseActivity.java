package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dallatia.rxcam.receiver.PushRegisterBroadcastReceiver;

/**
 * Base class of every screen. While a screen is in front it receives SHOW_ALARM_DIALOG, so the
 * alarm dialog is shown in its window.
 */
public class AppBaseActivity extends Activity {
	private PushRegisterBroadcastReceiver alarmReceiver = new PushRegisterBroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(AppBaseActivity.this, intent);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(alarmReceiver, new IntentFilter("com.dallatia.intent.action.SHOW_ALARM_DIALOG"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(alarmReceiver);
		super.onPause();
	}
}
