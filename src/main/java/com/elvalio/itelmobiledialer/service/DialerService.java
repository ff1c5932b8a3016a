package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Runs the SIP provider and takes the screens' requests on the dialer GUI intent: start
 * registration, restart the provider, and the sign-up requests.
 */
public class DialerService extends Service {

    public enum Dialer {
        EXPRESS
    }

    /**
     * Threads waiting on serviceLock are woken once onCreate has set contactStore.
     */
    public static final Object serviceLock = new Object();
    public static volatile ContactStore contactStore;
    public static ArrayList<String> subscribedContacts;
    public static volatile SIPProvider sipProvider;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one action runs per broadcast, checked in this order; a broadcast with several
            // extras runs only the first.
            if (intent.hasExtra("start_registration")) {
                sipProvider.startRegistration();
            } else if (intent.hasExtra("restart_sip_provider")) {
                restartSipProvider();
            } else if (intent.hasExtra("requesttype")) {
                sipProvider.sendSignupRequest(intent.getStringExtra("requesttype"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Takes a copy, as the set getStringSet returns must not be changed. Edits reach the
        // preferences only through storeSubscribedContacts.
        subscribedContacts = new ArrayList<>(getSharedPreferences("MobileDialer", MODE_PRIVATE)
                .getStringSet("subscribed_contacts", new HashSet<String>()));
        synchronized (serviceLock) {
            contactStore = new ContactStore(this);
            serviceLock.notifyAll();
        }
        sipProvider = newProvider();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    private SIPProvider newProvider() {
        try {
            return new SIPProvider(this);
        } catch (IOException e) {
            // Without its sockets the provider cannot run, so the failure ends onCreate with an
            // unchecked exception.
            throw new IllegalStateException("no socket for the SIP provider", e);
        }
    }

    /** Stops the provider and starts a new one that registers with the saved credentials. */
    private void restartSipProvider() {
        Log.d("DialerService", "restarting the SIP provider");
        // The old provider stops first, so its sockets and threads are closed before the new one
        // opens its own.
        sipProvider.stop();
        sipProvider = newProvider();
        sipProvider.startRegistration();
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no broadcast reaches the receiver once sipProvider is null.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        sipProvider.stop();
        sipProvider = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
