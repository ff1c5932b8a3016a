package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Authentication's user (see FirebaseAuth): a() the uid, i() the phone
 * number, g() and h() its provider and display name, f() its app.
 */
public class FirebaseUser {
    private final String uid;
    private final String phone;
    private final FirebaseApp app;

    FirebaseUser(String uid, String phone, FirebaseApp app) {
        this.uid = uid;
        this.phone = phone;
        this.app = app;
    }

    public String a() {
        return uid;
    }

    public String i() {
        return phone;
    }

    public String g() {
        return "phone";
    }

    public String h() {
        return phone;
    }

    public FirebaseApp f() {
        return app;
    }
}
