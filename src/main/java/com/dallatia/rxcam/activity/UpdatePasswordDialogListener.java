package com.dallatia.rxcam.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the password screen for the current device; its result is handled in
 * DeviceAddActivity.onActivityResult.
 */
class UpdatePasswordDialogListener implements DialogInterface.OnClickListener {
	final DeviceAddActivity deviceAddActivity;

	UpdatePasswordDialogListener(DeviceAddActivity paramDeviceAddActivity) {
		this.deviceAddActivity = paramDeviceAddActivity;
	}

	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		Intent localIntent = new Intent(this.deviceAddActivity, UpdatePasswdActivity.class);

		Bundle localBundle = new Bundle();
		localBundle.putInt("dvrId", this.deviceAddActivity.currDevice.getDvrId());

		localBundle.putInt("pwdReqCode", this.deviceAddActivity.UPDATE_PASSWORD);
		localBundle.putInt("playReqCode", 0);
		localBundle.putString("devicename", this.deviceAddActivity.currDevice.getDeviceName());
		localBundle.putInt("channel", 0);

		localIntent.putExtras(localBundle);
		// The caller matches result code UPDATE_PASSWORD (200), so the password screen must return
		// it with "passwd" and "devicename".
		this.deviceAddActivity.startActivityForResult(localIntent, this.deviceAddActivity.UPDATE_PASSWORD);
	}
}
