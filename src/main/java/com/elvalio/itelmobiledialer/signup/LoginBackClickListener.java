/*
 * Back button handler for the login screen: it forwards the click to the activity, which opens the
 * sign-up main screen and finishes itself.
 */
package com.elvalio.itelmobiledialer.signup;

import android.view.View;

final class LoginBackClickListener implements View.OnClickListener {
    final SignupLoginActivity activity;

    LoginBackClickListener(SignupLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.openSignUpMain();
    }
}
