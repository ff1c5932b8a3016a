/*
 * Dialog button handler that posts a new SendPhoneRunnable, an inner class of the held
 * SignupActivity, to a Handler, so it runs after the click returns.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.os.Handler;

final class RetryListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    RetryListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Handler().post(activity.new SendPhoneRunnable());
    }
}
