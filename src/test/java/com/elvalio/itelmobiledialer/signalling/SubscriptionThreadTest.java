package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestSwitch.preferences;
import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/** The phone's contacts subscribed in batches, the differences later, and NOTIFYs kept. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionThreadTest {
    @Rule
    public TestSwitch sip = new TestSwitch("alice:secret");

    /** The phone's contacts, as the host's contacts provider gives them: number and name. */
    public static class Contacts extends ContentProvider {
        /**
         * This list is static because Robolectric makes its own provider instance; it is cleared
         * before each test.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The rows ignore the projection, so queries must ask for exactly two columns: number,
            // then name.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void contacts() {
        Contacts.rows.clear();
        // Registered under the contacts authority, so the dialer's ContactsContract queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Presence subscriptions are sent only with IM on.
        SIPProvider.getConfig().IM = true;
        preferences().edit().putString("username", "alice").putString("password", "secret").commit();
    }

    private SIPProvider logIn() {
        sip.startService();
        DialerService.sipProvider.startRegistration();
        return DialerService.sipProvider;
    }

    private List<String> subscribes() {
        return sip.server.received.stream().filter(m -> m.startsWith("SUBSCRIBE")).collect(Collectors.toList());
    }

    private static String body(String message) {
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    @Test(timeout = 60000)
    public void theContactsGoInBatchesUntilAnsweredAndRegisteredOnesAreNotified() throws Exception {
        // Thirty contacts with long names are too many for one SUBSCRIBE body, so more than one
        // batch goes out.
        for (int i = 0; i < 30; i++) {
            Contacts.rows.add(new String[]{"+1650555" + (1000 + i), "Contact with a rather long name " + i});
        }
        // The account's own number; the switch registers it, so a NOTIFY for it reaches the
        // presence store.
        Contacts.rows.add(new String[]{"alice", "Alice"});
        SIPProvider provider = logIn();
        // All 31 numbers are recorded as subscribed only after the switch has answered every
        // batch.
        waitFor(20000, () -> preferences().getStringSet("subscribed_contacts", new HashSet<>()).size() == 31);
        long sent = subscribes().size();
        // For 3.5 s no further SUBSCRIBE goes out, so answered batches are not resent.
        Thread.sleep(3500);
        assertEquals(sent, subscribes().size());

        assertTrue(sent > 1);
        for (String message : subscribes()) {
            assertTrue(body(message).length() < 375);
        }
        // The body format is "name"<number>; for each contact.
        assertTrue(subscribes().stream().anyMatch(m -> body(m).contains("\"Contact with a rather long name 7\"<+16505551007>;")));
        assertTrue(provider.presenceStore.contains("alice"));
        provider.stop();
    }

    @Test(timeout = 30000)
    public void withNoContactsASingleStarGoes() throws Exception {
        logIn();
        waitFor(20000, () -> !subscribes().isEmpty());
        // With no contacts, the body is a single "*".
        assertEquals("*", body(subscribes().get(0)));
    }

    @Test(timeout = 30000)
    public void aLaterRunSendsOnlyTheDifferences() throws Exception {
        // Numbers subscribed on an earlier run.
        preferences().edit().putStringSet("subscribed_contacts", new HashSet<>(Arrays.asList("111", "222"))).commit();
        Contacts.rows.add(new String[]{"222", "Bea"});
        Contacts.rows.add(new String[]{"333", "Cid"});
        sip.startService();
        DialerService.sipProvider.presenceStore.add("111");
        DialerService.sipProvider.startRegistration();
        waitFor(20000, () -> subscribes().size() >= 3);
        List<String> sent = subscribes();
        // The "*" goes first, then the contact added since (333) as type 0, then the one removed
        // (111) as type 1. 222 is in both lists and is not sent.
        assertEquals("*", body(sent.get(0)));
        assertEquals("\"Cid\"<333>;", body(sent.get(1)));
        assertTrue(sent.get(1).contains("Subscription-Type: 0"));
        assertEquals("111", body(sent.get(2)));
        assertTrue(sent.get(2).contains("Subscription-Type: 1"));
        // A removed number's presence is dropped.
        assertFalse(DialerService.sipProvider.presenceStore.contains("111"));
    }

    @Test(timeout = 30000)
    public void aSubscriptionAddedLaterLeavesThePendingOnesInPlace() throws Exception {
        sip.startService();
        // not the provider's own thread, so the switch's answers remove nothing and all stay pending
        SubscriptionThread thread = new SubscriptionThread(DialerService.sipProvider);
        thread.start();
        waitFor(10000, () -> !subscribes().isEmpty());
        // This is added while the "*" is still unanswered; the "*" being sent again afterwards
        // shows it stayed queued.
        thread.addSubscription(0, "<999>");
        waitFor(10000, () -> subscribes().stream().anyMatch(m -> body(m).equals("<999>")));
        int seen = subscribes().size();
        waitFor(10000, () -> subscribes().stream().skip(seen).anyMatch(m -> body(m).equals("*")));
        thread.stopThread();
    }
}
