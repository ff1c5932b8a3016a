package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestSwitch.preferences;
import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The registration loop's rules, on the provider the dialer service made. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationThreadTest {
    /**
     * The switch accepts only this user and password.
     */
    @Rule
    public TestSwitch sip = new TestSwitch("alice:secret");

    private RegistrationThread start(String user, String password) {
        preferences().edit().putString("username", user).putString("password", password).commit();
        sip.startService();
        DialerService.sipProvider.startRegistration();
        return DialerService.sipProvider.registrationThread;
    }

    @Test
    public void sendsNoRegisterWithoutBothCredentials() throws Exception {
        RegistrationThread thread = start("alice", "");
        // The thread is sleeping between cycles after a cycle that had nothing to send.
        waitFor(5000, () -> thread.getState() == Thread.State.TIMED_WAITING);
        assertEquals(0, sip.count("REGISTER"));
    }

    @Test
    public void refreshesOnTheTenthCycleAlsoAfterACycleTenWithoutCredentials() throws Exception {
        // Set before the service starts, so the loop waits for a refresh cycle instead of
        // registering at once.
        SIPProvider.registrationFlag = true;
        sip.startService();
        RegistrationThread thread = DialerService.sipProvider.registrationThread;
        Field cycles = RegistrationThread.class.getDeclaredField("sleepCount");
        cycles.setAccessible(true);
        // Setting this to 9 makes the next cycle the tenth.
        cycles.setInt(thread, 9);
        DialerService.sipProvider.startRegistration();
        // cycle 10 passes without credentials
        waitFor(5000, () -> thread.getState() == Thread.State.TIMED_WAITING);
        preferences().edit().putString("username", "alice").putString("password", "secret").commit();
        long since = System.currentTimeMillis();
        waitFor(40000, () -> sip.count("REGISTER") > 0);
        // The refresh is not made up on the next cycle; it comes on a later one, more than 20 s
        // after the credentials appear.
        assertTrue(System.currentTimeMillis() - since > 20000);
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        // A wrong password keeps REGISTERs going, which gives pause and resume something to stop
        // and restart.
        RegistrationThread thread = start("alice", "wrong");
        waitFor(5000, () -> sip.count("REGISTER") > 0);
        thread.pauseRegistration();
        // A paused thread waits with no timeout.
        waitFor(5000, () -> thread.getState() == Thread.State.WAITING);
        long sent = sip.count("REGISTER");
        thread.resumeRegistration();
        waitFor(5000, () -> sip.count("REGISTER") > sent);
        thread.stopRegistration();
        // stopRegistration returns only once the thread has ended.
        assertFalse(thread.isAlive());
    }
}
