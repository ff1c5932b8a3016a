package com.elvalio.itelmobiledialer.dialer;

/**
 * State the dialer screens share.
 */
public final class ITelMobileDialerGUI {
    /** True until a log-in or sign-up has succeeded once. */
    public static boolean firstLaunch = true;
}
