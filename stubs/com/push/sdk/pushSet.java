/*
 * Stand-in for the push SDK's settings entry point (com.push.sdk.pushSet), with the members
 * service/PushServiceCallBack calls. It registers the phone with the (stand-in) push server,
 * binds / unbinds devices by push id and remembers the bindings; answers come through
 * PushSetCallBack on the SDK's own thread. A device can be bound when a stand-in DVR
 * (StubDvr) answers to its push id. Alarms for bound devices: PushService.raiseAlarm.
 */
package com.push.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallatia.rxcam.stub.StubDvr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class pushSet {

    public interface PushSetCallBack {
        /**
         * Answer to alsrmSet: 1 already bound, 2 bound, 3 bind failed, 4 unbound,
         * 5 unbind failed.
         */
        void OnPushSetCallBack(String pushId, int status);

        /** Answer to mobileRegister: whether the phone reached the push server. */
        void OnPhoneResCallBack(boolean isConected);
    }

    /** alsrmSet types. */
    static final int UNBIND = 1;
    static final int BIND = 2;

    private static volatile Context context;
    private static volatile PushSetCallBack setCallBack;
    private static volatile boolean registered;
    /** push id -> device name of each bound device. */
    private static final Map<String, String> bindings = new ConcurrentHashMap<>();

    /** The SDK's one thread: answers arrive in the order the requests were made. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-sdk");
        t.setDaemon(true);
        return t;
    });

    public static void initPush(Context ctx, PushSetCallBack cb) {
        context = ctx == null ? null : ctx.getApplicationContext();
        setCallBack = cb;
    }

    /** Forgets the bindings left from an earlier registration. */
    public static void removeLastPush() {
        bindings.clear();
    }

    /** Registers this phone with the push server; answers through OnPhoneResCallBack. */
    public static void mobileRegister() {
        worker.execute(() -> {
            pause();
            registered = networkAvailable();
            PushSetCallBack cb = setCallBack;
            if (cb != null) {
                cb.OnPhoneResCallBack(registered);
            }
        });
    }

    /**
     * type 2 binds the device (push id, shown under name), type 1 unbinds it; answers through
     * OnPushSetCallBack.
     */
    public static void alsrmSet(final int type, final String name, final String pushid,
            final String companyid) {
        worker.execute(() -> {
            pause();
            int status;
            if (type == BIND) {
                if (!registered || pushid == null || StubDvr.byId(pushid) == null) {
                    status = 3;
                } else {
                    status = bindings.put(pushid, name) == null ? 2 : 1;
                }
            } else if (type == UNBIND) {
                status = registered && pushid != null && bindings.remove(pushid) != null ? 4 : 5;
            } else {
                return;
            }
            PushSetCallBack cb = setCallBack;
            if (cb != null) {
                cb.OnPushSetCallBack(pushid, status);
            }
        });
    }

    /** on 1 starts delivering alarms of bound devices to cb; any other value stops it. */
    public static void setPushService(int on, PushService.ServiceCallBack cb) {
        PushService.setCallBack(on == 1 ? cb : null);
    }

    /** The device name a push id is bound under, or null. */
    static String boundName(String pushid) {
        return pushid == null ? null : bindings.get(pushid);
    }

    private static boolean networkAvailable() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        } catch (SecurityException e) {
            return false;
        }
    }

    static void pause() {
        try {
            Thread.sleep(StubDvr.delayMs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
