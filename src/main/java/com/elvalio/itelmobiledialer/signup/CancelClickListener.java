/*
 * Dialog button handler that ignores which button was pressed and hands the SignupActivity it
 * holds to SignupActivity.exitApplication, so every button wired to it exits.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    CancelClickListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignupActivity.exitApplication(activity);
    }
}
