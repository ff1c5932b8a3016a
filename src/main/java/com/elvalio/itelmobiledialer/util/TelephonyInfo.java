package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the SIM lines: one per active subscription, or the line 1 number.
 */
public final class TelephonyInfo {
    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    public ArrayList<String> getLineNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            List<SubscriptionInfo> subscriptions = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo info : subscriptions) {
                    if (!TextUtils.isEmpty(info.getNumber())) {
                        numbers.add(info.getNumber());
                    }
                }
            }
            if (numbers.isEmpty()) {
                String line = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                if (!TextUtils.isEmpty(line)) {
                    numbers.add(line);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return numbers;
    }
}
