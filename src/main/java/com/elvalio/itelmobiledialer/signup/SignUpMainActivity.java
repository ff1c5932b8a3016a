/*
 * Shows the first screen, where a log-in button and a sign-up button each get their own click
 * listener, and starts DialerService as the screen is created. Pressing back opens managed dialog
 * 3, an exit confirmation whose yes button is handled by ConfirmClickListener. exitApplication
 * sends a local broadcast and then finishes this activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.mycard_21113.R;

public class SignUpMainActivity extends Activity
{

	 private Button signUpButton,loginButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);

        loginButton = (Button)findViewById(R.id.log_in);
        signUpButton  =(Button)findViewById(R.id.sign_up_start);
        loginButton.setOnClickListener(new LoginClickListener(this));
        signUpButton.setOnClickListener(new SignupClickListener(this));
        // The service is started each time this screen is created. Calling startService on a
        // service that is already running does not create a second instance.
        startService(new Intent(this, DialerService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // showDialog builds dialog 3 through onCreateDialog only the first time and reuses it
            // after that. Returning false reports the key event as not handled.
            showDialog(3);
        }

        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 3:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.logo)
                .setMessage(R.string.exit_confirmation)
                .setTitle(R.string.exit_title)
                .setPositiveButton(R.string.yes_button, new ConfirmClickListener(this))
                .setNegativeButton(R.string.no_button, null)
                .create();
       }
        // Any id other than 3 gives null, so showDialog has no dialog to display.
        return null;
    }

    // tells the splash screen to exit, then closes this screen
    static void exitApplication(SignUpMainActivity activity) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

}
