/*
 * Shows the user logged in to one device: the name, whether that user is an administrator, and
 * which channels it may play back. The device is looked up once by the "devicename" extra, and
 * each onResume queries the SDK again. A missing or logged-out device, or any negative SDK return,
 * ends with a toast and no field filled.
 */
package com.dallatia.rxcam.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.network.UserRightParam;

/**
 * Remote configuration: the rights of the user logged in to the device named by the
 * "devicename" extra, read from the device on every resume.
 */
public class ConfUserActivity extends AppBaseActivity {

	private EyeHomeDevice mCurrEyeHomeDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_user);
		HeadLayout head = (HeadLayout) findViewById(R.id.conf_user_head);
		head.setTitle(R.string.undo, R.string.conf_menu_user, 0);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCurrEyeHomeDevice = DevicesManager.getInstance().getCertainDevice(-1,
				getIntent().getStringExtra("devicename"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCurrEyeHomeDevice == null || !mCurrEyeHomeDevice.isLogined()) {
			Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		SCDevice scDevice = SCDevice.getInstance();
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		UserRightParam right = new UserRightParam();
		// isAdmin returns a negative value on failure; otherwise any positive value is shown as
		// administrator and zero as a common user.
		int admin = scDevice.isAdmin(dvrId);
		if (admin < 0 || scDevice.getUserRight(dvrId, right) < 0) {
			Toast.makeText(this, R.string.get_user_data_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		((TextView) findViewById(R.id.user_name_text)).setText(mCurrEyeHomeDevice.getUsrName());
		((TextView) findViewById(R.id.user_admin_text)).setText(admin > 0
				? R.string.conf_user_admin : R.string.conf_user_common);
		// Bit n of PlayBackChannel allows playback of channel n + 1.
		StringBuilder channels = new StringBuilder();
		// Each of the 64 bits of the mask is tested, and none at all when UserPlayBack is 0, which
		// then shows the no-playback text. For example, a mask of 5 (bits 0 and 2) gives "1, 3".
		for (int i = 0; right.UserPlayBack != 0 && i < Long.SIZE; i++) {
			if ((right.PlayBackChannel & (1L << i)) != 0) {
				// The first number gets no leading separator; each later one is preceded by a
				// comma and space.
				channels.append(channels.length() == 0 ? "" : ", ").append(i + 1);
			}
		}
		((TextView) findViewById(R.id.user_playback_text)).setText(channels.length() == 0
				? getString(R.string.conf_user_no_playback) : channels.toString());
	}
}
