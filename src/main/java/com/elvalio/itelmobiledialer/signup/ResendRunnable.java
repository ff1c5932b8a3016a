/*
 * Runnable queued by ResendClickListener. It reaches the activity through that listener and calls
 * SignupActivity.sendSignupSms on it.
 */
package com.elvalio.itelmobiledialer.signup;

final class ResendRunnable implements Runnable {
    final ResendClickListener outer;

    ResendRunnable(ResendClickListener resendClickListener) {
        outer = resendClickListener;
    }

    @Override
    public final void run() {
        SignupActivity.sendSignupSms(outer.activity);
    }
}
