/*
 * Stand-in for the push SDK's alarm service (com.push.sdk.PushService): delivers alarms of
 * devices bound through pushSet.alsrmSet to the callback set by pushSet.setPushService.
 * raiseAlarm is the stand-in's way for a run or test to make a bound device raise an alarm.
 */
package com.push.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushService {

    public interface ServiceCallBack {
        /** msgArray: {device name, channel (0-based), event type, time "yyyy-MM-dd HH:mm:ss"}. */
        void alarmInfoCallBack(String[] msgArray);
    }

    /** Format of the alarm time (msgArray[3]). */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static volatile ServiceCallBack callBack;

    static void setCallBack(ServiceCallBack cb) {
        callBack = cb;
    }

    /**
     * Raises an alarm of the device bound under pushId: channel (0-based), eventType (the event's
     * name), timeMillis (when it happened). Delivered on the push SDK's thread. Returns false
     * when the device is not bound or the service is not started.
     */
    public static boolean raiseAlarm(String pushId, int channel, String eventType,
            long timeMillis) {
        final String name = pushSet.boundName(pushId);
        final ServiceCallBack cb = callBack;
        if (name == null || cb == null) {
            return false;
        }
        final String[] msg = {
                name,
                String.valueOf(channel),
                eventType,
                new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(timeMillis))
        };
        pushSet.worker.execute(() -> cb.alarmInfoCallBack(msg));
        return true;
    }
}
