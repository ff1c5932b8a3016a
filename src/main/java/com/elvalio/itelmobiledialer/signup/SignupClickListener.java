/*
 * View click handler that starts SignupActivity and finishes SignUpMainActivity, so the main
 * sign-up screen closes as the form opens.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.view.View;

final class SignupClickListener implements View.OnClickListener {
    final SignUpMainActivity activity;

    SignupClickListener(SignUpMainActivity signUpMainActivity) {
        activity = signUpMainActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, SignupActivity.class));
        activity.finish();
    }
}
