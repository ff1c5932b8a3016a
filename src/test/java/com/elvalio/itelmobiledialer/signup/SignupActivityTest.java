package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.TestSwitch.preferences;
import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryIndex;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.mycard_21113.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Sign-up by phone verification, through to an account the switch accepts. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    @Rule
    public TestSwitch sip = new TestSwitch();

    private SignupActivity open() {
        // The service starts first, so sign-up has a provider and the switch to talk to.
        sip.startService();
        return sip.open(SignupActivity.class, null);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the number, confirms the dialog and waits for the code; returns the code. */
    private static String requestCode(SignupActivity activity, String number) throws Exception {
        ((EditText) activity.findViewById(R.id.numberfield)).setText(number);
        activity.findViewById(R.id.signup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This wait ends on either the code field showing or a toast, so a rejected number does
        // not wait the full 5 s.
        waitFor(5000, () -> activity.findViewById(R.id.signup2).getVisibility() == View.VISIBLE
                || ShadowToast.getLatestToast() != null);
        // The code is the text after the last ": " in the first PhoneAuthProvider log; null when
        // no code was sent.
        return ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty() ? null
                : ShadowLog.getLogsForTag("PhoneAuthProvider").get(0).msg.replaceAll(".*: ", "");
    }

    private static void activate(SignupActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.password_field)).setText(code);
        activity.findViewById(R.id.signup2).performClick();
    }

    @Test
    public void theCodeSignsUpAndTheNewAccountRegisters() throws Exception {
        SignupActivity activity = open();
        String code = requestCode(activity, "6505551234");
        activate(activity, code);
        waitFor(10000, activity::isFinishing);

        // The number is saved with country code 1 in front: "6505551234" becomes "16505551234".
        assertEquals("16505551234", preferences().getString("username", ""));
        // The password is the one the switch created for the new account.
        String password = sip.server.accounts.get("16505551234");
        assertEquals(password, preferences().getString("password", ""));
        assertEquals("Sign Up Successful", ShadowToast.getTextOfLatestToast());
        waitFor(10000, () -> SIPProvider.registrationFlag);
    }

    @Test
    public void emptyNumberEmptyCodeInvalidNumberAndWrongCodeMakeNoAccount() throws Exception {
        SignupActivity activity = open();
        activity.findViewById(R.id.signup).performClick();
        assertEquals(text(R.string.empty_number_alert), ShadowToast.getTextOfLatestToast());
        activate(activity, "");
        assertEquals(text(R.string.empty_password_alert), ShadowToast.getTextOfLatestToast());

        // The reset lets the next check see only a toast raised after it.
        ShadowToast.reset();
        requestCode(activity, "12");
        assertEquals(text(R.string.invalidNumber), ShadowToast.getTextOfLatestToast());

        String code = requestCode(activity, "6505551234");
        // The wrong code is the next six-digit code, wrapping around: 999999 becomes 000000.
        activate(activity, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        waitFor(5000, () -> text(R.string.invalid_password_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(sip.server.accounts.isEmpty());
    }

    @Test
    public void countrySelectionAndTheSimNumberPicker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With two active SIMs, the screen opens a picker offering both numbers.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+16505550001").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("+16505550002").buildSubscriptionInfo());
        SignupActivity activity = open();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        ConfirmDialogue picker = sip.open(ConfirmDialogue.class, pick);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The second SIM's number is filled in without its "+1".
        assertEquals("6505550002", ((EditText) activity.findViewById(R.id.numberfield)).getText().toString());

        activity.findViewById(R.id.button_select_country).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        CountrySelectionActivity selection = sip.open(CountrySelectionActivity.class, select);
        shadowOf(selection.getListView()).performItemClick(CountryIndex.findIsoIndex("de"));
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertEquals("+49", ((TextView) activity.findViewById(R.id.text_country_code)).getText().toString());
        // The button text is padded, hence trim().
        assertEquals("Germany", ((Button) activity.findViewById(R.id.button_select_country)).getText().toString().trim());
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender with a 7-bit text. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Length 0 means no service centre address.
        out.write(0);
        out.write(4);
        // The length counts digits, not bytes.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte, low nibble first, with an odd last digit padded with F:
        // "5550100" gives 0x55, 0x05, 0x01, 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        // Protocol id 0, then data coding 0, the GSM 7-bit default alphabet.
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x62, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // The length counts characters (septets), not bytes.
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            // Each character's 7 bits go above the bits still held, low bits first. Every full
            // byte is written, so 8 characters make 7 bytes.
            buffer |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>= 8) {
                out.write(buffer & 0xFF);
            }
        }
        // Leftover bits are written as one last byte.
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }

    @Test
    public void theCodeFromAnIncomingSmsSignsIn() throws Exception {
        SignupActivity activity = open();
        String code = requestCode(activity, "6505551234");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu("5550100", "virtual code " + code)});
        // "3gpp" marks the PDUs as GSM format.
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitFor(10000, activity::isFinishing);
        // The code taken from the SMS is saved as TEMP_PIN.
        assertEquals(code, preferences().getString("TEMP_PIN", ""));
        assertEquals(sip.server.accounts.get("16505551234"), preferences().getString("password", ""));
    }

    @Test
    public void noSmsAsksTheSwitchToCallAndSmsSignupTextsTheSignupNumberFirst() throws Exception {
        SignupActivity activity = open();
        activity.findViewById(R.id.nosms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(5000, () -> sip.server.received.stream().anyMatch(m -> m.contains("requesttype=voicecall")));

        // This is static; with it set, requesting a code first texts the signup number.
        SIPProvider.smsSignupEnabled = true;
        assertTrue(requestCode(activity, "6505551234") != null);
        assertEquals("16505550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("IMEI:"));
    }

    @Test
    public void aFailedAnswerFromTheBillingServerSavesNothing() throws Exception {
        SignupActivity activity = open();
        preferences().edit().putString("password", "old").commit();
        // The empty argument and the switch's failed answer ("status -> 0") must leave the old
        // password in place.
        new SignupTask(activity, "token", "16505551234", "", activity, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(5000, () -> ShadowLog.getLogsForTag("FirebaseTask").stream().anyMatch(log -> log.msg.contains("status -> 0")));
        assertEquals("old", preferences().getString("password", ""));
        assertFalse(activity.isFinishing());
    }
}
