/*
 * Handles the signup status messages sent to the SMS signup screen. It acts only on the
 * signupintent action and reads its requesttype extra. "success" shows a toast, requests a SIP
 * restart and closes the screen. "sms_ack" silences the retry timer's requests. "pin_received"
 * queues ActivateRunnable to begin PIN verification. "failed" clears the activated and success
 * flags, so the PIN timer stops on its next tick. Other values change nothing.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvalio.mobiledialer.mycard_21113.R;

final class SignupSmsReceiver extends BroadcastReceiver {
    final SignupActivityWithSMS activity;

    SignupSmsReceiver(SignupActivityWithSMS activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // SMS_RECEIVED broadcasts also reach this receiver but do not pass this check.
        if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                String cmd = extras.getString("requesttype");
                if (cmd.equalsIgnoreCase("success")) {
                    activity.dismissProgress();
                    Toast.makeText(activity, R.string.signup_success,
                            Toast.LENGTH_LONG).show();
                    activity.signupSuccess = true;
                    activity.activated = false;
                    // The restart request goes out before finish, while the activity can still
                    // send the broadcast.
                    activity.sendRestartSipIntent();
                    activity.finish();
                } else if (cmd.equalsIgnoreCase("sms_ack")) {
                    activity.smsAcknowledged = true;
                } else if (cmd.equalsIgnoreCase("pin_received")) {
                    // Posted to the activity's handler, so ActivateRunnable runs on its queue
                    // after this receiver returns. Its progress dialog therefore replaces the one
                    // dismissed just below.
                    activity.handler.post(activity.new ActivateRunnable());
                    activity.dismissProgress();

                } else if (cmd.equalsIgnoreCase("failed")) {
                    activity.activated = false;
                    activity.signupSuccess = false;
                }

            }

        }

    }
}
