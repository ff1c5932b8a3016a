/*
 * A 30-second countdown, ticking every 3 seconds, started once the signup SMS has had time to
 * arrive. Each tick broadcasts a signup request to the dialer service until the activity's
 * smsAcknowledged flag is set. The flag only silences the ticks and does not stop the countdown.
 * When time runs out, the progress dialog is dismissed and the resend button replaces the signup
 * button, whether or not an acknowledgement arrived.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class SignupRetryTimer extends CountDownTimer {
    private final SignupActivityWithSMS.SendSignupRunnable sendRunnable;
    final SignupActivityWithSMS activity;

    SignupRetryTimer(SignupActivityWithSMS.SendSignupRunnable sendRunnable,
                     SignupActivityWithSMS activity) {
        // 30000 ms at 3000 ms intervals gives about ten signup requests.
        super(30000, 3000);
        this.sendRunnable = sendRunnable;
        this.activity = activity;
    }


    @Override
    public final void onTick(long millisUntilFinished) {
        if (!activity.smsAcknowledged) {
            Intent intentSend = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
            intentSend.putExtra("requesttype", "signup");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentSend);
            Log.d("Signup", "Sending intent mesage to Service for signup");
        }

    }

    @Override
    public final void onFinish() {
        activity.signupButton.setVisibility(View.INVISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
        activity.dismissProgress();
    }
}
