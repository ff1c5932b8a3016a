package com.elvalio.itelmobiledialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.Switch;

/**
 * The switch stand-in on loopback ports for one test, with the settings pointed at it; starts the
 * dialer service and the screens as the host would, and ends them all afterwards.
 */
public class TestSwitch extends ExternalResource {
    public Switch server;
    private final String[] accounts;
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    public TestSwitch(String... accounts) {
        this.accounts = accounts;
    }

    @Override
    protected void before() throws Throwable {
        server = new Switch(0, 0, 0, "127.0.0.1:5080", accounts);
        StunInfo settings = SIPProvider.getConfig();
        settings.switchPort = server.sipPort();
        settings.billingUrl = "http://127.0.0.1:" + server.httpPort();
        settings.mediaPort = server.relayPort();
        settings.IM = false;
        settings.useTCPforSignaling = false;
        SIPProvider.registrationFlag = false;
        SIPProvider.imRegistered = false;
        SIPProvider.smsSignupEnabled = false;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @Override
    protected void after() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                ComponentController<?, ?> controller = started.get(i);
                if (controller instanceof ActivityController) {
                    ((ActivityController<?>) controller).pause().stop().destroy();
                } else {
                    ((ServiceController<?>) controller).destroy();
                }
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test
            }
        }
        if (DialerService.sipProvider != null) {
            DialerService.sipProvider.stop();
            DialerService.sipProvider = null;
        }
        try {
            server.close();
        } catch (Exception ignored) {
        }
    }

    public DialerService startService() {
        ServiceController<DialerService> controller = Robolectric.buildService(DialerService.class).create();
        started.add(controller);
        return controller.get();
    }

    /** Builds an activity as the host would; it is destroyed after the test. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Leaves a screen built with open: paused, stopped and destroyed, as the host does. */
    public void leave(Activity activity) {
        for (ComponentController<?, ?> controller : started) {
            if (controller.get() == activity) {
                started.remove(controller);
                ((ActivityController<?>) controller).pause().stop().destroy();
                return;
            }
        }
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /** Number of messages the switch received that start with the given text. */
    public long count(String start) {
        return server.received.stream().filter(message -> message.startsWith(start)).count();
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
