/*
 * Login button handler: it passes the clicked view to the activity's onOk, which checks the input,
 * saves the credentials and starts registration.
 */
package com.elvalio.itelmobiledialer.signup;

import android.view.View;

final class LoginOkClickListener implements View.OnClickListener {
    final SignupLoginActivity activity;

    LoginOkClickListener(SignupLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onOk(v);
    }
}
