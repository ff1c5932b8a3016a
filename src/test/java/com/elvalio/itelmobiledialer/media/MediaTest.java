package com.elvalio.itelmobiledialer.media;

import static com.elvalio.itelmobiledialer.TestSwitch.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.TestSwitch;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media received, ordered, decoded and played; social-bypass sending. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.RecordingAudioTrack.class)
public class MediaTest {

    /** The device's part: keeps the samples written to the AudioTrack. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        static final List<Short> samples = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (samples) {
                for (int i = offset; i < offset + size; i++) {
                    samples.add(data[i]);
                }
            }
            return size;
        }
    }

    @Rule
    public TestSwitch sip = new TestSwitch();
    private SIPProvider provider;
    /** G.729 frames of a steady tone, encoded with libjitsi: the ring-back asset. */
    private byte[] frames;

    @Before
    public void startMedia() throws Exception {
        synchronized (RecordingAudioTrack.samples) {
            RecordingAudioTrack.samples.clear();
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rbt.g729")) {
            frames = in.readAllBytes();
        }
        sip.startService();
        provider = DialerService.sipProvider;
    }

    @After
    public void defaults() {
        StunInfo config = SIPProvider.getConfig();
        config.byteSaver = config.useXorRTP = config.useOneByteSequence = config.duplicateOutgoingPacket = 0;
        config.randomOutgoingPacket = config.useTCPforRTP = false;
        config.enableSocialBypass = 0;
        SIPProvider.mediaIps.clear();
    }

    private static int played() {
        synchronized (RecordingAudioTrack.samples) {
            return RecordingAudioTrack.samples.size();
        }
    }

    private byte[] frame(int index) {
        return Arrays.copyOfRange(frames, index * 10, index * 10 + 10);
    }

    /** An RTP packet: 12-byte header with the sequence, then the payload. */
    private static byte[] rtp(int first, int sequence, byte[]... payload) {
        byte[] packet = new byte[12];
        packet[0] = (byte) first;
        packet[1] = 18;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (byte[] part : payload) {
            packet = concat(packet, toInts(part));
        }
        return packet;
    }

    private static byte[] concat(byte[] a, int... tail) {
        byte[] result = Arrays.copyOf(a, a.length + tail.length);
        for (int i = 0; i < tail.length; i++) {
            result[a.length + i] = (byte) tail[i];
        }
        return result;
    }

    /** Hands a packet to the receiver and waits until its sequence is played. */
    private void receive(byte[] packet, int sequence) throws Exception {
        provider.mediaPlayer.onPacketReceived(new DatagramPacket(packet, packet.length));
        waitFor(5000, () -> MediaDataPlayer.lastPlayedSequence == sequence);
    }

