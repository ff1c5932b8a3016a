/*
 * Dialog button handler for SignupActivity that calls sendDialerBroadcast with the key requesttype
 * and the value voicecall, ignoring which button fired.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class VoiceCallListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    VoiceCallListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SignupActivity.sendDialerBroadcast(activity, "requesttype", "voicecall");
    }
}
