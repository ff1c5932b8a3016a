package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase phone verification (not served here). A number in "+digits" form gets a
 * verification id and a 6-digit code, which is logged under the tag PhoneAuthProvider in place of
 * the SMS; any other number fails with the invalid-credentials exception.
 */
public class PhoneAuthProvider {
    private static final SecureRandom random = new SecureRandom();
    /** Verification id to its code and phone number. */
    private static final Map<String, String[]> verifications = new ConcurrentHashMap<>();

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public abstract void onCodeSent(String verificationId, ForceResendingToken token);
    }

    public static PhoneAuthProvider getInstance(FirebaseAuth auth) {
        return new PhoneAuthProvider();
    }

    /** Starts the verification of a number; the answer comes to the callbacks on the main thread. */
    public void verifyPhoneNumber(final String number, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        // The unit and activity are ignored and nothing times out. Firebase's callbacks also have
        // onCodeAutoRetrievalTimeOut, which these lack.
        Handler main = new Handler(Looper.getMainLooper());
        if (number == null || !number.matches("\\+\\d{6,15}")) {
            main.post(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number is incorrect.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        verifications.put(verificationId, new String[]{code, number});
        Log.i("PhoneAuthProvider", "verification code for " + number + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone number a credential verifies, or null when its code is wrong. */
    static String phoneFor(PhoneAuthCredential credential) {
        String[] verification = credential.verificationId == null ? null : verifications.get(credential.verificationId);
        return verification != null && verification[0].equals(credential.code) ? verification[1] : null;
    }
}
