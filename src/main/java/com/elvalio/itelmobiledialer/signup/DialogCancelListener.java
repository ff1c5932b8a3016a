/*
 * Cancel handler for a SignupActivityWithSMS dialog. When the dialog is cancelled, it dismisses it
 * and then restores the sign-up buttons through resetSignupButtons.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final SignupActivityWithSMS activity;

    DialogCancelListener(SignupActivityWithSMS signupActivityWithSMS) {
        activity = signupActivityWithSMS;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.resetSignupButtons();
    }
}
