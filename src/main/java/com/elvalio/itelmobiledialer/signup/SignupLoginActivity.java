/*
 * Login screen for an existing account. onOk checks the input, saves username, password and phone
 * to the "MobileDialer" preferences, and broadcasts a start_registration request.
 * LoginStatusReceiver then reports whether registration succeeded or failed. Three fields are
 * shared with that receiver: paused decides whether dialogs may be shown or dismissed,
 * responseReceived decides in onPause whether the saved credentials are kept, and invalidLogin
 * keeps the failure alert from repeating. The back key and the back button both lead to the
 * sign-up main screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.IdGenerator;
import com.elvalio.mobiledialer.mycard_21113.R;

public class SignupLoginActivity extends Activity {

    /**
     * Uses the same "MobileDialer" file as the SMS signup screen, so credentials saved here share
     * its username and phone keys.
     */
    SharedPreferences preferences;
    private EditText m_Username;
    private EditText m_Password;

    private Button login, backbutton;
    /**
     * Shown by onOk and dismissed and cleared by the receiver. It is non-null only while an
     * attempt is pending on screen.
     */
    ProgressDialog progressDialog;

    /**
     * paused starts true, so no dialog is touched before onResume first runs.
     */
    boolean paused = true, responseReceived = false,
            invalidLogin = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_page);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);

        m_Username = (EditText) findViewById(R.id.log_in_page_username);
        m_Password = (EditText) findViewById(R.id.log_in_page_password);
        responseReceived = false;

        login = (Button) findViewById(R.id.log_in_btn);
        backbutton = (Button) findViewById(R.id.back_button_log_in);

        backbutton.setOnClickListener(new LoginBackClickListener(this));
        login.setOnClickListener(new LoginOkClickListener(this));

        // Listens only on the local dialpad action. The registration is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));


    }


    /**
     * Finishing after startActivity removes the login screen from the back stack.
     */
    final void openSignUpMain() {

        Intent intent = new Intent(this, SignUpMainActivity.class);
        startActivity(intent);
        this.finish();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // From here on, onOk may show the progress dialog and the receiver may dismiss it.
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!responseReceived) //If no result was received from server, the credentials are invalid, so delete
        {
            Log.i("jdoe-test", "make credentials empty");
            preferences.edit().putString("username", "")
                    .putString("password", "").commit();
        } else {
            Log.i("jdoe-test", "make credentials not empty");
        }
        // Set after the credential check. Until the next onResume, status broadcasts leave the
        // progress dialog alone.
        paused = true;

    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onOk(View v) {
        // Checked first, so nothing is saved or sent while offline.
        if (!IdGenerator.isNetworkAvailable(this)) {

            Toast.makeText(this, "No internet conntection", Toast.LENGTH_LONG).show();
            return;
        }

        String username = m_Username.getText().toString();
        String password = m_Password.getText().toString();

        // If either field is empty, a short toast is shown and the stored credentials are left as
        // they were.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.blank_user_pass_alert,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Save username, password and number, then start registration
        preferences
                .edit()
                .putString("username", username)
                .putString("password", password)
                .putString("phone", username)
                .commit();

        // Both flags are cleared before the request goes out, so the reply to this attempt is
        // tracked on its own and can show a new invalid-login alert.
        invalidLogin = false;
        responseReceived = false;
        sendStartRegistration();

        // The progress dialog is only shown while resumed. The receiver dismisses it on either
        // outcome.
        if (!paused) {
            progressDialog = ProgressDialog.show(this, "",
                    getString(R.string.please_wait), true);
        }
    }

    /**
     * Sent only as a local broadcast on the dialer GUI action. The reply comes back through
     * LoginStatusReceiver.
     */
    private synchronized void sendStartRegistration() {
        Intent intentSend = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentSend.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentSend);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key does the same as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSignUpMain();
        }

        return false;
    }

    /**
     * Initialized at construction, so it already exists when onCreate registers it and onDestroy
     * unregisters it.
     */
    private BroadcastReceiver receiver = new LoginStatusReceiver(this);


    /**
     * Managed dialog id for the exit confirmation. onCreateDialog returns null for any other id.
     */
    final static int DIALOG_EXIT = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch (id) {

            case DIALOG_EXIT:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new ExitConfirmListener(this))
                        .setNegativeButton(R.string.no_button, null).create();

                return dialog;
        }
        return null;
    }



}
