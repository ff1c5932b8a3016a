/*
 * Reads media packets from a PseudoTLSSocket and hands each to a MediaDataReceiver as a
 * DatagramPacket, with suspend, resume and ring-back handling like the TCP receiver. The thread
 * waits on itself while suspended until resumeReceiving supplies a socket. Any read failure other
 * than a timeout, a missing socket included, pauses the provider's media and, when TLS is used for
 * RTP, replaces the primary TLS socket and, in RTP mode 1 with a secondary session, the secondary
 * one. Media restarts afterwards only if it is still active.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class ReceiverThreadTLS extends Thread {
    private volatile boolean running;

    /**
     * Cleared by resumeReceiving; unlike the TCP receiver, run never sets it back, so after the
     * first resume the thread keeps reading until closed.
     */
    public volatile boolean suspended;

    public PseudoTLSSocket tlsSocket = null;


    private int receivedCount = 0;
    private static final String TAG = "ReceiverThreadTLS";
    private SIPProvider provider;
    private MediaDataReceiver packetListener;
    private MediaDataPlayer rbtPlayer;

    public ReceiverThreadTLS(SIPProvider sipProvider, MediaDataPlayer rbtPlayer, MediaDataReceiver packetListener, PseudoTLSSocket tlsSocket) {
        super(TAG);
        this.tlsSocket = tlsSocket;
        // The 5000 read timeout is applied to each socket this thread is given, here and in
        // resumeReceiving, since a replacement socket is a different object.
        try {
            if (this.tlsSocket != null)
                this.tlsSocket.setReadTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.provider = sipProvider;
        this.rbtPlayer = rbtPlayer;
        this.packetListener = packetListener;
        running = true;
        suspended = true;
        if(SIPProvider.debugEnabled) Log.d(TAG, "Receiver created");
    }

    public final void resumeReceiving(PseudoTLSSocket socket) {
        if(SIPProvider.debugEnabled) Log.i(TAG, "resumeReceiving");
        // Cleared before the lock so a run loop that has not yet re-checked the flag under the
        // lock skips the wait rather than missing the notify.
        this.suspended = false;
        this.tlsSocket = socket;

        try {
            if (this.tlsSocket != null)
                this.tlsSocket.setReadTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            this.notify();
        }

        receivedCount = 0;
        suspended = false;
    }

    public final void run() {

        running = true;

        byte[] data = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        if(SIPProvider.debugEnabled) Log.i(TAG, ("Receiver started : " + this.getName()));

        while (running) {

            if(SIPProvider.debugEnabled) Log.d(TAG, this.getName() + " zzzz furst. " + provider.playRBTFlag);

            // Ring-back frames are played on each pass while the flag is set, without reading the
            // socket.
            if (provider.playRBTFlag) {
                if(SIPProvider.debugEnabled) Log.i(TAG, "Play RBT");
                rbtPlayer.playRbtFrame();
                continue;
            }

            if (suspended) {
                synchronized (this) {
                    try {
                        if(SIPProvider.debugEnabled)Log.i(TAG, "Going to wait");
                        // checked again under the lock, so a resume that came first is not missed
                        if (suspended) {
                            this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(SIPProvider.debugEnabled)Log.e(TAG, "Receiver crashed while resuming: " + e.getMessage());
                    }
                }
                // Unlike the TCP receiver, reading starts with no pause after the wake-up.
                if(SIPProvider.debugEnabled)  Log.d(TAG, "Receiver resumed");

                // Ring-back may have started during the wait, and it takes precedence over
                // reading.
                if (provider.playRBTFlag) {
                    continue;
                }

            }

            try {
                if (tlsSocket != null) {
                    // readData fills data and returns the length; a value above the 1600-byte
                    // buffer size is skipped without reaching the listener.
                    int dataLength = tlsSocket.readData(data);

                    if (dataLength > 1600) {
                        continue;
                    }

                    receivedCount++;
                    // The packet wraps the same data array each time, so the next readData
                    // overwrites what the listener was given.
                    packet.setData(data);
                    packet.setLength(dataLength);

                    if(SIPProvider.debugEnabled)Log.i(TAG, "Received data length: " + dataLength);

                    packetListener.onPacketReceived(packet);

                } else {
                    if(SIPProvider.debugEnabled) Log.i(TAG, "Socket is null");
                    // A missing socket is thrown as IOException so it takes the reconnect path in
                    // the general handler below.
                    throw new IOException("TLS Socket is null please reconnect..");
                }
            } catch (SocketTimeoutException e) {

                e.printStackTrace();

                // A timeout only logs and keeps reading on the same socket, unless close has
                // cleared running.
                if (running) {
                    if(SIPProvider.debugEnabled)Log.e(TAG, "ReceivedPacket: "
                            + receivedCount
                            + " Exception reading data: " + e.getMessage());
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (running) {
                    // The player is stopped and the recorder paused before any socket is replaced;
                    // with useTLSforRTP off nothing reconnects and media is only resumed below.
                    Log.d("SIPProvider", "pausing media for socket reconnecting");
                    provider.mediaPlayer.stop();
                    provider.mediaRecorder.pause();
                    if (SIPProvider.getConfig().useTLSforRTP) {
                        Log.d("SIPProvider", "socket reconnecting");
                        if (provider.mediaServerAddress != null) {
                            try {
                                // The old socket is closed before the new one is made; each step's
                                // failures are only printed, so a failed connect leaves
                                // provider.rtpTlsSocket holding the new object whose connect
                                // failed.
                                if (provider.rtpTlsSocket != null && !provider.rtpTlsSocket.isClosed()) {
                                    provider.rtpTlsSocket.close();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                // The new socket goes into provider.rtpTlsSocket. The stop above
                                // has closed this thread; while media is active, reconfigure below
                                // starts a new receiver on that socket.
                                provider.rtpTlsSocket = new PseudoTLSSocket();
                                provider.rtpTlsSocket.connect(provider.mediaServerAddress);
                                provider.rtpTlsSocket.setReadTimeout(5000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        // The secondary socket is replaced only in RTP mode 1 with a secondary
                        // session, and it connects to the same mediaServerAddress.
                        if (provider.rtpMode == 1 && SIPProvider.secondaryMediaSession != null) {
                            try {
                                if (SIPProvider.secondaryTlsSocket != null && !SIPProvider.secondaryTlsSocket.isClosed()) {
                                    SIPProvider.secondaryTlsSocket.close();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                SIPProvider.secondaryTlsSocket = new PseudoTLSSocket();
                                SIPProvider.secondaryTlsSocket.connect(provider.mediaServerAddress);
                                SIPProvider.secondaryTlsSocket.setReadTimeout(5000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // If media is no longer active, the player stays stopped and the recorder
                    // paused.
                    if (SIPProvider.mediaActive) {
                        Log.d("SIPProvider", "resuming media after socket reconnecting");
                        provider.mediaRecorder.resume();
                        provider.mediaPlayer.reconfigure();
                    }
                    if(SIPProvider.debugEnabled)Log.e(TAG, "ReceivedPacket: "
                            + receivedCount + " Exception reading data: " + e.getMessage());
                } else {
                    break;
                }
            }
        }
    }// End of run method.

    public final void close() {
        if(SIPProvider.debugEnabled)Log.d(TAG, "Requested for closing..");
        this.running = false;

        // interrupt wakes a wait in run, and closing the socket makes a pending read fail, so the
        // loop then sees running false and breaks.
        interrupt();

        if(tlsSocket != null) {
            try {
                this.tlsSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}// End of receiver class
