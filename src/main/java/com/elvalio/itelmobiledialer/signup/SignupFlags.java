/*
 * Holds static sign-up switches. isEnabled reports signupEnabled, which starts true and is written
 * nowhere in this class, so it returns true.
 */
package com.elvalio.itelmobiledialer.signup;

public final class SignupFlags {

    private static boolean enabled = true;
    private static boolean defaultOffFlag = false;
    private static boolean reservedFlag = false;
    private static boolean signupEnabled = true;
    private static boolean defaultOnFlag = true;
    private static boolean spareFlag = false;
    private static boolean extraFlag = false;
    private static int retryLimit = 10;

    public static boolean isEnabled() {

        return signupEnabled;
    }
}
