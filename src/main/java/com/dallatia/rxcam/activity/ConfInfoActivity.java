/*
 * Shows the information page for one device. The device is looked up by the "devicename" extra
 * once in onCreate, and each onResume asks the SDK singleton for its info block and fills six text
 * views from it. A missing or logged-out device, or a failed SDK call, leaves the fields as they
 * were and shows a toast.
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
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.viewdata.ConfInfoData;

/**
 * Remote configuration: device information of the device named by the "devicename" extra, read
 * from the device on every resume.
 */
public class ConfInfoActivity extends AppBaseActivity {

	private EyeHomeDevice mCurrEyeHomeDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf_info);
		HeadLayout head = (HeadLayout) findViewById(R.id.conf_info_head);
		head.setTitle(R.string.undo, R.string.conf_menu_info, 0);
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
		// Checked on every resume, since the device can log out while this screen is in the
		// background.
		if (mCurrEyeHomeDevice == null || !mCurrEyeHomeDevice.isLogined()) {
			Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		SCDevice scDevice = SCDevice.getInstance();
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		ConfInfoData info = new ConfInfoData();
		// initInfoParameter must come first; a negative return from it skips getInfoParameter, and
		// either negative return stops before any field is set.
		if (scDevice.initInfoParameter(dvrId) < 0 || scDevice.getInfoParameter(dvrId, info) < 0) {
			Toast.makeText(this, R.string.get_info_data_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		setText(R.id.info_hardware_text, info.hardwareVer);
		setText(R.id.info_software_text, info.softwareVer);
		setText(R.id.info_client_text, info.ieClientVer);
		setText(R.id.info_type_text, info.deviceType);
		setText(R.id.info_name_text, info.deviceName);
		setText(R.id.info_mac_text, info.macAddress);
	}

	/**
	 * The info fields are byte arrays, turned into text by AppUtil.byteToUTF8Str.
	 */
	private void setText(int id, byte[] value) {
		((TextView) findViewById(id)).setText(AppUtil.byteToUTF8Str(value));
	}
}
