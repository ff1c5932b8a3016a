/*
 * Reacts to local broadcasts carrying a display status while the login screen is open. A
 * "registered" status dismisses the progress dialog, records in the shared preferences that the
 * first launch is over, and closes the activity with RESULT_OK. An "invalid login" status shows a
 * single alert and blanks the stored username and password. Both outcomes set the activity's
 * responseReceived flag, which onPause reads to decide whether to keep the saved credentials.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.mobiledialer.mycard_21113.R;

final class LoginStatusReceiver extends BroadcastReceiver {
    final SignupLoginActivity activity;

    LoginStatusReceiver(SignupLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();


        // Intents without this key are ignored, so the status is only read when a display update
        // was actually sent.
        if (extras != null && extras
                .containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
            activity.responseReceived = true;
            Log.i("jdoe-test", "getSwitchResponse = true");
            String mainstatus = extras
                    .getString("com.elvalio.itelmobiledialer.message.update_display_status");
            Log.d("SignupLoginActivity", "onReceive: " + mainstatus);

            // Statuses are compared case-insensitively against localized string resources. A
            // status that matches neither string changes nothing except responseReceived.
            if (mainstatus.equalsIgnoreCase(activity.getResources().getString(R.string.registered))) {
                // The dialog is only dismissed while the activity is resumed. While it is paused,
                // the dialog and the field are left as they are.
                if (activity.progressDialog != null
                        && !activity.paused) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }

                ITelMobileDialerGUI.firstLaunch = false;

                // commit writes synchronously, so the cleared first_launch flag is on disk before
                // finish() runs.
                activity.preferences.edit()
                        .putBoolean("first_launch",
                                ITelMobileDialerGUI.firstLaunch).commit();

                activity.setResult(Activity.RESULT_OK);

                activity.finish();

            } else if (mainstatus.equalsIgnoreCase(activity.getResources()
                    .getString(R.string.invalid_login))) {
                activity.responseReceived = true;
                Log.i("jdoe-test", "getSwitchResponse = true");
                // invalidLogin keeps repeated invalid-login broadcasts from stacking alerts. onOk
                // resets it before each new attempt.
                if (!activity.invalidLogin) {
                    activity.invalidLogin = true;
                    if (activity.progressDialog != null
                            && !activity.paused) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    new AlertDialog.Builder(activity)
                            .setMessage("Invalid Login. Please try again.")
                            .setCancelable(false)
                            .setNeutralButton("OK", new DismissDialogListener(this)).show();

                    // Blanks the credentials that onOk saved before it started registration.
                    activity.preferences.edit().putString("username", "")
                            .putString("password", "").commit();
                }
            }

        }
    }
}
