/*
 * Dialog button handler that empties the SignupActivity number field first and then dismisses the
 * activity's managed dialog with id 4. It ignores which button was pressed.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ClearAndDismissListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    ClearAndDismissListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.numberField.setText("");
        activity.dismissDialog(4);
    }
}
