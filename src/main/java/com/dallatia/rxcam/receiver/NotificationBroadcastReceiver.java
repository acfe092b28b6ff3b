package com.dallatia.rxcam.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dallatia.rxcam.service.NotificationService;

/**
 * Hands every GCM message on to NotificationService, holding a wake lock until it is handled.
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, NotificationService.class));
    }
}
