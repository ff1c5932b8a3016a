/*
 * Dialog button handler that only clears the SignupActivity number field. It leaves the dialog and
 * the chosen button untouched.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ClearTextListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    ClearTextListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.numberField.setText("");
    }
}
