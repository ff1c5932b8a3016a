/*
 * Receiver owned by SignupActivity that drives verification from two broadcast sources. For an SMS
 * from the expected sender, or whose body contains "virtual", it stores the body's digits as
 * TEMP_PIN and posts ActivateRunnable. For the app's own sign-up intent it acts on the requesttype
 * extra. success restarts the SIP provider and finishes the activity. pin_received posts
 * ActivateRunnable. failed clears the activated and isVerifying flags.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.mycard_21113.R;

final class SmsReceiver extends BroadcastReceiver {
    final SignupActivity activity;

    SmsReceiver(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String string = "android.provider.Telephony.SMS_RECEIVED";
        if (intent.getAction().equals(string)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] objArray;
                SmsMessage smsMessage;
                // Only the first PDU is decoded, so for a message split into parts, the sender
                // check and the PIN use the first part alone.
                objArray = (Object[]) bundle.get("pdus");
                smsMessage = SmsMessage.createFromPdu((byte[]) objArray[0]);
                String smsBody = smsMessage.getMessageBody();
                String from = smsMessage.getOriginatingAddress();
                if (from.equalsIgnoreCase(activity.getString(R.string.signup_sms_token)) || smsBody.toLowerCase().contains("virtual"))
                {
                    Toast.makeText(activity, from + ":" + smsBody, Toast.LENGTH_LONG).show();
                    // Every non-digit is removed, e.g. "Code 12 34" gives "1234"; any other digits
                    // in the text join the same PIN.
                    String pin = smsBody.replaceAll("\\D", "");
                    // commit() writes synchronously, so TEMP_PIN is stored before the
                    // ActivateRunnable posted next gets its turn.
                    activity.preferences.edit().putString("TEMP_PIN", pin).commit();
                    new Handler().post(activity.new ActivateRunnable());
                    SignupActivity.dismissProgressDialog(activity);
                }
            }
        } else if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String requestType = bundle.getString("requesttype");
                // Values are compared ignoring case; sms_ack and any unlisted value leave the
                // activity unchanged.
                if (requestType.equalsIgnoreCase("success")) {
                    SignupActivity.dismissProgressDialog(activity);
                    SignupActivity.dismissVerifyProgressDialog(activity);
                    Toast.makeText(activity, R.string.signup_success,
                            Toast.LENGTH_LONG).show();
                    activity.isVerifying = true;
                    activity.restartSipProvider();
                    activity.finish();

                } else if (requestType.equalsIgnoreCase("sms_ack")) {
                } else if (requestType.equalsIgnoreCase("pin_received")) {
                    new Handler().post(activity.new ActivateRunnable());
                    SignupActivity.dismissProgressDialog(activity);
                } else if (requestType.equalsIgnoreCase("failed")) {
                    activity.activated = false;
                    activity.isVerifying = false;
                }
            }
        }
    }
}
