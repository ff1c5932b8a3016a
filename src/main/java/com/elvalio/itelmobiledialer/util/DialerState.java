package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class DialerState {
    /** The dialer is ready while the dialer service's SIP provider runs. */
    public static boolean isDialerReady() {
        return DialerService.sipProvider != null;
    }
}
