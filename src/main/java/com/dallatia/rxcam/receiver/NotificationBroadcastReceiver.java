package com.dallatia.rxcam.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * onReceive is empty, so every matching broadcast is accepted and ignored, and no wake lock is
 * started here.
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
