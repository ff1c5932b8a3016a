package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.TestSwitch.preferences;
import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IdGenerator;
import com.elvalio.mobiledialer.mycard_21113.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Sign-up by SMS, through the dialer service and the switch. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityWithSMSTest {
    @Rule
    public TestSwitch sip = new TestSwitch();

    /**
     * Sets the SIM state before the sign-up tap so the check on that tap sees it. With service
     * false the dialer service is not started here, though one started earlier in the same test
     * keeps running.
     */
    private SignupActivityWithSMS open(int simState, boolean service, boolean terms) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(simState);
        if (service) {
            sip.startService();
        }
        SignupActivityWithSMS activity = sip.open(SignupActivityWithSMS.class, null);
        ((CheckBox) activity.findViewById(R.id.terms_checkbox)).setChecked(terms);
        activity.findViewById(R.id.signup).performClick();
        return activity;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void theTextedDeviceIdSignsUpAndTheNewAccountRegisters() throws Exception {
        SignupActivityWithSMS activity = open(TelephonyManager.SIM_STATE_READY, true, true);
        // The shadow keeps only the last message sent, so both reads see the same SMS. Its text
        // goes on to the switch unchanged.
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("IMEI:" + IdGenerator.getDeviceId(activity), sms);
        assertEquals("16505550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // the carrier hands the SMS to the switch
        try (InputStream in = new URL("http://127.0.0.1:" + sip.server.httpPort() + "/sms?from=16505559876&text=" + sms).openStream()) {
            // Reading the whole reply waits until the switch has stored the sender, so a later
            // sign-up request can find this device's number.
            in.readAllBytes();
        }
        // Runs the main looper past the 15 s that follow the SMS, so the sign-up requests go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The switch answers on its own threads, so this waits in real time rather than idling the
        // looper.
        waitFor(10000, activity::isFinishing);

        assertTrue(activity.signupSuccess);
        // The username is the SMS sender's number, which the switch stores with every non-digit
        // dropped.
        assertEquals("16505559876", preferences().getString("username", ""));
        // The password is the one the switch generated for that number when the PIN checked out.
        assertEquals(sip.server.accounts.get("16505559876"), preferences().getString("password", ""));
        waitFor(10000, () -> SIPProvider.registrationFlag);
    }

    @Test
    public void noSimShowsTheDialogAndSendsNoSms() {
        open(TelephonyManager.SIM_STATE_ABSENT, true, true);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_textview);
        assertEquals(text(R.string.signup_message_sim_card_not_present), message.getText().toString());
        // Shadows are reset for each test, so null proves that no SMS went out in this one.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void dialerNotReadyAndTermsNotTickedEachStopIt() {
        open(TelephonyManager.SIM_STATE_READY, false, true);
        assertEquals(text(R.string.dialer_not_ready), ShadowToast.getTextOfLatestToast());
        // The second screen is opened in the same test, so only the latest toast is checked.
        open(TelephonyManager.SIM_STATE_READY, true, false);
        assertEquals(text(R.string.please_accept_before_signup), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // This covers both attempts, including the one made with the service running.
        assertTrue(sip.server.received.isEmpty());
    }

    @Test
    public void aFailedAnswerShowsResendAndTheVoiceOptionAsksTheSwitchToCall() throws Exception {
        // The terms are left unticked, so the tap stops before any SMS. Without an SMS the switch
        // knows no sender for this device and cannot sign it up.
        SignupActivityWithSMS activity = open(TelephonyManager.SIM_STATE_READY, true, false);
        activity.handler.post(activity.new ActivateRunnable());
        waitFor(5000, () -> !activity.activated);
        // Lets the main looper show the toast and the resend button that the failed answer posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.signupSuccess);
        assertEquals(View.VISIBLE, activity.resendButton.getVisibility());
        assertEquals(text(R.string.signup_failed), ShadowToast.getTextOfLatestToast());

        activity.onVoice(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch only logs a voicecall request, so its presence in received is the only sign
        // that the request arrived.
        waitFor(5000, () -> sip.server.received.stream().anyMatch(m -> m.contains("requesttype=voicecall")));
    }

    @Test
    public void leavingTheScreenStopsWhatItHadStarted() {
        // left within the 15 s after the SMS: the signup requests never start
        SignupActivityWithSMS early = open(TelephonyManager.SIM_STATE_READY, true, true);
        sip.leave(early);
        // 20 s is well past the 15 s mark, so a start that was still scheduled would have made the
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(early.timer);
        // left while they go on: their timer ends and shows nothing
        SignupActivityWithSMS later = open(TelephonyManager.SIM_STATE_READY, false, true);
        // 16 s passes the 15 s wait, so the requests are under way when the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        sip.leave(later);
        // 31 s lets their timer run out after the screen has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.INVISIBLE, later.resendButton.getVisibility());
    }
}
