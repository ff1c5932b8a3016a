/*
 * Dialog button handler that dismisses managed dialog id 4 of the SignupActivityWithSMS it holds.
 * It ignores the dialog argument and which button fired.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class SmsDismissListener implements DialogInterface.OnClickListener {
    final SignupActivityWithSMS activity;

    SmsDismissListener(SignupActivityWithSMS signupActivityWithSMS) {
        activity = signupActivityWithSMS;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(4);
    }
}
