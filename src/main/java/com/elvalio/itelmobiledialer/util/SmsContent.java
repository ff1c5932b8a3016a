package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * The text of the sign-up SMS: "IMEI:" followed by the device id.
 */
public final class SmsContent {
    public static String build(Context context) {
        return "IMEI:" + IdGenerator.getDeviceId(context);
    }
}
