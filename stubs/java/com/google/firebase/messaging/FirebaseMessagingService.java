package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's service (not served here). The host delivers a message
 * by starting the service with action com.google.firebase.MESSAGING_EVENT, the sender as extra
 * "from" and each data entry as a string extra; action com.google.firebase.messaging.NEW_TOKEN
 * with extra "token" hands on a new registration token.
 */
public abstract class FirebaseMessagingService extends Service {

    /**
     * This is abstract here. In Firebase it is an empty method that subclasses may leave alone.
     */
    public abstract void onMessageReceived(RemoteMessage message);

    /** A new registration token; subclasses keep it. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        if (!key.equals("from") && extras.get(key) instanceof String) {
                            data.put(key, extras.getString(key));
                        }
                    }
                }
                onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
