package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's id-token result (see FirebaseAuth): a() is the token. */
public class b {
    private final String token;

    b(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
