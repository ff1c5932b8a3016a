/*
 * Receives the Firebase ID token for the signed-in user and starts the server sign-up. On success
 * it launches a SignupTask on the thread-pool executor, passing the token as request id with the
 * user's phone number and uid. The activity serves as context, string source and result callback.
 * On failure it shows a try-later toast.
 */
package com.elvalio.itelmobiledialer.signup;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.elvalio.mobiledialer.mycard_21113.R;

final class TokenCompleteListener implements OnCompleteListener<GetTokenResult> {
    final SignupActivity activity;
    final FirebaseUser user;

    TokenCompleteListener(SignupActivity signupActivity, FirebaseUser firebaseUser) {
        activity = signupActivity;
        user = firebaseUser;
    }

    @Override
    public final void onComplete(Task<GetTokenResult> tokenTask) {
        // The progress dialog closes on both paths; on success SignupTask then shows its own.
        SignupActivity.dismissProgressDialog(activity);
        if (tokenTask.isSuccessful()) {
            String idToken = tokenTask.getResult().getToken();

            Log.d("SignupActivity", "onComplete: uid: " + user.getUid());
            System.out.println("mUser No. " + user.getPhoneNumber());

            new SignupTask(activity, idToken, user.getPhoneNumber(), user.getUid(), activity, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.signup_attempt_failed_plz_try_later, Toast.LENGTH_LONG).show();
            Log.d("SignupActivity", "onComplete: error " + tokenTask.getException().getLocalizedMessage());
        }
    }
}
