/*
 * View click handler that dismisses the Dialog given at construction and then calls
 * resetSignupButtons on the SignupActivityWithSMS. These are the same two steps
 * DialogCancelListener takes on cancel.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
    final SignupActivityWithSMS activity;
    final Dialog dialog;

    DialogDismissClickListener(SignupActivityWithSMS signupActivityWithSMS, Dialog dialog) {
        activity = signupActivityWithSMS;
        this.dialog = dialog;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        activity.resetSignupButtons();
    }
}
