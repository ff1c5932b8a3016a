/*
 * Runs phone-number sign-up. The user picks a country, enters a number and confirms an SMS or
 * voice dialog. sendSignupSms texts a configured signup number and, if sending succeeds, starts
 * Firebase phone verification for the digits of the entered number. The code the user enters is
 * saved as TEMP_PIN and turned into a Firebase credential. Sign-in, token refresh and verification
 * events arrive through listener classes that call back into the static helpers here.
 * onSignupResult stores the decoded password and asks the dialer to restart its SIP provider.
 * resetLayout and showVerificationLayout switch between the number-entry view and the code-entry
 * view.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryIndex;
import com.elvalio.itelmobiledialer.util.CountryMap;
import com.elvalio.itelmobiledialer.util.SmsContent;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.mycard_21113.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The static helpers take the activity as an argument so that listener classes can drive its
 * dialogs, layout and Firebase calls. Helpers that touch views have to run on the main thread.
 */
public class SignupActivity extends Activity implements SignupCallback {
    /**
     * Set to true only by ActivateRunnable, once a code has been submitted.
     */
    boolean activated;
    Button signUpButton,  activateButton, resendButton;
    private Button noSmsButton;
    EditText numberField;
    private EditText usernameField;
    private EditText passwordField;
    ArrayList<String> phoneNumbers;
    PhoneAuthProvider.ForceResendingToken forceResendingToken;
    ProgressDialog progressDialog;
    /**
     * Read by ActivateRunnable when it builds the credential, so it must hold a value before the
     * user presses activate. Nothing in this class assigns it.
     */
    String verificationId;
    ProgressDialog verifyProgressDialog;
    SharedPreferences preferences;
    /**
     * The full number as typed, country code included: "+44" plus "1234" gives "+441234".
     * resetLayout clears it to an empty string.
     */
    private String phoneNumber;
    TextView  titleText, subtitleText;
    private String countryIso;
    boolean isVerifying = false;
    private String simCountry =null;
    /**
     * Cleared by resetSending. Nothing in this class sets it to true.
     */
    boolean sending = false;
    private Drawable arrowDrawable;
    TextView countryCodeText;
    private CountryCodePicker countryCodePicker;
    LinearLayout ccpLayout;
    private Button countrySelectButton;
    private Country country;
    /**
     * The same receiver instance is registered twice in onCreate: once for local signup broadcasts
     * and once for incoming SMS.
     */
    private BroadcastReceiver receiver = new SmsReceiver(this);
    private FirebaseAuth firebaseAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    /**
     * Clears the sending flag and always returns false.
     */
    static boolean resetSending(SignupActivity activity) {
        activity.sending = false;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        this.signUpButton = (Button) findViewById(R.id.signup);
        this.activateButton = (Button) findViewById(R.id.signup2);
        this.resendButton = (Button) findViewById(R.id.resend);
        this.noSmsButton = (Button) findViewById(R.id.nosms);
        this.titleText = (TextView) findViewById(R.id.text1);
        this.subtitleText = (TextView) findViewById(R.id.text2);
        this.numberField = (EditText) findViewById(R.id.numberfield);
        this.usernameField  = (EditText) findViewById(R.id.username);
        this.passwordField  = (EditText) findViewById(R.id.password_field);

        this.preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        this.ccpLayout = (LinearLayout) findViewById(R.id.ccp_layout);
        this.countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        this.countrySelectButton = (Button) findViewById(R.id.button_select_country);
        this.countryCodeText = (TextView) findViewById(R.id.text_country_code);
        this.arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        this.arrowDrawable.setBounds(0, 0, 45, 26);
        this.countrySelectButton.setOnClickListener(new CountrySelectClickListener(this));
        this.phoneNumbers = new ArrayList<>();
        // This call may replace phoneNumbers with the SIM's list or with null, and the checks
        // below handle both cases.
        loadSimPhoneNumbers();
        // A single SIM number is filled in directly. With several, ConfirmDialogue opens so the
        // user can pick one, and the answer comes back through onActivityResult under request code
        // 0.
        if (this.phoneNumbers != null && this.phoneNumbers.size() == 1) {
            this.numberField.setText(this.phoneNumbers.get(0));
        } else if (this.phoneNumbers != null && this.phoneNumbers.size() > 1) {
            Bundle bundle = new Bundle();
            // An empty entry is placed at the head of the list handed to the picker.
            this.phoneNumbers.add(0, "");
            bundle.putSerializable("PhoneList", this.phoneNumbers);
            Intent intent = new Intent(this, ConfirmDialogue.class);
            intent.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
            intent.putExtra("ListOfNumbers", bundle);
            startActivityForResult(intent, 0);
        }
        Display display = getWindowManager().getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            height = point.y;
        } else {
            height = display.getHeight();
        }
        // On screens shorter than 480 pixels the info bar is hidden.
        if (height < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
        resetLayout();
        this.countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        this.countryCodePicker.showFlag(SignupFlags.isEnabled());
        this.countryCodePicker.showNameCode(SignupFlags.isEnabled());
        this.countryCodePicker.resetToDefaultCountry();
        this.countryCodePicker.deregisterCarrierNumberEditText();
        Typeface typeface = ResourcesCompat.getFont(this, R.font.harmonia);
        this.countryCodePicker.getTextView_selectedCountry().setTypeface(typeface);
        // The country is chosen in this order: the default country if none is set yet, then the
        // SIM's country, then the default again if the SIM's ISO code has no CountryMap entry.
        if (this.country == null) {
            this.countryCodePicker.setCountryForNameCode(SignupDefaults.getDefaultCountry());
            this.country = CountryMap.countries.get(SignupDefaults.getDefaultCountry());
        }
        this.countryCodePicker.setCountryForNameCode(this.country.isoCode);
        // Keeps the code label in step with whatever country the picker now shows.
        this.countryCodePicker.setOnCountryChangeListener(() -> SignupActivity.this.updateCountryCodeText());
        this.simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        // This overwrites any country chosen above. A SIM ISO code missing from CountryMap yields
        // null here, which triggers the fallback below.
        this.country = CountryMap.countries.get(this.simCountry);
        this.countryCodePicker.setCountryForNameCode(this.simCountry);
        Log.i("Check", this.countryCodePicker.getSelectedCountryCode());
        if (this.country == null) {
            this.country = CountryMap.countries.get(SignupDefaults.getDefaultCountry());
            this.countryCodePicker.setCountryForNameCode(this.country.isoCode);
        }
        // Shown as "+" followed by the picker's code, for example "+44". onSignUp puts this text
        // in front of the typed number.
        this.countryCodeText.setText("+" + this.countryCodePicker.getSelectedCountryCode());
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.callbacks = new PhoneVerificationCallbacks(this);
        // The receiver registered here and the one on the next line are both unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(this.receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /**
     * Shows the wait dialog before signing in. Passing this activity ties SignInCompleteListener
     * to the activity's lifecycle.
     */
    final void signInWithCredential(PhoneAuthCredential phoneAuthCredential) {
        showProgressDialog();
        FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential).addOnCompleteListener(this, new SignInCompleteListener(this));
    }

