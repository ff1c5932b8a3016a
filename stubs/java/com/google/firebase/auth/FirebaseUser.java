package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication's user (see FirebaseAuth): its uid, phone number, provider
 * and display name, and an id token while it is signed in.
 */
public class FirebaseUser {
    private final String uid;
    private final String phone;

    FirebaseUser(String uid, String phone) {
        this.uid = uid;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public String getProviderId() {
        return "phone";
    }

    public String getDisplayName() {
        return phone;
    }

    /** The id token of a signed-in user. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        if (this == FirebaseAuth.getInstance().getCurrentUser()) {
            // A random UUID with no claims, where Firebase gives a signed JWT.
            source.setResult(new GetTokenResult(UUID.randomUUID().toString(), new HashMap<String, Object>()));
        } else {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_USER_MISMATCH", "The user is not signed in."));
        }
        return source.getTask();
    }
}
