/*
 * View click handler that starts SignupLoginActivity and then finishes SignUpMainActivity.
 * Finishing removes the main screen from the back stack, so Back from the login screen does not
 * return to it.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.view.View;

final class LoginClickListener implements View.OnClickListener {
    final SignUpMainActivity activity;

    LoginClickListener(SignUpMainActivity signUpMainActivity) {
        activity = signUpMainActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, SignupLoginActivity.class));
        activity.finish();
    }
}
