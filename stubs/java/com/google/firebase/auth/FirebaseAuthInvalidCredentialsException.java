package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Stand-in for Firebase Authentication's invalid-credentials error (see FirebaseAuth). */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        // The code is only joined into the message here. Firebase keeps it apart and returns it
        // from getErrorCode.
        super(code + ": " + message);
    }
}
