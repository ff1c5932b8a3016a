/*
 * Turns each Firebase data message that has at least one key into three results: a PushMessage
 * saved through MessageStore, a DialogActivity started in a new task with the title, body and
 * optional link, and a system notification on the "default" channel. Keys that are absent leave
 * empty strings. A non-empty link also adds an "open" action that views that URI. One catch covers
 * the whole path, so a failure partway through skips the later steps but keeps what came before.
 * onNewToken saves a changed token in the "MobileDialer" preferences under "gcm_registration_id".
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.data.MessageStore;
import com.elvalio.itelmobiledialer.data.PushMessage;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.IdGenerator;
import com.elvalio.mobiledialer.mycard_21113.R;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {

    long lastReceivedTime = 0;
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String notificationTitle = "";
            String notificationBody = "";
            String notificationLink = "";
            // Messages with an empty data map are ignored. Nothing is stored, shown or posted for
            // them.
            if (remoteMessage.getData().size() > 0) {

                // Each key is read only when it is present. A missing "link" keeps the empty
                // default, which the TextUtils checks below treat as having no link.
                if(remoteMessage.getData().containsKey("link")){
                    notificationLink = remoteMessage.getData().get("link");
                }

                if(remoteMessage.getData().containsKey("title")) {
                    notificationTitle = remoteMessage.getData().get("title");
                }
                if(remoteMessage.getData().containsKey("body")) {
                    notificationBody = remoteMessage.getData().get("body");
                }

                Log.i("FCM_PUSH", "From: " + remoteMessage.getFrom() + " message: "
                        + notificationBody + " title: " + notificationTitle + " link: " + notificationLink);

                Log.i("FCM_PUSH", "Going to create message entry!!");
                PushMessage msg = new PushMessage();
                msg.message = notificationBody;
                msg.title = notificationTitle;
                msg.receivedDate = System.currentTimeMillis();
                // New entries start with seenStatus 0 and a wall-clock receive time in
                // milliseconds.
                msg.seenStatus = 0;
                // A message with a link is stored as type 1, one without as type 0.
                if (!TextUtils.isEmpty(notificationLink)) {
                    msg.type = 1;
                } else {
                    msg.type = 0;

                }

                // The message is stored before any UI work, so it is kept even if starting the
                // dialog or posting the notification throws.
                MessageStore.getInstance(this).addMessage(msg);

                Log.i("FCM_PUSH", "message entry created");
                Log.i("FCM_PUSH", "Going to create alert dialog");
                Intent intent = new Intent(this, DialogActivity.class);
                // A service context can start an activity only with NEW_TASK. REORDER_TO_FRONT
                // brings an existing DialogActivity in the task forward instead of stacking a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
                intent.putExtra("KEY_DIALOG_MESSAGE", notificationBody);

                intent.putExtra("KEY_DIALOG_TITLE", notificationTitle);
                // The link extra is added only when it is non-empty, so the dialog can tell
                // whether there is a link by whether the key exists.
                if (!TextUtils.isEmpty(notificationLink)) {
                    intent.putExtra("KEY_DIALOG_LINK", notificationLink);
                }
                this.startActivity(intent);
                Log.i("FCM_PUSH", "alert dialog created");


                Log.i("FCM_PUSH", "Going to create notification");
                NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android 8 a notification shows only on a channel that exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This runs for every message. Creating a channel whose id already exists does
                    // not add a second channel.
                    manager.createNotificationChannel(new NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
                }
                // The id is used both for notify and as the "open" action's request code. A
                // notification whose id has not been seen before is posted separately rather than
                // replacing an earlier one.
                int notify_id = IdGenerator.nextId();

                // The request code is fixed at 1202 and the intent carries no extras, so every
                // notification's tap opens the same NotificationActivity intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 1202, new Intent(this, NotificationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this, "default")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationBody)
                        .setLights(Color.RED, 500, 500);

                if (!TextUtils.isEmpty(notificationLink)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(notificationLink));
                    // The notification's own id is the request code, so each "open" action keeps
                    // its own link.
                    nbuilder.addAction(R.drawable.ic_action_open, "open", PendingIntent.getActivity(this, notify_id, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

                bigStyle.setBigContentTitle(notificationTitle);
                // The expanded view always shows the fixed summary "Update" under the full body
                // text.
                bigStyle.setSummaryText("Update");
                bigStyle.bigText(notificationBody);

                nbuilder.setStyle(bigStyle);

                // Tapping the notification does not dismiss it.
                nbuilder.setAutoCancel(false);
                // PRIORITY_MAX applies below Android 8. From Android 8 the channel's
                // IMPORTANCE_HIGH decides instead.
                nbuilder.setPriority(Notification.PRIORITY_MAX);

                Notification notification = nbuilder.build();
                // Sound, vibration and the light flag are ORed onto the built notification, so the
                // values the builder set stay in place.
                notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
                manager.notify(notify_id, notification);
                Log.i("FCM_PUSH", "notification created");
            }
        } catch(Exception e) {
            // Any exception, whether from parsing, storage, the activity start or notify, ends up
            // here. The message is not retried.
            Log.e("FCM_PUSH", "Exception parsing notification", e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("FCM_PUSH", "New Token: " + token);
        SharedPreferences globalPreferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String fcm_token = globalPreferences.getString("gcm_registration_id", "");
        // The preference is written only when the token is non-null and differs from the stored
        // one. apply() saves it asynchronously.
        if (token != null && !fcm_token.equals(token)) {
            globalPreferences.edit().putString("gcm_registration_id", token).apply();
        }
        // The token is passed on even when it is unchanged. sendRegistrationToServer only logs it.
        sendRegistrationToServer(token);
    }
    private void sendRegistrationToServer(String token) {
        Log.e("FCM_PUSH", "sendRegistrationToServer: " + token);
    }
}
