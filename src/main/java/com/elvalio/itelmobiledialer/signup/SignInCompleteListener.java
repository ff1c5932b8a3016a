/*
 * Handles the result of a Firebase credential sign-in started by SignupActivity. On success it
 * logs the user's details, closes the progress dialog and opens a new one, then asks the activity
 * to refresh the current user. On failure it dismisses the dialog. For invalid credentials only,
 * it then shows either an expired-code toast or an invalid-password toast.
 */
package com.elvalio.itelmobiledialer.signup;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.elvalio.mobiledialer.mycard_21113.R;

final class SignInCompleteListener implements OnCompleteListener<AuthResult> {
    final SignupActivity activity;

    SignInCompleteListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public final void onComplete(Task<AuthResult> authResultTask) {
        System.out.println("Task " + authResultTask.isSuccessful());
        if (authResultTask.isSuccessful()) {
            Log.d("SignupActivity", "signInWithCredential:success");
            SignupActivity.dismissProgressDialog(activity);
            // getResult() is read only in the success branch; on a failed task it would throw
            // rather than return.
            FirebaseUser mUser = authResultTask.getResult().getUser();
            System.out.println("User " + mUser);
            Log.d("SignupActivity", "onComplete: " + mUser.getProviderId());
            Log.d("SignupActivity", "onComplete: " + mUser.getDisplayName());
            Log.d("SignupActivity", "onComplete: " + mUser.getPhoneNumber());
            Log.d("SignupActivity", "onComplete: uid " + mUser.getUid());

            // The dialog is reopened before refreshCurrentUser, so progress stays visible through
            // the next step.
            activity.showProgressDialog();
            SignupActivity.refreshCurrentUser(activity);
        } else {
            Log.w("SignupActivity", "signInWithCredential:failure", authResultTask.getException());
            SignupActivity.dismissProgressDialog(activity);

            if (authResultTask.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                // The expired case is recognised only by this phrase in the exception text; if the
                // wording differs, the generic invalid-password toast is shown.
                if (authResultTask.getException().toString().contains("sms code has expired")) {
                    Toast.makeText(activity.getApplicationContext(), R.string.sms_code_expired, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.invalid_password_alert, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
