/*
 * Handles the app's push broadcasts: it either shows an alarm dialog from the intent extras, or
 * records whether binding or unbinding a device for push succeeded. The "pushid" extra selects the
 * device through DevicesManager. Bind success and unbind failure mark the device as using push and
 * save status 1; bind failure and unbind success clear it and save 0. Both failure actions also
 * show a toast. Actions not listed are ignored.
 */
package com.dallatia.rxcam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.util.AppUtil;

public class PushRegisterBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = PushRegisterBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Without an action no branch can match, so the broadcast is dropped.
        if (action == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        String uid = null;
        if (bundle != null) {
            // uid stays null when the intent has no extras, and the lookup below still runs with
            // it.
            uid = bundle.getString("pushid");
        }
        // The device is looked up for every action, including the alarm action, which does not use
        // it.
        EyeHomeDevice device = DevicesManager.getInstance().getCertainPushDevice(uid);
        if (action.equals("com.dallatia.intent.action.SHOW_ALARM_DIALOG")) {//显示警报对话框
            // Bundle.getInt yields 0 when the key is absent.
            int channel = intent.getExtras().getInt("channel");
            // This branch reads the extras straight from the intent, so it depends on the alarm
            // broadcast carrying them.
            String devname = intent.getExtras().getString("devicename");
            String message = intent.getExtras().getString("msg");
            int alarmIndex = intent.getExtras().getInt("alarmindex");
            String alarm_type = intent.getExtras().getString("alarm_type");
            AppUtil.showAlarmDialog(context, devname, channel, message, alarmIndex, alarm_type);
        } else if (action.equals("com.dallatia.intent.action.DEVICE_BIND_SUCCESSFUL")) {
            // device is null when pushid is missing or matches no stored device; the status change
            // is then skipped.
            if (device != null) {
                Log.i(TAG, uid + "##### bind ok");
                device.setUsedPush(true);
                AppUtil.saveDevicePushServiceStatus(context, 1, device.getDevDBid());
            }
        } else if (action.equals("com.dallatia.intent.action.DEVICE_BIND_FAIL")) {
            if (device != null) {
                Log.i(TAG, uid + "##### bind fail");
                device.setUsedPush(false);
                AppUtil.saveDevicePushServiceStatus(context, 0, device.getDevDBid());
            }
            // The toast is shown even when no device matched.
            Toast.makeText(context, R.string.registe_fail, Toast.LENGTH_LONG).show();
        } else if (action.equals("com.dallatia.intent.action.DEVICE_UNBIND_SUCCESSFUL")) {
            if (device != null) {
                Log.i(TAG, uid + "#### unbind ok");
                device.setUsedPush(false);
                AppUtil.saveDevicePushServiceStatus(context, 0, device.getDevDBid());
            }
        } else if (action.equals("com.dallatia.intent.action.DEVICE_UNBIND_FAIL")) {
            if (device != null) {
                Log.i(TAG, uid + "#### unbind fail");
                // A failed unbind leaves push in use, so the saved status goes back to 1.
                device.setUsedPush(true);
                AppUtil.saveDevicePushServiceStatus(context, 1, device.getDevDBid());
            }
            // As with a failed bind, the user is told even if no device was updated.
            Toast.makeText(context, R.string.unregiste_fail, Toast.LENGTH_LONG).show();
        }
    }
}
