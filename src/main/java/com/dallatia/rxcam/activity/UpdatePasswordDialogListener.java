/*
 * Dialog button handler that opens UpdatePasswdActivity for the screen's current device, passing
 * its dvrId and name, and waits for a result under UPDATE_PASSWORD, which onActivityResult uses to
 * store the new password and log in again.
 */
package com.dallatia.rxcam.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class UpdatePasswordDialogListener implements DialogInterface.OnClickListener {
	final DeviceAddActivity deviceAddActivity;

	UpdatePasswordDialogListener(DeviceAddActivity deviceAddActivity) {
		this.deviceAddActivity = deviceAddActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(this.deviceAddActivity, UpdatePasswdActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("dvrId", this.deviceAddActivity.currDevice.getDvrId());

		// onActivityResult compares the result code with this same value.
		bundle.putInt("pwdReqCode", this.deviceAddActivity.UPDATE_PASSWORD);
		bundle.putInt("playReqCode", 0);
		bundle.putString("devicename", this.deviceAddActivity.currDevice.getDeviceName());
		bundle.putInt("channel", 0);

		intent.putExtras(bundle);
		this.deviceAddActivity.startActivityForResult(intent, this.deviceAddActivity.UPDATE_PASSWORD);
	}
}
