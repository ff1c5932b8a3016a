package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread.State;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.Socket;

/** In-call messages resent until the switch acknowledges them, BYE at the limit, TCP signalling. */
@RunWith(RobolectricTestRunner.class)
public class InCallRetransmissionThreadTest {
    /**
     * The INVITE and the BYE share Call-ID call-1, while the accept belongs to call-2, so a BYE's
     * Call-ID shows which call it ends.
     */
    private static final String INVITE = "INVITE sip:bob@switch SIP/2.0\r\nCall-ID: call-1\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";
    private static final String ACCEPT = "SIP/2.0 200 OK\r\nCall-ID: call-2\r\nCSeq: 1 INVITE\r\nContent-Length: 0\r\n\r\n";
    private static final String DISCONNECT = "BYE sip:bob@switch SIP/2.0\r\nCall-ID: call-1\r\nCSeq: 2 BYE\r\nContent-Length: 0\r\n\r\n";

    @Rule
    public TestSwitch sip = new TestSwitch();

    private InCallRetransmissionThread push(String message, State state) {
        // The service starts only once per test; later pushes reuse its provider and thread.
        if (DialerService.sipProvider == null) {
            sip.startService();
        }
        InCallRetransmissionThread thread = DialerService.sipProvider.inCallRetransmissionThread;
        thread.pushMessage(new ByteArray(message), state);
        return thread;
    }

    /** Waits until the switch has had the message sent times and the thread has nothing left to resend. */
    private void waitUntilIdle(InCallRetransmissionThread thread, String start, int sent) throws InterruptedException {
        // WAITING, not TIMED_WAITING, means nothing is left to resend; the assert then catches any
        // send beyond the expected count.
        waitFor(15000, () -> sip.count(start) >= sent && thread.getState() == Thread.State.WAITING);
        assertEquals(sent, sip.count(start));
    }

    /** Waits for the BYE that gives up on a message sent six times unanswered, and checks the call it ends. */
    private void sentSixTimesThenBye(String start, String callId) throws InterruptedException {
        waitFor(15000, () -> sip.count("BYE ") == 1);
        assertEquals(6, sip.count(start));
        assertTrue(sip.server.received.stream().anyMatch(m -> m.startsWith("BYE ") && m.contains("Call-ID: " + callId)));
    }

    @Test
    public void anAcknowledgedInviteAndAcceptAreSentNoMore() throws Exception {
        InCallRetransmissionThread thread = push(INVITE, State.INVITE);
        waitUntilIdle(thread, "INVITE ", 1);
        push(ACCEPT, State.ACCEPT);
        waitUntilIdle(thread, "SIP/2.0 200", 1);
    }

    @Test
    public void unansweredInviteIsSentSixTimesThenBye() throws Exception {
        // A silent switch acknowledges nothing, so every message runs to its resend limit.
        sip.server.silent = true;
        InCallRetransmissionThread thread = push(INVITE, State.INVITE);
        sentSixTimesThenBye("INVITE ", "call-1");

        push(DISCONNECT, State.DISCONNECT);
        // The pushed BYE also goes unanswered six times, on top of the earlier one: 1 + 6 = 7.
        // Giving up on a BYE sends no further BYE.
        waitUntilIdle(thread, "BYE ", 7);
    }

    @Test
    public void aLateAcknowledgementDoesNotClearANewerMessageAndTheByeEndsTheAcceptedCall() throws Exception {
        sip.server.silent = true;
        InCallRetransmissionThread thread = push(ACCEPT, State.ACCEPT);
        // An acknowledgement for INVITE while an ACCEPT is pending leaves the ACCEPT pending.
        thread.onMessageAcknowledged(State.INVITE);
        sentSixTimesThenBye("SIP/2.0 200", "call-2");
    }

    @Test
    public void overTcpAClosedConnectionIsReopened() throws Exception {
        SIPProvider.getConfig().useTCPforSignaling = true;
        InCallRetransmissionThread thread = push(INVITE, State.INVITE);
        waitUntilIdle(thread, "INVITE ", 1);
        // This is the provider's private socket, closed underneath it.
        Field connection = SIPProvider.class.getDeclaredField("tcpSocket");
        connection.setAccessible(true);
        ((Socket) connection.get(DialerService.sipProvider)).close();

        // The new Call-ID makes this a new message; a second INVITE reaching the switch shows the
        // connection was opened again.
        push(INVITE.replace("call-1", "call-3"), State.INVITE);
        waitUntilIdle(thread, "INVITE ", 2);
    }
}
