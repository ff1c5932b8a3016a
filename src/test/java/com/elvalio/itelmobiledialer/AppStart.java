package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.SignUpMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import stub.Switch;

/**
 * Not a test: starts the app in its host. It starts the switch stand-in on the ports of the
 * settings, builds the launcher screen, creates the dialer service it asked for (the host's part)
 * and prints the texts the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StunInfo settings = SIPProvider.getConfig();
        Switch server = new Switch(settings.switchPort, new URL(settings.billingUrl).getPort(), settings.mediaPort, "127.0.0.1:5080");
        SignUpMainActivity activity = Robolectric.buildActivity(SignUpMainActivity.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DialerService.class, service).create();
        System.out.println("Started " + service.getComponent().getShortClassName() + "; the screen shows:");
        print(activity.getWindow().getDecorView());
        DialerService.sipProvider.stop();
        server.close();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
