package com.elvalio.itelmobiledialer.service.fcm;

import static com.elvalio.itelmobiledialer.TestSwitch.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvalio.itelmobiledialer.data.MessageStore;
import com.elvalio.itelmobiledialer.data.PushMessage;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Push messages are stored, shown and notified. */
@RunWith(RobolectricTestRunner.class)
public class ReveFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The store is the app's single one; earlier tests' messages stay in it. */
    private final int storedBefore = MessageStore.getInstance(app).getMessages().size();

    /** Delivers a message as the host does: the service started with the data as extras. */
    private static void deliver(String... data) {
        // The service dispatches on this action, so delivery takes the push-message path and not
        // the new-token one used further down.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        // The data alternates key and value, so an odd count makes data[i + 1] throw on the last
        // key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(ReveFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aMessageIsStoredShownAndNotifiedWithItsOwnLink() {
        deliver("title", "Offer", "body", "Half price", "link", "http://example.org/a");
        deliver("title", "News", "body", "Read this", "link", "http://example.org/b");

        List<PushMessage> stored = MessageStore.getInstance(app).getMessages();
        // Each delivery adds exactly one message, counted on top of whatever earlier tests left in
        // the shared store.
        assertEquals(storedBefore + 2, stored.size());
        // The newest message comes first, and a message with a link is stored with type 1.
        assertEquals(1, stored.get(0).type);

        // The dialog checked is the second delivery's, "News", not the first one's.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("News", dialog.getStringExtra("KEY_DIALOG_TITLE"));
        assertEquals("Read this", dialog.getStringExtra("KEY_DIALOG_MESSAGE"));
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Read this", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click is handled through the main looper; without idling, no activity has been
        // started yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button opens the shown message's own link.
        assertEquals(Uri.parse("http://example.org/b"), shadowOf(dialogActivity).getNextStartedActivity().getData());

        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        // The notification goes to the "default" channel, and the next line requires that channel
        // to exist.
        assertEquals("default", posted.get(0).getChannelId());
        assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("default") != null);
        Intent list = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), list.getComponent().getClassName());
        NotificationActivity messages = Robolectric.buildActivity(NotificationActivity.class, list).setup().get();
        // The list opened from a notification shows every stored message, including those from
        // earlier tests.
        assertEquals(storedBefore + 2, messages.getListAdapter().getCount());
        // Each notification's action opens its own message's link, not the link of the message
        // delivered last.
        assertEquals(Uri.parse("http://example.org/a"), shadowOf(posted.get(0).actions[0].actionIntent).getSavedIntent().getData());
        assertEquals(Uri.parse("http://example.org/b"), shadowOf(posted.get(1).actions[0].actionIntent).getSavedIntent().getData());
    }

    @Test
    public void aMessageWithoutALinkHasNoOpenAndTypeZero() {
        deliver("title", "Hello", "body", "No link here");
        assertEquals(0, MessageStore.getInstance(app).getMessages().get(0).type);
        // With no link, no action is added, so actions stays null rather than empty.
        assertNull(notifications().get(0).actions);
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(android.view.View.GONE,
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void aMessageWithNoDataDoesNothing() {
        // With no data extras at all, nothing is stored, posted or started.
        deliver();
        assertEquals(storedBefore, MessageStore.getInstance(app).getMessages().size());
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewTokenIsSavedAndAMissingOneLeavesIt() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1");
        Robolectric.buildService(ReveFirebaseMessagingService.class, token).create().startCommand(0, 1);
        assertEquals("t1", preferences().getString("gcm_registration_id", ""));
        // With no "token" extra, the saved id is kept as it was; start id 2 marks the second
        // start.
        Robolectric.buildService(ReveFirebaseMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN"))
                .create().startCommand(0, 2);
        assertEquals("t1", preferences().getString("gcm_registration_id", ""));
    }
}
