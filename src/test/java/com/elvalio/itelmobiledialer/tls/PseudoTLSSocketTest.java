package com.elvalio.itelmobiledialer.tls;

import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static stub.Switch.record;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/** Pseudo-TLS media through the switch's relay, rebuilt after a failed or ended read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.RecordingAudioTrack.class)
public class PseudoTLSSocketTest {
    @Rule
    public TestSwitch sip = new TestSwitch();
    /**
     * Its low byte goes into the RTP sequence field.
     */
    private int sequence = 100;

    @After
    public void plainMedia() {
        // The config is static, so without this reset TLS media would carry into every later test.
        SIPProvider.getConfig().useTLSforRTP = false;
    }

    private SIPProvider startMedia() throws Exception {
        // This is set before the service starts so the media opens over a pseudo-TLS socket.
        SIPProvider.getConfig().useTLSforRTP = true;
        sip.startService();
        DialerService.sipProvider.startMedia();
        return DialerService.sipProvider;
    }

    /** Sends RTP through the relay, again as long as it is not played back, until it is. */
    private void playedThroughTheRelay(SIPProvider provider) throws Exception {
        final int first = sequence;
        waitFor(10000, () -> {
            // Counts only packets from this call on, so playback from an earlier socket does not
            // pass the check.
            if (MediaDataPlayer.lastPlayedSequence >= first) {
                return true;
            }
            byte[] rtp = new byte[22];
            // RTP version 2, with no padding, extension or CSRC, followed by a 12-byte header and
            // 10 bytes of payload.
            rtp[0] = (byte) 0x80;
            // Each try sleeps 200 ms, so the 10 s allow about 50 tries. Starting at 100, the low
            // byte stays below 256 and never wraps.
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
        // The buffer is larger than any record here. readData gives the body length of one record.
        assertEquals(300, socket.readData(read));
        assertArrayEquals(sent, Arrays.copyOf(read, 300));
        // a record sent from an offset carries the bytes from there on
        sent[150] = 9;
        // Sends 200 bytes from offset 100, so the body carries sent[100..299], including the 9 at
        // index 150.
        socket.sendData(sent, 100, 200);
        assertEquals(200, socket.readData(read));
        assertArrayEquals(Arrays.copyOfRange(sent, 100, 300), Arrays.copyOf(read, 200));
        socket.close();
    }

    /** A relay that writes its first bytes, the rest a moment later, and then ends its stream. */
    private static InetSocketAddress relay(byte[] first, byte[] rest) throws IOException {
        // Port 0 takes a free port. A backlog of 1 serves the single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the listening socket with the peer means the relay takes one connection
            // only.
            try (ServerSocket listening = server; Socket peer = listening.accept()) {
                peer.getOutputStream().write(first);
                Thread.sleep(300);
                peer.getOutputStream().write(rest);
                peer.shutdownOutput();
                // Reads until the client closes, so this side stays open while the client reads.
                peer.getInputStream().readAllBytes();
            } catch (Exception ignored) {
                // the client has gone
            }
        }).start();
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @Test
    public void aStreamThatEndsMidHandshakeFailsTheConnectAndASplitHeaderIsReadWhole() throws Exception {
        byte[] serverHello = record(22, new byte[]{2, 0, 0, 38, 3, 3});
        // The stream ends after the server hello, so connect gets none of the handshake records
        // that should follow.
        assertThrows(SocketException.class, () -> new PseudoTLSSocket().connect(relay(serverHello, new byte[0])));

        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        handshake.write(serverHello);
        handshake.write(record(22, new byte[]{14, 0, 0, 0}));
        handshake.write(record(20, new byte[]{1}));
        handshake.write(record(22, new byte[40]));
        byte[] media = record(23, new byte[]{7, 8, 9});
        // Only 2 of the 5 header bytes arrive with the handshake. The rest come 300 ms later, so
        // the read must wait for the whole header.
        handshake.write(media, 0, 2);
        PseudoTLSSocket socket = new PseudoTLSSocket();
        socket.connect(relay(handshake.toByteArray(), Arrays.copyOfRange(media, 2, media.length)));
        byte[] read = new byte[1600];
        assertEquals(3, socket.readData(read));
        assertArrayEquals(new byte[]{7, 8, 9}, Arrays.copyOf(read, 3));
        socket.close();
    }

    @Test
    public void mediaResumesOnANewSocketWhenTheRelayClosesTheConnection() throws Exception {
        SIPProvider provider = startMedia();
        PseudoTLSSocket old = provider.rtpTlsSocket;
        // Closing the relay ends the socket's stream, which is what makes the provider build a new
        // one.
        sip.server.dropRelayConnections();
        waitFor(10000, () -> provider.rtpTlsSocket != old);
        playedThroughTheRelay(provider);
    }

    @Test
    public void aReadThatTimesOutDoesNotRebuild() throws Exception {
        SIPProvider provider = startMedia();
        PseudoTLSSocket socket = provider.rtpTlsSocket;
        // Nothing is sent for 6 s, the idle span this test counts on for a read to time out.
        Thread.sleep(6000);
        assertSame(socket, provider.rtpTlsSocket);
        // Media must still flow through the very same socket.
        playedThroughTheRelay(provider);
    }
}
