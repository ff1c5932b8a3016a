/*
 * Dialog button handler for SignupActivityWithSMS that calls SignupActivity.sendDialerBroadcast
 * with its activity, the key requesttype and the value voicecall.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class SmsVoiceCallListener implements DialogInterface.OnClickListener {
    final SignupActivityWithSMS activity;

    SmsVoiceCallListener(SignupActivityWithSMS signupActivityWithSMS) {
        activity = signupActivityWithSMS;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignupActivity.sendDialerBroadcast(activity, "requesttype", "voicecall");

    }
}
