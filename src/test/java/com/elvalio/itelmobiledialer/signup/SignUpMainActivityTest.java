package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.mycard_21113.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen starts the dialer service, opens log-in and sign-up, and exits on Back. */
@RunWith(RobolectricTestRunner.class)
public class SignUpMainActivityTest {
    @Rule
    public TestSwitch sip = new TestSwitch();

    private String openedBy(int button) throws Exception {
        // The activity is opened without an intent, as the launcher would open it.
        SignUpMainActivity activity = sip.open(SignUpMainActivity.class, null);
        activity.findViewById(button).performClick();
        // Either button finishes the launcher screen.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next activity is opened too, so it must start from the intent it was given.
        sip.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        return next.getComponent().getClassName();
    }

    @Test
    public void startsTheDialerServiceAndOpensLogInAndSignUp() throws Exception {
        SignUpMainActivity activity = sip.open(SignUpMainActivity.class, null);
        // Opening the screen starts the dialer service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DialerService.class.getName(), service.getComponent().getClassName());

        assertEquals(SignupLoginActivity.class.getName(), openedBy(R.id.log_in));
        assertEquals(SignupActivity.class.getName(), openedBy(R.id.sign_up_start));
    }

    @Test
    public void backAsksToExitAndYesFinishes() {
        SignUpMainActivity activity = sip.open(SignUpMainActivity.class, null);
        // Back is passed straight to onKeyDown, and that opens the exit dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit_confirmation), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's result comes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
