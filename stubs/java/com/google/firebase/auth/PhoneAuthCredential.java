package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's phone credential (see FirebaseAuth). */
public class PhoneAuthCredential {
    final String verificationId;
    /**
     * Firebase's credential exposes the code through getSmsCode; here it stays package-private.
     */
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential{" + verificationId + "}";
    }
}
