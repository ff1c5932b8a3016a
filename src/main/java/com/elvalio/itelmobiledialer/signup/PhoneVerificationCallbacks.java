/*
 * Receives Firebase phone-number verification events for SignupActivity and moves its UI along.
 * Every callback dismisses the activity's progress dialog. A completed verification signs in
 * directly with the credential. A failure resets the sending state and may show a toast. A sent
 * code stores the verification id and resend token on the activity and shows the code-entry
 * layout.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.elvalio.mobiledialer.mycard_21113.R;

final class PhoneVerificationCallbacks extends PhoneAuthProvider.OnVerificationStateChangedCallbacks {
    final SignupActivity activity;

    PhoneVerificationCallbacks(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public final void onVerificationCompleted(PhoneAuthCredential credential) {
        // Verification finished without the user typing a code, so the sending state is reset and
        // sign-in goes straight to signInWithCredential.
        SignupActivity.resetSending(activity);
        SignupActivity.dismissProgressDialog(activity);
        activity.signInWithCredential(credential);
    }

    @Override
    public final void onVerificationFailed(FirebaseException e) {
        Log.d("SignupActivity", "onVerificationFailed", e);
        SignupActivity.resetSending(activity);
        // Only these two failure types get a toast; any other exception is just logged, and the
        // dialog is dismissed after the if in every case.
        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            Toast.makeText(activity.getApplicationContext(), R.string.invalidNumber, Toast.LENGTH_LONG).show();
            SignupActivity.dismissProgressDialog(activity);
        } else if (e instanceof FirebaseTooManyRequestsException) {
            Toast.makeText(activity, R.string.signup_attempt_failed_plz_try_later, Toast.LENGTH_SHORT).show();
        }
        SignupActivity.dismissProgressDialog(activity);
    }

    @Override
    public final void onCodeSent(String string, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
        Log.d("SignupActivity", "onCodeSent:" + string);
        // The id and token are kept on the activity for the later code check and any resend
        // request.
        activity.verificationId = string;
        activity.forceResendingToken = forceResendingToken;
        SignupActivity.showVerificationLayout(activity);
        SignupActivity.dismissProgressDialog(activity);
    }
}
