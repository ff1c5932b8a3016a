package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (not served here): signs in with the phone credentials
 * that PhoneAuthProvider issued. Answers through real play-services Tasks.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The right code for its verification signs in a user with that phone number. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String phone = PhoneAuthProvider.phoneFor(credential);
        if (phone == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code is invalid."));
        } else {
            final FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), phone);
            // This is kept in memory only. Firebase also keeps the signed-in user across app
            // restarts.
            currentUser = user;
            source.setResult(() -> user);
        }
        return source.getTask();
    }
}
