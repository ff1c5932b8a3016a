package com.elvalio.itelmobiledialer.tls;

import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.MediaTest;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** Job 11: pseudo-TLS media through the switch's relay, rebuilt after a failed or ended read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.RecordingAudioTrack.class)
public class PseudoTLSSocketTest {
    @Rule
    public TestSwitch sip = new TestSwitch();
    private int sequence = 100;

    @After
    public void plainMedia() {
        SIPProvider.getConfig().useTLSforRTP = false;
    }

    private SIPProvider startMedia() throws Exception {
        SIPProvider.getConfig().useTLSforRTP = true;
        sip.startService();
        DialerService.sipProvider.startMedia();
        return DialerService.sipProvider;
    }

    /** Sends RTP through the relay, again as long as it is not played back, until it is. */
    private void playedThroughTheRelay(SIPProvider provider) throws Exception {
        final int first = sequence;
        waitFor(10000, () -> {
            if (MediaDataPlayer.lastPlayedSequence >= first) {
                return true;
            }
            byte[] rtp = new byte[22];
            rtp[0] = (byte) 0x80;
            rtp[3] = (byte) sequence++;
            try {
                provider.rtpTlsSocket.sendData(rtp, 0, rtp.length);
                Thread.sleep(200);
            } catch (Exception ignored) {
                // the socket is still being rebuilt
            }
            return false;
        });
    }

    @Test
    public void theHandshakeCompletesAndARecordComesBackWhole() throws Exception {
        PseudoTLSSocket socket = new PseudoTLSSocket();
        socket.connect(new InetSocketAddress("127.0.0.1", sip.server.relayPort()));
        byte[] sent = new byte[300];
        Arrays.fill(sent, (byte) 7);
        socket.sendData(sent, 0, sent.length);
        byte[] read = new byte[1600];
        assertEquals(300, socket.readData(read));
        assertArrayEquals(sent, Arrays.copyOf(read, 300));
        socket.close();
    }

    @Test
    public void mediaResumesOnANewSocketWhenTheRelayClosesTheConnection() throws Exception {
        SIPProvider provider = startMedia();
        PseudoTLSSocket old = provider.rtpTlsSocket;
        sip.server.dropRelayConnections();
        waitFor(10000, () -> provider.rtpTlsSocket != old);
        playedThroughTheRelay(provider);
    }

    @Test
    public void aReadThatTimesOutDoesNotRebuild() throws Exception {
        SIPProvider provider = startMedia();
        PseudoTLSSocket socket = provider.rtpTlsSocket;
        Thread.sleep(6000);
        assertSame(socket, provider.rtpTlsSocket);
        playedThroughTheRelay(provider);
    }
}