    private void updateCountryCodeText() {
        this.countryCodeText.setText(this.countryCodePicker.getSelectedCountryCodeWithPlus());
    }

    // reads the SIM line numbers and strips the country's dialing code from them
    private void loadSimPhoneNumbers() {
        this.countryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        int index = CountryIndex.findIsoIndex(this.countryIso);
        // If the SIM's ISO code is unknown, nothing is read and phoneNumbers keeps its current
        // value.
        if (index != -1) {
            String str = CountryIndex.dialingCodes[index];
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
            this.phoneNumbers = telephonyInfo.getLineNumbers();
            if (this.phoneNumbers != null) {
                for (int i = 0; i < this.phoneNumbers.size(); i++) {
                    String str2 = this.phoneNumbers.get(i);
                    // A leading plus is dropped before matching. With dialing code "44", the entry
                    // "+441234" becomes "441234" and then "1234". Entries that don't start with
                    // the code are left unchanged, plus sign included.
                    if (str2.startsWith("+")) {
                        str2 = str2.substring(1);
                    }
                    if (str2.startsWith(str)) {
                        this.phoneNumbers.set(i, str2.substring(str.length()));
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    /**
     * Returns to the number-entry view and hides the code-entry parts. showVerificationLayout does
     * the reverse.
     */
    private void resetLayout() {
        this.phoneNumber = "";
        findViewById(R.id.editbar).setVisibility(View.VISIBLE);
        findViewById(R.id.passwordbar).setVisibility(View.GONE);
        findViewById(R.id.verification_layout).setVisibility(View.GONE);
        this.subtitleText.setVisibility(View.GONE);
        this.ccpLayout.setVisibility(View.VISIBLE);
        this.signUpButton.setVisibility(View.VISIBLE);
        this.countryCodeText.setVisibility(View.VISIBLE);
        this.activateButton.setVisibility(View.INVISIBLE);
        this.resendButton.setVisibility(View.INVISIBLE);
        this.noSmsButton.setVisibility(View.INVISIBLE);
    }

    public void onSignUp(View view) {
        resetLayout();
        // Built before the empty check. The dialog messages use this number, so removeDialog below
        // forces a rebuild with the current value instead of showing a cached dialog.
        this.phoneNumber = this.countryCodeText.getText().toString() + this.numberField.getText().toString();
        if (this.numberField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
        } else if (SIPProvider.smsSignupEnabled) {
            removeDialog(5);
            showDialog(5);
        } else {
            removeDialog(4);
            showDialog(4);
        }
    }

    /**
     * Clears the number and returns to the entry view so a new number can be entered.
     */
    public void onResend(View view) {
        this.numberField.setText("");
        resetLayout();
    }

    /**
     * Removing dialog 1 first makes its message rebuild with the current phoneNumber.
     */
    public void onVoice(View view) {
        removeDialog(1);
        showDialog(1);
    }

    public void onActivate(View view) {
        if (this.passwordField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
            return;
        }
        System.out.println("Pin entered");
        // commit writes synchronously, so ActivateRunnable reads the new pin back from
        // preferences.
        this.preferences.edit().putString("TEMP_PIN", this.passwordField.getText().toString()).commit();
        // Posting defers verification to a later pass of the main loop, after this click handler
        // has returned.
        new Handler().post(new ActivateRunnable());
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog ids: 1 is the voice-call offer, 3 the exit confirmation, and 4 and 5 the SMS
        // confirmations. Any other id gives null.
        switch (i) {
            case 1:
                return new AlertDialog.Builder(this).setIcon(R.drawable.logo).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), this.phoneNumber, getString(R.string.app_name))).setPositiveButton(R.string.ok_button, new VoiceCallListener(this)).setNegativeButton(R.string.cancel, new ClearTextListener(this)).create();
            case 3:
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new CancelClickListener(this)).setNegativeButton(R.string.no_button, null).create();
            case 4:
                return new AlertDialog.Builder(this).setIcon(R.drawable.logo).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), this.phoneNumber)).setPositiveButton(R.string.ok_button, new RetryListener(this)).setNegativeButton(R.string.cancel, new ClearAndDismissListener(this)).create();
            case 5:
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(R.string.signup_message_want_to_send_sms).setPositiveButton(R.string.ok_button, new ResendClickListener(this)).setNegativeButton(R.string.cancel, new ClearAndDismissFiveListener(this)).create();
            default:
                return null;
        }
    }

    @Override
    public final void onSignupResult(String password, String mobileNumber, String uid) {
        Log.d("FirebaseTask", "onVerifySuccess: password received");
        // decode the password by XOR with both keys in turn
        String decoded = xorText(xorText(password, mobileNumber), uid);
        Log.d("FirebaseTask", "onVerifySuccess: password decoded");
        Log.d("FirebaseTask", "onVerifySuccess: number->" + this.preferences.getString("username", ""));
        // The decoded password is stored before the SIP provider restart is requested and this
        // screen closes.
        this.preferences.edit().putString("password", decoded).commit();
        Toast.makeText(this, "Sign Up Successful", Toast.LENGTH_SHORT).show();
        restartSipProvider();
        finish();
    }

    /**
     * XORs each character of text with the key character at i modulo the key length. With a
     * three-character key, the fifth character (i = 4) uses key character 1. The result is as long
     * as text, and XOR with the same key again restores the input. An empty key makes the modulo
     * throw ArithmeticException.
     */
    private static String xorText(String text, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return sb.toString();
    }

    final void showProgressDialog() {
        // An indeterminate wait dialog. The reference is kept so that dismissProgressDialog can
        // close it.
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // Back goes to SignUpMainActivity rather than only closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, SignUpMainActivity.class));
            finish();
        }
        return false;
    }

    /**
     * Sends the same broadcast as sendDialerBroadcast with key restart_sip_provider and an empty
     * value.
     */
    final synchronized void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result with no data is ignored.
        if (intent == null) {
            return;
        }
        // A result from the line-number picker fills the number field. Every other result is
        // treated as a country pick that carries KEY_COUNTRY.
        if (intent.hasExtra("Return Action")
                && intent.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            String picked = this.phoneNumber = intent.getStringExtra("NumberPicked");
            this.numberField.setText(picked);
            return;
        }
        this.countryIso = intent.getStringExtra("KEY_COUNTRY");
        int index = CountryIndex.findIndex(this.countryIso);
        // The flag and arrow are set for any country result, but the name and code text change
        // only for request 100 with RESULT_OK.
        Drawable drawable = getResources().getDrawable(CountryIndex.flagIds[index]);
        drawable.setBounds(0, 0, 60, 40);
        this.countrySelectButton.setCompoundDrawables(drawable, null, this.arrowDrawable, null);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            this.countrySelectButton.setText("  " + CountryIndex.names[index] + "  ");
            this.countryCodeText.setText(intent.getStringExtra("KEY_COUNTRY"));
        }
    }

    /**
     * Nulls the field after dismissing, so later calls do nothing.
     */
    static void dismissProgressDialog(SignupActivity activity) {
        ProgressDialog dialog = activity.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * The code-entry counterpart of resetLayout: it also clears the number field and changes the
     * title.
     */
    static void showVerificationLayout(SignupActivity activity) {
        activity.findViewById(R.id.editbar).setVisibility(View.GONE);
        activity.findViewById(R.id.passwordbar).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.verification_layout).setVisibility(View.VISIBLE);
        activity.subtitleText.setVisibility(View.VISIBLE);
        activity.ccpLayout.setVisibility(View.GONE);
        activity.signUpButton.setVisibility(View.INVISIBLE);
        activity.countryCodeText.setVisibility(View.INVISIBLE);
        activity.activateButton.setVisibility(View.VISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
        activity.numberField.setText("");
        activity.titleText.setText(R.string.signup_text_2);
    }

    /**
     * getIdToken(true) asks Firebase for a fresh token rather than a cached one, and
     * TokenCompleteListener receives the outcome. Nothing happens if no user is signed in.
     */
    static void refreshCurrentUser(SignupActivity activity) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        System.out.println("mUser " + user);
        if (user != null) {
            user.getIdToken(true).addOnCompleteListener(new TokenCompleteListener(activity, user));
        }
    }

    static void sendDialerBroadcast(Context activity, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Texts the first configured signup number, and posts SendPhoneRunnable only if sending raises
     * no exception. Any exception, including one from an empty signupNumbers list, shows the retry
     * toast instead.
     */
    static void sendSignupSms(SignupActivity activity) {
        String message = SmsContent.build(activity);
        try {
            SmsManager.getDefault().sendTextMessage(SIPProvider.getConfig().signupNumbers.get(0), null, message, null, null);
            Toast.makeText(activity.getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
            new Handler().post(activity.new SendPhoneRunnable());
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    // tells the splash screen to exit, then closes this screen
    static void exitApplication(SignupActivity activity) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    static void dismissVerifyProgressDialog(SignupActivity activity) {
        ProgressDialog dialog = activity.verifyProgressDialog;
        if (dialog != null) {
            dialog.dismiss();
            activity.verifyProgressDialog = null;
        }
    }

    /**
     * Adds "+" in front of the stored digits, so "441234" becomes "+441234". Verification events
     * go to the callbacks built in onCreate.
     */
    static void sendPhoneToFirebase(SignupActivity activity, String phone) {
        String number = "+" + phone;
        System.out.println("Phone " + number);
        PhoneAuthProvider.getInstance(activity.firebaseAuth).verifyPhoneNumber(number, TimeUnit.SECONDS, activity, activity.callbacks);
    }

    /**
     * Combines the id from the verification step with the user's code. signInWithCredential then
     * shows the wait dialog and signs in.
     */
    static void verifyPhoneNumberWithCode(SignupActivity activity, String verificationId, String code) {
        Log.d("SignupActivity", "verifyPhoneNumberWithCode: vid " + verificationId);
        Log.d("SignupActivity", "verifyPhoneNumberWithCode: code received");
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        System.out.println("credential " + credential.toString());
        activity.signInWithCredential(credential);
    }

    /**
     * Keeps only the digits, so "+44 1234" becomes "441234". It saves that value as both username
     * and phone, then starts Firebase verification with the stored phone value.
     */
    final class SendPhoneRunnable implements Runnable {
        @Override
        public final void run() {
            SignupActivity.this.preferences.edit().putString("username", SignupActivity.this.phoneNumber.replaceAll("\\D", "")).putString("phone", SignupActivity.this.phoneNumber.replaceAll("\\D", "")).commit();
            SignupActivity.sendPhoneToFirebase(SignupActivity.this, SignupActivity.this.preferences.getString("phone", ""));
        }
    }

    /**
     * Marks the screen as activated, then verifies the pin saved by onActivate against
     * verificationId.
     */
    final class ActivateRunnable implements Runnable {
        @Override
        public final void run() {
            SignupActivity.this.activated = true;
            Log.d("Signup", "OnActivateRunnable");
            SignupActivity.verifyPhoneNumberWithCode(SignupActivity.this, SignupActivity.this.verificationId, SignupActivity.this.preferences.getString("TEMP_PIN", ""));
        }
    }
}
