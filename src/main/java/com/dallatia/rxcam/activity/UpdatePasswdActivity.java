package com.dallatia.rxcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.network.SCDevice;

/**
 * Asks for a device's new password twice and sets it on the device (extras "dvrId",
 * "devicename"); the caller gets result code "pwdReqCode" with "passwd" and "devicename".
 */
public class UpdatePasswdActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_passwd);
		HeadLayout head = (HeadLayout) findViewById(R.id.update_passwd_head);
		head.setTitle(R.string.undo, R.string.update_passwd_title, R.string.save);
		head.undo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		head.next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePassword();
			}
		});
	}

	private void updatePassword() {
		String passwd = ((EditText) findViewById(R.id.new_passwd_text)).getText().toString();
		String again = ((EditText) findViewById(R.id.confirm_passwd_text)).getText().toString();
		if (!passwd.equals(again)) {
			Toast.makeText(this, R.string.passwd_not_match, Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle extras = getIntent().getExtras();
		int dvrId = extras.getInt("dvrId");
		SCDevice scDevice = SCDevice.getInstance();
		// The device must take the new password and then accept it for this user.
		if (scDevice.resetUserPassword(dvrId, passwd) < 0
				|| scDevice.checkPasswordRight(dvrId, passwd) <= 0) {
			Toast.makeText(this, R.string.update_passwd_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("passwd", passwd);
		data.putExtra("devicename", extras.getString("devicename"));
		setResult(extras.getInt("pwdReqCode"), data);
		finish();
	}
}
