/*
 * Background job that sends a sign-up request to the configured billing URL. onPreExecute shows a
 * please-wait dialog. doInBackground builds a GET URL from the mobile number, the request id and
 * the XOR-transformed uid, then reads the whole reply. Back on the main thread, onPostExecute
 * closes the dialog and parses the reply as JSON. If the status is "1", it hands the returned
 * password to the callback.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.mycard_21113.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignupTask extends AsyncTask {

    private String tag = "FirebaseTask";

    private String baseUrl = SIPProvider.getConfig().billingUrl.toString();
    private String signupPath = "/api/v2/signupWithFirebase.jsp?";

    private String uid, mobileNumber, requestId;
    private Activity activity;
    private ProgressDialog progressDialog;
    private SignupCallback callback;

    @Override
    protected final void onPostExecute(Object o) {
        // The body from fetchResponse is an empty string on any I/O failure. new JSONObject then
        // throws, and the catch only logs, so the callback is not called.
        String response = (String) o;
        super.onPostExecute(response);
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d(tag, "onPostExecute: status -> " + jsonObject.getString("status"));
            Log.d(tag, "onPostExecute: description -> " + jsonObject.getString("description"));

            // A missing status, description or password key throws JSONException into the same
            // catch, because getString does not return null.
            if (jsonObject.getString("status").equals("1")) {
                String password = jsonObject.getString("password");
                callback.onSignupResult(password, mobileNumber, uid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(tag, "onPostExecute: failed to parse");
        }
    }

    public SignupTask(SignupActivity signupActivity, String requestId, String number, String uid, Activity activity, SignupCallback callback) {
        this.requestId = requestId;
        // Every non-digit is stripped, e.g. "+1 (555) 010-2000" becomes "15550102000". This digit
        // string is both sent in the URL and used as the XOR key in buildUrl.
        this.mobileNumber = number.replaceAll("\\D", "");
        this.uid = uid;
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        this.callback = callback;
        this.progressDialog.setMessage(signupActivity.getString(R.string.please_wait));

    }
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private String buildUrl() {

        String uid = this.uid;
        String mobileNumber = this.mobileNumber;
        StringBuilder obfuscated = new StringBuilder();

        // XOR each uid character with the digits of the mobile number
        for (int i = 0; i < uid.length(); i++) {
            // Example: uid "ab" with number "12" gives 'a' 0x61 ^ '1' 0x31 = 0x50 'P' and 'b' 0x62
            // ^ '2' 0x32 = 0x50 'P'. The key repeats when uid is longer. An empty number makes i %
            // 0 throw ArithmeticException for any non-empty uid.
            obfuscated.append((char) (uid.charAt(i) ^ mobileNumber.charAt(i % mobileNumber.length())));
        }

        uid = obfuscated.toString();

        String finalUrl = "";
        try {
            // Only uid is URL-encoded, because XOR can produce control or non-ASCII characters;
            // mobileNumber is digits only.
            finalUrl = baseUrl + signupPath + "mobileNumber="+mobileNumber+"&requestID="+requestId+"&uid="+ URLEncoder.encode(uid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return finalUrl;
    }

    private String fetchResponse(String urlString) {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in;
        String response = "";
        // Any IOException, including an HTTP error status that makes getInputStream throw, is
        // printed and leaves the response as an empty string.
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
            response = readStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private String readStream(InputStream stream) {
        String result = "";
        StringWriter writer = null;
        char charBuffer[];
        InputStreamReader streamReader = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            }
            writer = new StringWriter();
            charBuffer = new char[8192];
            int size;
            while ((size = streamReader.read(charBuffer)) != -1) {
                writer.write(charBuffer, 0, size);
            }
            result = writer.toString();
        } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return result;
    }
    @Override
    protected final Object doInBackground(Object[] activities) {
        // The params array is ignored; all input comes from the constructor.
        String urlString = buildUrl();
        return fetchResponse(urlString);
    }
}
