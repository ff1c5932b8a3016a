/*
 * Phone signup screen that registers a device by SMS. onSignUp checks for a ready SIM, a ready
 * dialer and accepted terms, then texts "IMEI:" plus the device id to the first configured signup
 * number. Fifteen seconds later it runs SendSignupRunnable, which starts SignupRetryTimer.
 * SignupSmsReceiver handles server messages: a PIN report posts ActivateRunnable, which starts
 * PinVerificationTimer, and success finishes the screen. The activated, signupSuccess and
 * smsAcknowledged flags, the shared timer field and the single progress dialog connect these
 * pieces. When a timeout occurs, the signup button is swapped for resend.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppImageManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryIndex;
import com.elvalio.itelmobiledialer.util.DialerState;
import com.elvalio.itelmobiledialer.util.IdGenerator;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.mycard_21113.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {
    /**
     * Created on the main thread in onCreate. It delays SendSignupRunnable and queues
     * ActivateRunnable, and onDestroy clears everything it holds.
     */
    Handler handler = null;
    ArrayList<String> phoneNumbers;
    /**
     * Holds the countdown started most recently by either runnable, so onDestroy can cancel it.
     */
    CountDownTimer timer;
    /**
     * Number text shown in the SMS and voice dialogs. SendSignupRunnable saves it, stripped to
     * digits, as username and phone.
     */
    private String pendingNumber;
    Button signupButton, resendButton;
    /**
     * Set true only by the "success" message. Both timers check it before they show the failure
     * state.
     */
    boolean signupSuccess = false;
    /**
     * True from ActivateRunnable until a success or failure message arrives. PinVerificationTimer
     * keeps polling while it is set.
     */
    boolean activated;
    private String simCountryIso;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * A single receiver instance serves both the local signup messages and the system SMS
     * broadcasts, so onDestroy has to unregister it twice.
     */
    private BroadcastReceiver receiver = new SignupSmsReceiver(this);
    /**
     * Set by the "sms_ack" message and cleared by onResend. While it is set, SignupRetryTimer
     * ticks send no signup requests.
     */
    volatile boolean smsAcknowledged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IdGenerator.setupActivity(this);
        setContentView(R.layout.layout_activity_signup_with_sms);

        final ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        AppImageManager.getInstance(this).setBackgroundImage(this, backgroundImageView, getString(R.string.background_file_name));


        handler = new Handler();
        signupButton = (Button) findViewById(R.id.signup);
        resendButton = (Button) findViewById(R.id.resend);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // Server replies arrive as local broadcasts. SMS_RECEIVED needs a system registration,
        // which is why the same receiver is registered in both places.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        //load local numbers
        phoneNumbers = new ArrayList<String>();

        // Runs after the empty list is created, so phoneNumbers stays a non-null empty list if the
        // SIM country is unknown.
        loadLocalNumbers();

        // On API 13 and later, the display height comes from getSize. Older versions use
        // getHeight. Screens under 480 pixels tall hide the info bar to save room.
        int h = 0;
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            h = size.y;
        } else
            h = display.getHeight();
        if (h < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
        // Puts the screen in its start state: signup visible, resend hidden.
        resetSignupButtons();

    }

    /**
     * Reduces the SIM's line numbers to local form by removing a leading "+" and then the
     * country's dialing code. For example, with a dialing code of "44", "+447700900123" becomes
     * "447700900123" and then "7700900123".
     */
    private void loadLocalNumbers() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        simCountryIso = telephonyManager.getSimCountryIso();
        int country_index = CountryIndex.findIsoIndex(simCountryIso);
        // If the SIM country ISO is not in the table, the numbers are left as onCreate set them.
        if (country_index == -1) return;

        String countryCode =
            CountryIndex.dialingCodes[country_index];
        // This replaces the list from onCreate. If getLineNumbers returns null, the loop below is
        // skipped.
        phoneNumbers = TelephonyInfo.getInstance(this).getLineNumbers();

        if (phoneNumbers != null) {
            for (int i = 0; i < phoneNumbers.size(); i++) {
                String local = phoneNumbers.get(i);
                if (local.startsWith("+"))
                    local = local.substring(1);
                if (local.startsWith(countryCode))
                    local = local.substring(countryCode.length());
                phoneNumbers.set(i, local);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both registrations made in onCreate are undone: the local one and the system one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        // What the screen posted or started ends with it
        handler.removeCallbacksAndMessages(null);
        // timer stays null until one of the runnables has run.
        if (timer != null)
            timer.cancel();
        super.onDestroy();

    }

    void resetSignupButtons() {

        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The order of checks is SIM, dialer readiness, then terms. Each failed check reports to the
     * user and returns without sending anything. When SMS signup is not enabled, the method does
     * nothing past the dialer check.
     */
    public void onSignUp(View view) {
        resetSignupButtons();
        pendingNumber = "";

        boolean canProceed = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            TELEPHONY_SERVICE);

        // Any SIM state other than READY, such as absent or locked, leads to the notice dialog
        // below.
        if (telephonyManager.getSimState()
            == TelephonyManager.SIM_STATE_READY) {
            canProceed = true;
        }

        // Reuses the signup dialog layout with the terms text and checkbox hidden, so it shows
        // only the no-SIM message.
        if (!canProceed) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_signup);
            TextView button = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
            button.setEnabled(true);

            TextView terms = (TextView) dialog.findViewById(R.id.terms);
            terms.setVisibility(View.GONE);

            CheckBox termsCheckbox = (CheckBox) dialog.findViewById(R.id.terms_checkbox);
            termsCheckbox.setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.dialog_confirm_textview))
                .setText(R.string.signup_message_sim_card_not_present);

            button.setOnClickListener(new DialogDismissClickListener(this, dialog));
            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.show();
            return;
        }


        // Turns SMS signup on when the config lists at least one signup number. It is never turned
        // off here, so an earlier true value carries over.
        if (SIPProvider.getConfig().signupNumbers.size() > 0)
            SIPProvider.smsSignupEnabled = true;

        boolean isDialerReady = DialerState.isDialerReady();
        if (!isDialerReady) {
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (SIPProvider.smsSignupEnabled) {
            CheckBox termsCheckbox = findViewById(R.id.terms_checkbox);
            boolean isTermsCheckboxChecked = termsCheckbox.isChecked();

            if (isTermsCheckboxChecked) {
                String text = "IMEI:" + IdGenerator.getDeviceId(this);

                try {
                    SmsManager manager = SmsManager.getDefault();
                    // sendTextMessage can throw, for example on an empty destination or a missing
                    // SMS permission. That exception is caught below, and no progress dialog or
                    // delayed task is started.
                    manager.sendTextMessage(SIPProvider.getConfig().signupNumbers.get(0), null, text, null, null);
                    Log.w("SignupBySMS", "Sending SMS to: " + SIPProvider.getConfig().signupNumbers.get(0) + " Text: " + text);
                    String message = "SMS Sent. Waiting for response from server.";
                    showProgress(message);
                    pendingNumber = "";

                    // The 15-second delay gives the SMS time to reach the server before signup
                    // requests start.
                    handler.postDelayed(new SendSignupRunnable(), 15000);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again,
                        Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                return;
            }

            //checking if user has accepted the terms and conditions to signup
            Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
            return;
        }


    }

    /**
     * Clears the acknowledgement and restores the signup button, so the next onSignUp run starts
     * from scratch.
     */
    public void onResend(View view) {
        smsAcknowledged = false;
        resetSignupButtons();
    }


    /**
     * Removing the managed dialog first makes onCreateDialog build it again, so the message picks
     * up the current pendingNumber instead of a cached one.
     */
    public void onVoice(View view) {
        removeDialog(1);
        showDialog(1);
    }

    /**
     * Builds the managed dialogs: 3 confirms exit, 4 offers to send the password by SMS, and 1
     * offers a voice call. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch (id) {
            case 3:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(AppImageManager.getInstance(this).getAppIcon())
                    .setMessage(R.string.exit_confirmation)
                    .setTitle(R.string.exit_title)
                    .setPositiveButton(R.string.yes_button, new SignupExitClickListener(this))
                    .setNegativeButton(R.string.no_button, null)
                    .create();
                return dialog;
            case 4:
                // The format arguments are the app name and then the number, matching this
                // string's placeholders. Case 1 passes them in the opposite order for its own
                // string.
                dialog = new AlertDialog.Builder(this)
                    .setIcon(AppImageManager.getInstance(this).getAppIcon())
                    .setTitle(R.string.continue_button)
                    .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), this.getString(R.string.app_name), pendingNumber))
                    .setPositiveButton(R.string.ok_button, new SmsRetryListener(this))
                    .setNegativeButton(R.string.cancel, new SmsDismissListener(this))
                    .create();
                return dialog;
            case 1:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(AppImageManager.getInstance(this).getAppIcon())
                    .setTitle(R.string.continue_button)
                    .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), pendingNumber, this.getString(R.string.app_name)))
                    .setPositiveButton(R.string.ok_button, new SmsVoiceCallListener(this))
                    .setNegativeButton(R.string.cancel, new NoOpClickListener(this))
                    .create();
                return dialog;
        }
        return null;
    }

    /**
     * Safe to call repeatedly. Setting the field to null marks that no progress dialog is showing.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Keeps at most one progress dialog on screen by dismissing the current one before it shows
     * the new, indeterminate one.
     */
    private void showProgress(String message) {
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(this, "", message, true);
        else {
            dismissProgress();
            progressDialog = ProgressDialog.show(this, "", message, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId())
            .getNumber(keyCode);
        // Back opens the exit confirmation dialog instead of closing the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(3);
        }
        return false;
    }

    /**
     * Asks the dialer service, over a local broadcast, to restart its SIP provider. It is called
     * once signup succeeds.
     */
    final synchronized void sendRestartSipIntent() {
        Intent intentSend = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentSend.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentSend);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled pick can deliver null data, which is ignored.
        if (data == null) return;
        if (data.hasExtra("Return Action")) {
            String returnAction = data.getStringExtra("Return Action");
            // A number picked from the contacts chooser becomes the pending number. No further
            // processing happens for that result.
            if (returnAction.equals("PickFromMultipleContactsForMultipleLineNumbers")) {
                pendingNumber = data.getStringExtra("NumberPicked");
                return;
            }
        }
        int countrySpinnerPos = CountryIndex.findIsoIndex(simCountryIso);
        Drawable flag = getResources()
            .getDrawable(CountryIndex.flagIds[countrySpinnerPos]);

        flag.setBounds(0, 0, 60, 40);
    }

    /**
     * Runs 15 seconds after the SMS is sent. It saves the number, replaces the progress message
     * and starts the 30-second signup retry countdown.
     */
    final class SendSignupRunnable implements Runnable {
        @Override
        public final void run() {
            Log.d("Signup", "Sending signup request to server.. with number: "
                + pendingNumber);

            // Non-digits are removed, so "+44 7700-900123" is stored as "447700900123".
            preferences.edit()
                .putString("username", pendingNumber.replaceAll("\\D", ""))
                .putString("phone", pendingNumber.replaceAll("\\D", ""))
                .commit();

            showProgress("Sending Signup request");
            // CountDownTimer.start returns the same timer, so the field ends up holding the
            // running instance.
            timer = new SignupRetryTimer(this, SignupActivityWithSMS.this).start();
        }
    }


    /**
     * Queued by the receiver when a PIN arrives. It switches the screen into PIN verification and
     * starts the 20-second poll.
     */
    final class ActivateRunnable implements Runnable {
        @Override
        public final void run() {
            // Set before the timer starts because every tick reads it to decide whether to keep
            // polling.
            activated = true;
            Log.d("Signup", "OnActivateRunnable");

            showProgress(getString(R.string.singup_in_progress));

            timer = new PinVerificationTimer(this, SignupActivityWithSMS.this).start();
            // Sends the first verification request right away instead of waiting for the first
            // tick.
            Intent intentSend = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intentSend.putExtra("requesttype", "pinverification");
            LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intentSend);
        }
    }
}
