/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm.GoogleCloudMessaging),
 * which no registry serves, with the members the app calls (service/NotificationService,
 * service/PushRegisterIntentService). register() hands out a registration id generated once per
 * app install and sender set, kept in the app's SharedPreferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** Type of an ordinary downstream message; an intent's "message_type" extra overrides it. */
    private static final String MESSAGE = "gcm";
    private static final String PREFS = "gcm_stand_in";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The type of a received message intent: its "message_type" extra if set, else "gcm" for an
     * intent that carries data; null for an intent without extras.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE;
    }

    /** Registers for messages from these senders and returns the registration id. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        String[] senders = senderIds.clone();
        Arrays.sort(senders);
        String key = "regid:" + String.join(",", senders);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(key, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, id).commit();
            }
            return id;
        }
    }
}
