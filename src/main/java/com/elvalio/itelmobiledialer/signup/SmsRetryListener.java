/*
 * Dialog button handler that posts a new SendSignupRunnable of the held SignupActivityWithSMS onto
 * that activity's own handler, so it runs after the click returns.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class SmsRetryListener implements DialogInterface.OnClickListener {
    final SignupActivityWithSMS activity;

    SmsRetryListener(SignupActivityWithSMS signupActivityWithSMS) {
        activity = signupActivityWithSMS;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.handler.post(activity.new SendSignupRunnable());
    }
}
