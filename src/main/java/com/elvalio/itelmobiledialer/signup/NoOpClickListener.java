/*
 * Dialog button handler whose onClick is empty. The stored SignupActivityWithSMS is never read, so
 * a button wired to it runs no code of its own.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final SignupActivityWithSMS activity;

    NoOpClickListener(SignupActivityWithSMS signupActivityWithSMS) {
        activity = signupActivityWithSMS;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
