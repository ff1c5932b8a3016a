/*
 * Dialog button handler for SignUpMainActivity that sends any button press to
 * SignUpMainActivity.exitApplication. It passes along the activity it was built with.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final SignUpMainActivity activity;

    ConfirmClickListener(SignUpMainActivity signUpMainActivity) {
        activity = signUpMainActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignUpMainActivity.exitApplication(activity);
    }
}
