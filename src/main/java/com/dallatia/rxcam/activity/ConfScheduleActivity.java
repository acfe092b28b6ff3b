package com.dallatia.rxcam.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;

/**
 * Remote configuration: record schedule. The SDK (MobileAPI) has no schedule call, so the screen
 * only says that the device offers no schedule setting.
 */
public class ConfScheduleActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_schedule);
		HeadLayout head = (HeadLayout) findViewById(R.id.conf_schedule_head);
		head.setTitle(R.string.undo, R.string.conf_menu_schedule, 0);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
