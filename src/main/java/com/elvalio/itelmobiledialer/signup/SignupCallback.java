/*
 * Callback that SignupTask calls with the server-issued password, the digits-only mobile number
 * and the uid.
 */
package com.elvalio.itelmobiledialer.signup;

interface SignupCallback {
    void onSignupResult(String password, String mobileNumber, String uid);
}
