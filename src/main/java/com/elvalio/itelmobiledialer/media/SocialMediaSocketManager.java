/*
 * Spreads outgoing media over a rotating pool of UDP sockets, each slot with its own
 * ReceiverThread. send writes through the current slot's socket; once the count of successful
 * sends reaches socialPacketSendingLimit, it moves to the next slot, binds a new socket on a
 * random port, hands it to that slot's receiver and closes the slot's old socket. With social
 * bypass on, each rotation also advances the destination through SIPProvider.mediaIps.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public final class SocialMediaSocketManager {

    private SIPProvider provider = null;
    private DatagramSocket[] sockets = null;
    private DatagramSocket currentSocket;
    private ReceiverThread[] receivers = null;

    private int currentIndex;
    private int socketCount;
    private MediaDataPlayer player;

    private boolean[] closing = null;
    private int addressIndex = 0;

    private int sentCount;

    private List<Integer> addresses = new ArrayList<>();

    public SocialMediaSocketManager(SIPProvider sipProvider) {
        this.provider = sipProvider;
        // The pool size is clamped to 2..25, so a configured 1 gives 2 and 40 gives 25.
        socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        if (socketCount < 2) {
            socketCount = 2;
        }

        if (socketCount > 25) {
            socketCount = 25;
        }

        sockets = new DatagramSocket[socketCount];
        receivers = new ReceiverThread[socketCount];
        closing = new boolean[socketCount];
        player = MediaDataPlayer.getInstance(provider);
        for (int i = 0; i < socketCount; i++) {
            closing[i] = false;
            // Every slot is still null here, so each receiver is built with a null socket and only
            // gets one when rotation reaches its slot.
            receivers[i] = new ReceiverThread(provider, player, provider.mediaPlayer, sockets[currentIndex]);
            receivers[i].start();
        }
        currentIndex = 0;
        sentCount = 0;
    }

    public final void send(DatagramPacket packet) {

        if (SIPProvider.debugEnabled)
            Log.d("MediaDelayTest", "in SocialMediaSocketManager send ");
        try {

            // The destination is overridden only when bypass is 1 and the list is non-empty;
            // otherwise the packet keeps its own address.
            if (SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.mediaIps.isEmpty()) {
                packet.setSocketAddress(SIPProvider.mediaIps.get(addressIndex));
                if (SIPProvider.debugEnabled) Log.d("SocialMediaSocket", ("sending to address " +
                        SIPProvider.mediaIps.get(addressIndex) + " socialPacketSendingLimit " + SIPProvider.getConfig().socialPacketSendingLimit));
            }
            // sentCount grows only for sends through a non-null socket that did not throw.
            if (sockets[currentIndex] != null) {
                sockets[currentIndex].send(packet);

                if (SIPProvider.debugEnabled)
                    Log.d("SocialMediaSocket", ("sending data Length: " + packet.getLength()
                            + " from port: " + sockets[currentIndex].getLocalPort()
                            + " to: " + packet.getSocketAddress()));
                sentCount++;
            }
        } catch (Exception e) {
            if (SIPProvider.debugEnabled)
                Log.e("SocialMediaSocket", ("trying to send to but failed:  " + e.getMessage()));
            e.printStackTrace();
        }


        // rotate to a fresh socket (and address) after the sending limit
        if (sentCount % SIPProvider.getConfig().socialPacketSendingLimit == 0) {
            if (SIPProvider.getConfig().enableSocialBypass == 1 && (!SIPProvider.mediaIps.isEmpty()))
                addressIndex = (addressIndex + 1) % SIPProvider.mediaIps.size();

            sentCount = 0;
            // The slot wraps around, so with 4 sockets slot 3 moves to 0.
            currentIndex = (currentIndex + 1) % socketCount;

            currentSocket = createSocket();
            closing[currentIndex] = true;
            if (SIPProvider.debugEnabled)
                Log.d("SocialMediaSocket", "closing old socket " + closing[currentIndex]);

            if (closing[currentIndex]) {

                try {
                    // A receiver waiting for a socket is woken through resumeReceiving; a busy one
                    // just has its socket field replaced.
                    if (receivers[currentIndex].waiting) {
                        receivers[currentIndex].resumeReceiving(currentSocket);
                    } else {
                        receivers[currentIndex].socket = currentSocket;
                    }
                    if (sockets[currentIndex] != null) {
                        sockets[currentIndex].close();
                    }
                    sockets[currentIndex] = null;

                } catch (Exception e) {
                    if (SIPProvider.debugEnabled)
                        Log.e("SocialMediaSocket", ("Could not close old socket : " + e.getMessage()));
                    e.printStackTrace();
                }
                closing[currentIndex] = false;
            }
            sockets[currentIndex] = currentSocket;
        }
    }

    public final void stop() {
        for (int i = 0; i < socketCount; i++) {
            // The pool's sockets are closed first, so no receiver is left blocked on one.
            if (sockets[i] != null) {
                sockets[i].close();
            }
            if (receivers[i] != null) {
                receivers[i].requestClose();
                receivers[i] = null;
            }
        }
    }

    private static DatagramSocket createSocket() {
        DatagramSocket newSocket = null;
        int port;
        while (newSocket == null) {
            // This yields 4000..53999; the modulo maps 50000..53999 to 0..3999 and the shift adds
            // 4000, so 52500 becomes 6500 and ports stay within 4000..49999. The loop retries
            // random ports until a bind succeeds, with no limit.
            port = ((int) (Math.random() * 50000) + 4000) & 0xFFFF;
            port %= 50000;

            if (port < 4000) {
                port += 4000;
            }
            try {
                if (SIPProvider.debugEnabled)
                    Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);
                newSocket = new DatagramSocket(port);
            } catch (SocketException e) {
                if (SIPProvider.debugEnabled)
                    Log.w("SocialMediaSocket", ("Could not create new Socket at: " + port + " for : " + e.getMessage()));
            }
        }

        return newSocket;
    }

}
