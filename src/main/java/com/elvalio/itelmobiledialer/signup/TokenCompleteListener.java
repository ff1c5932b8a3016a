package com.elvalio.itelmobiledialer.signup;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.elvalio.mobiledialer.mycard_21113.R;

final class TokenCompleteListener implements OnCompleteListener<com.google.firebase.auth.b> {
    final SignupActivity activity;
    final FirebaseUser user;

    TokenCompleteListener(SignupActivity signupActivity, FirebaseUser firebaseUser) {
        activity = signupActivity;
        user = firebaseUser;
    }

    @Override
    public final void onComplete(Task<com.google.firebase.auth.b> authResultTask) {
        SignupActivity.dismissProgressDialog(activity);
        if (authResultTask.isSuccessful()) {
            String idToken = authResultTask.getResult().a();

            Log.d("SignupActivity", "onComplete: uid: " + user.a());
            System.out.println("mUser No. " + user.i());

            new SignupTask(activity, idToken, user.i(), user.a(), activity, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.signup_attempt_failed_plz_try_later, Toast.LENGTH_LONG).show();
            Log.d("SignupActivity", "onComplete: error " + authResultTask.getException().getLocalizedMessage());
        }
    }
}
