/*
 * Handles the Yes button of the SMS signup screen's exit confirmation. It broadcasts the local
 * "splash_intent" action with an "exit" extra to any receiver registered for it in this process,
 * then finishes the signup activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class SignupExitClickListener implements DialogInterface.OnClickListener {
    final SignupActivityWithSMS activity;

    SignupExitClickListener(SignupActivityWithSMS activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent("splash_intent");
        i.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        activity.finish();
    }
}