    @Test
    public void rtpFromTheRelayIsDecodedAndPlayedInOrderWithoutDuplicates() throws Exception {
        provider.startMedia();
        InetSocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), provider.rtpSocket.getLocalPort());
        try (DatagramSocket relay = new DatagramSocket()) {
            for (int sequence = 1; sequence <= 20; sequence++) {
                byte[] packet = rtp(0x80, sequence, frame(2 * sequence), frame(2 * sequence + 1));
                relay.send(new DatagramPacket(packet, packet.length, to));
                if (sequence == 5) {
                    relay.send(new DatagramPacket(packet, packet.length, to));
                }
            }
        }
        waitFor(10000, () -> MediaDataPlayer.lastPlayedSequence == 20);
        assertEquals(20 * 160, played());
        double energy = 0;
        for (int i = 1600; i < 3200; i++) {
            energy += RecordingAudioTrack.samples.get(i) * (double) RecordingAudioTrack.samples.get(i);
        }
        // The shared decoder's earlier frames move this level, never below about 770; silence gives 0.
        assertTrue(Math.sqrt(energy / 1600) > 200);
    }

    @Test
    public void byteSaverModesAndPaddingGiveThePayloadBack() throws Exception {
        provider.startMedia();
        StunInfo config = SIPProvider.getConfig();
        receive(rtp(0xA0, 7, concat(frame(0), 0, 2)), 7);
        assertEquals(80, played());

        config.byteSaver = 1;
        provider.mediaPlayer.reconfigure();
        receive(concat(frame(1), 0x02, 0x01), 0x0102);

        config.duplicateOutgoingPacket = 1;
        provider.mediaPlayer.reconfigure();
        receive(concat(frame(2), 0x03, 0x01, 254, 255), 0x0103);

        config.useXorRTP = 1;
        provider.mediaPlayer.reconfigure();
        byte[] xored = concat(frame(3), 0x04, 0x01);
        for (int i = 1; i < xored.length; i++) {
            xored[i] ^= xored[0];
        }
        receive(xored, 0x0104);
        config.useXorRTP = 0;
        assertEquals(4 * 80, played());

        config.useOneByteSequence = 1;
        provider.mediaPlayer.reconfigure();
        int[][] lowToSequence = {{5, 5}, {30, 30}, {200, 200}, {3, 259}};
        for (int[] step : lowToSequence) {
            receive(concat(frame(4), step[0]), step[1]);
        }
        config.useOneByteSequence = 0;

        config.randomOutgoingPacket = true;
        provider.mediaPlayer.reconfigure();
        // two parts, each its length byte, a frame and its sequence; the sender swaps bytes 0 and 2
        byte[] bundle = concat(concat(concat(new byte[]{12}, toInts(frame(5))), 0x10, 0x02, 12), toInts(frame(6)));
        bundle = concat(bundle, 0x11, 0x02);
        byte swap = bundle[0];
        bundle[0] = bundle[2];
        bundle[2] = swap;
        int before = played();
        receive(bundle, 0x0211);
        assertEquals(before + 160, played());
    }

    private static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xFF;
        }
        return ints;
    }

    @Test
    public void overTcpFramesArriveWholeAndAnOversizedOneIsSkipped() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SIPProvider.getConfig().useTCPforRTP = true;
            provider.mediaServerAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), relay.getLocalPort());
            provider.startMedia();
            try (Socket media = relay.accept()) {
                DataOutputStream out = new DataOutputStream(media.getOutputStream());
                byte[] first = rtp(0x80, 1, frame(0), frame(1));
                out.writeShort(first.length);
                out.write(first, 0, 10);
                out.flush();
                out.write(first, 10, first.length - 10);
                out.writeShort(2000);
                out.write(new byte[2000]);
                byte[] second = rtp(0x80, 2, frame(2));
                out.writeShort(second.length);
                out.write(second);
                out.flush();
                waitFor(5000, () -> MediaDataPlayer.lastPlayedSequence == 2);
            }
        }
        assertEquals(240, played());
    }

    @Test
    public void gainClipsAtTheSixteenBitRangeAndSidFramesAreSilence() {
        short[] samples = new short[80];
        samples[0] = 20000;
        samples[1] = -20000;
        samples[2] = 1000;
        MediaDataPlayer.applyGain(samples, 2);
        assertEquals(Short.MAX_VALUE, samples[0]);
        assertEquals(Short.MIN_VALUE, samples[1]);
        assertEquals(2000, samples[2]);

        short[] pcm = new short[160];
        Arrays.fill(pcm, (short) 1);
        AudioInterface.getInstance().decode(new byte[]{1, 2}, 0, 2, pcm, 1);
        assertArrayEquals(new short[80], Arrays.copyOfRange(pcm, 80, 160));
        assertEquals(1, pcm[0]);
    }

    @Test
    public void theQueueGivesSequenceOrderAndTellsRecentRepeats() throws Exception {
        PriorityPacketQueue queue = new PriorityPacketQueue(20, 800, 5);
        for (int sequence : new int[]{3, 1, 2}) {
            RtpPacket packet = new RtpPacket(10);
            packet.setSequence(sequence);
            queue.enqueue(packet);
        }
        assertEquals(false, queue.isUniqueSequence(1));
        assertEquals(1, queue.dequeue().getSequence());
        assertEquals(2, queue.dequeue().getSequence());
        assertEquals(3, queue.dequeue().getSequence());
        assertEquals(false, queue.isUniqueSequence(1));
        assertNull(queue.dequeue());
        queue.reset();
        assertTrue(queue.isUniqueSequence(1));

        // a long call: every sequence comes round again after the wrap
        for (int sequence = 0; sequence <= 65535; sequence++) {
            RtpPacket packet = new RtpPacket(10);
            packet.setSequence(sequence);
            queue.enqueue(packet);
            queue.dequeue();
        }
        assertTrue(queue.isUniqueSequence(1));
        assertEquals(false, queue.isUniqueSequence(65535));
    }

    @Test
    public void theRingBackPlaysWhileItsFlagIsSet() throws Exception {
        provider.playRBTFlag = true;
        provider.startMedia();
        waitFor(5000, () -> played() > 800);
        provider.playRBTFlag = false;
    }

    @Test
    public void socialBypassRotatesSocketsAndAddressesAndTheSwitchGivesTheAddresses() throws Exception {
        provider.checkSocialBypass();
        waitFor(5000, () -> SIPProvider.mediaIps.equals(Arrays.asList(new InetSocketAddress("127.0.0.1", 5080))));

        StunInfo config = SIPProvider.getConfig();
        config.enableSocialBypass = 1;
        config.socialMediaSocketCount = 3;
        config.socialPacketSendingLimit = 2;
        try (DatagramSocket a = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket b = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            SIPProvider.mediaIps.clear();
            SIPProvider.mediaIps.add(a.getLocalSocketAddress());
            SIPProvider.mediaIps.add(b.getLocalSocketAddress());
            provider.startMedia();
            for (int i = 0; i < 5; i++) {
                provider.socialMediaSocketManager.send(new DatagramPacket(new byte[]{(byte) i}, 1));
            }
            DatagramPacket received = new DatagramPacket(new byte[10], 10);
            int[] ports = new int[4];
            DatagramSocket[] order = {b, b, a, a};
            for (int i = 0; i < 4; i++) {
                order[i].setSoTimeout(5000);
                order[i].receive(received);
                assertEquals(i + 1, received.getData()[0]);
                ports[i] = received.getPort();
            }
            assertEquals(ports[0], ports[1]);
            assertEquals(ports[2], ports[3]);
            assertTrue(ports[1] != ports[2]);
        }

        for (int[] clamp : new int[][]{{1, 2}, {30, 25}}) {
            config.socialMediaSocketCount = clamp[0];
            long before = receivers();
            SocialMediaSocketManager manager = new SocialMediaSocketManager(provider);
            assertEquals(clamp[1], receivers() - before);
            manager.stop();
            waitFor(5000, () -> receivers() == before);
        }
    }

    private static long receivers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ReceiverThread") && thread.isAlive()).count();
    }
}
