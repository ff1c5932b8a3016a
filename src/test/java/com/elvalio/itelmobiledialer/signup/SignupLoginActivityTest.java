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
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.mycard_21113.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in through the dialer service and the switch. */
@RunWith(RobolectricTestRunner.class)
public class SignupLoginActivityTest {
    /**
     * The switch starts with the one account alice:secret.
     */
    @Rule
    public TestSwitch sip = new TestSwitch("alice:secret");

    private SignupLoginActivity logIn(String user, String password) {
        // The service is started before the tap so the login can reach the switch.
        sip.startService();
        SignupLoginActivity activity = sip.open(SignupLoginActivity.class, null);
        ((EditText) activity.findViewById(R.id.log_in_page_username)).setText(user);
        ((EditText) activity.findViewById(R.id.log_in_page_password)).setText(password);
        activity.findViewById(R.id.log_in_btn).performClick();
        return activity;
    }

    @Test
    public void aKnownAccountRegistersAndEndsTheScreen() throws Exception {
        SignupLoginActivity activity = logIn("alice", "secret");
        waitFor(10000, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(preferences().getBoolean("first_launch", true));
        assertTrue(SIPProvider.registrationFlag);
        assertEquals("secret", preferences().getString("password", ""));
    }

    @Test
    public void aWrongPasswordShowsInvalidLoginOnceAndClearsTheCredentials() throws Exception {
        SignupLoginActivity activity = logIn("alice", "wrong");
        // The default "x" makes the wait end only on a stored empty string, not on a missing key.
        waitFor(10000, () -> preferences().getString("username", "x").isEmpty());
        // This counts every dialog shown, so a second copy of the message would fail the check.
        long shown = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && "Invalid Login. Please try again.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
        assertEquals(1, shown);
        assertEquals("", preferences().getString("password", "x"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAndNoNetworkEachGiveTheirToastAndSendNothing() throws Exception {
        logIn("alice", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SignupLoginActivity activity = sip.open(SignupLoginActivity.class, null);
        // This new screen's fields are empty, yet the network toast shows, so that check comes
        // before the blank-field check.
        activity.onOk(null);
        assertEquals("No internet conntection", ShadowToast.getTextOfLatestToast());
        // This covers both attempts, including the blank password one made with the service
        // running.
        assertEquals(0, sip.server.received.size());
    }
}
