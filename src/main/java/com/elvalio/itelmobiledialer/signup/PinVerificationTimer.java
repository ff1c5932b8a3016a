/*
 * A 20-second countdown, ticking every 2 seconds, that drives PIN verification after the server
 * reports a PIN. While the activity's activated flag is set, each tick broadcasts a
 * pinverification request to the dialer service. Once a success or failure message clears that
 * flag, the next tick cancels the timer. Unless signup succeeded, it then shows the failure toast
 * and swaps the signup button for the resend button. onFinish applies the same failure handling
 * when the 20 seconds run out without success.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.mycard_21113.R;

final class PinVerificationTimer extends CountDownTimer {
    private final SignupActivityWithSMS.ActivateRunnable activateRunnable;
    final SignupActivityWithSMS activity;

    PinVerificationTimer(SignupActivityWithSMS.ActivateRunnable activateRunnable,
                         SignupActivityWithSMS activity) {
        // 20000 ms total at 2000 ms intervals gives about ten verification requests before
        // onFinish.
        super(20000, 2000);
        this.activateRunnable = activateRunnable;
        this.activity = activity;
    }


    @Override
    public final void onTick(long millisUntilFinished) {
        if (activity.activated) {
            Intent intentSend = new Intent(
                "com.elvalio.itelmobiledialer.dialerguiintent");
            intentSend.putExtra("requesttype", "pinverification");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentSend);
            Log.d("Signup", "Sending intent mesage to Service for pinverification");
        } else {
            // Cancelling here stops further ticks, so onFinish does not repeat the failure
            // handling afterwards.
            activity.timer.cancel();
            if (!activity.signupSuccess) {
                Toast.makeText(activity, R.string.signup_failed,
                        Toast.LENGTH_LONG).show();

                activity.signupButton.setVisibility(View.INVISIBLE);
                activity.resendButton.setVisibility(View.VISIBLE);
                activity.dismissProgress();
                activity.signupSuccess = false;
            }
        }
    }

    @Override
    public final void onFinish() {
        if (!activity.signupSuccess) {
            Toast.makeText(activity, R.string.signup_failed,
                    Toast.LENGTH_LONG).show();
            activity.signupButton.setVisibility(View.INVISIBLE);
            activity.resendButton.setVisibility(View.VISIBLE);
            activity.dismissProgress();
            activity.signupSuccess = false;
        }
    }
}
