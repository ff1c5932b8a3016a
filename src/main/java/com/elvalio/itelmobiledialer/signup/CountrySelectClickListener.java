/*
 * View click handler that opens CountrySelectionActivity for a result, started from the
 * SignupActivity it holds.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

final class CountrySelectClickListener implements View.OnClickListener {
    final SignupActivity activity;

    CountrySelectClickListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity, CountrySelectionActivity.class);
        // The result comes back to this activity's onActivityResult tagged with 100, so any
        // handler there must check that same request code.
        activity.startActivityForResult(intent, 100);
    }
}
