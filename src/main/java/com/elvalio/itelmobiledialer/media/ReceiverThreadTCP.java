/*
 * Receives a TCP media stream framed as RTP header, two-byte length and payload, and hands each
 * frame to a MediaDataReceiver as a DatagramPacket. The thread starts suspended and waits on
 * itself in run until resumeReceiving supplies a socket and notifies it. It drops back to
 * suspended when the stream ends. While the provider's playRBTFlag is set, the loop plays
 * ring-back frames instead of reading, and close ends the loop from another thread.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class ReceiverThreadTCP extends Thread {

    /**
     * Volatile so that clearing it in close on another thread ends the loop in run.
     */
    private volatile boolean running;
    private MediaDataReceiver packetListener;

    /**
     * Cleared by resumeReceiving and set again by run when the stream ends, so the loop parks
     * until a new socket arrives.
     */
    public volatile boolean suspended;
    long lastResumeTime;

    public Socket socket = null;
    private SocialMediaSocketManager listener;
    private SIPProvider provider;
    private MediaDataPlayer rbtPlayer;
    private static int threadCount = 0;

    private int receivedCount = 0;

    public ReceiverThreadTCP(SIPProvider sipProvider, MediaDataPlayer rbtPlayer, MediaDataReceiver packetListener, Socket mediaSocket, SocialMediaSocketManager listener) {
        super("ReceiverThreadTCP " + ++threadCount);
        this.socket = mediaSocket;
        this.listener = listener;
        this.provider = sipProvider;
        this.rbtPlayer = rbtPlayer;
        this.packetListener = packetListener;
        running = true;
        // Starting suspended makes run wait on this object until the first resumeReceiving.
        suspended = true;
        if(SIPProvider.debugEnabled) Log.d(getName(), "Receiver created");
    }

    public final void resumeReceiving(Socket socket) {
        if(SIPProvider.debugEnabled) Log.i(getName(), "resumeReceiving");
        // Cleared before the lock is taken, so a run loop that has not yet re-checked the flag
        // under the lock skips the wait instead of missing this notify. The socket is stored
        // before notify so the woken loop reads from the new one.
        this.suspended = false;
        this.socket = socket;

        synchronized (this) {
            this.notify();
        }

        receivedCount = 0;

        lastResumeTime = System.currentTimeMillis();
    }

    public final void run() {

        running = true;
        // One 1600-byte buffer is reused for every frame, and the packet below wraps that same
        // array.
        byte[] data = new byte[1600];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        if(SIPProvider.debugEnabled) Log.i(getName(), "Receiver started : " + getName());

        int count = 0;

        while (running) {

            if(SIPProvider.debugEnabled) Log.d(getName(), getName() + " sipProvider.playRBTFlag: " + provider.playRBTFlag);

            // This branch never touches the socket and loops again at once, so no media is read
            // while the flag is set.
            if (provider.playRBTFlag) {
                if(SIPProvider.debugEnabled) Log.i(getName(), "Play RBT");
                rbtPlayer.playRbtFrame();
                continue;
            }

            if (suspended) {
                synchronized (this) {
                    try {
                        if(SIPProvider.debugEnabled) Log.i(getName(), "Going to wait");
                        // A wait without a loop can return spuriously or through interrupt; the
                        // code below simply carries on to the read. The flag is checked again
                        // under the lock, so a resume that came first is not missed.
                        if (suspended) {
                            this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(SIPProvider.debugEnabled) Log.e(getName(), "Receiver crashed while resuming: " + e.getMessage());
                    }

                    if(SIPProvider.debugEnabled) Log.i(getName(), "Receiver resumed, time required: " + (System.currentTimeMillis() - lastResumeTime));
                    // Ring-back may have started during the wait, and it takes precedence over
                    // reading.
                    if (provider.playRBTFlag) {
                        continue;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                if (socket != null && !socket.isClosed()) {

                    InputStream in = socket.getInputStream();
                    int headerLength = SIPProvider.getConfig().getRtpHeaderLength();
                    count = 0;
                    // The header goes to the start of data, the length bytes into their own array,
                    // and the payload right after the header, so the packet holds header plus
                    // payload without the two length bytes. With a 12-byte header and length bytes
                    // 0x01 0x40, 320 payload bytes land in data[12..332) and the packet length is
                    // 332.
                    readFully(in, data, 0, headerLength);
                    count = headerLength;
                    // two-byte big-endian payload length follows the RTP header
                    byte[] lengths = new byte[2];
                    readFully(in, lengths, 0, 2);
                    // Bytes are signed, so each is masked after widening; without the masks a
                    // first byte of 0x81 would sign-extend and make the length negative.
                    int actualLength = ((lengths[0] << 8) & 0xFF00) | (lengths[1] & 0xFF);
                    // An oversized payload is read and dropped, so the stream stays in step.
                    if (actualLength > data.length - count) {
                        // With a 12-byte header up to 1588 payload bytes fit, so a length of 2000
                        // is read into a throwaway array and skipped.
                        readFully(in, new byte[actualLength], 0, actualLength);
                        continue;
                    }

                    readFully(in, data, count, actualLength);
                    count += actualLength;

                    receivedCount++;
                    // The listener gets a packet backed by data itself, which the next frame read
                    // overwrites.
                    packet.setData(data);
                    packet.setLength(count);

                    if(SIPProvider.debugEnabled) Log.i(getName(), "Received data length: " + count + (" from :" + socket.getRemoteSocketAddress()));

                    packetListener.onPacketReceived(packet);

                    continue;
                } else {
                    Log.e(getName(), "Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }
            } catch (SocketTimeoutException e) {
                if (running) {
                    if(SIPProvider.debugEnabled) Log.e(getName(), "SocketTimeoutException : ReceivedPacket: "
                            + receivedCount
                            + " Exception reading data: " + " Port was: " + socket.getLocalPort() + " from: " + socket.getRemoteSocketAddress());
                }
            } catch (EOFException e) {
                if (running) {
                    // readFully throws this when the peer ends the stream; suspending makes the
                    // next pass wait for resumeReceiving with a new socket.
                    suspended = true;
                    if(SIPProvider.debugEnabled) Log.e(getName(), "EOFException : ReceivedPacket: "
                            + receivedCount
                            + " Exception reading data: " + e.getMessage());
                } else {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                if (running) {
                    suspended = true;
                    if(SIPProvider.debugEnabled) Log.e(getName(), "ArrayIndexOutOfBoundsException : ReceivedPacket: "
                            + receivedCount
                            + " Exception reading data: " + e.getMessage() + " Port was: " + socket.getLocalPort() + " from: " + socket.getRemoteSocketAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After close, the closed socket or the interrupt lands here with running false,
                // so the loop ends.
                if (running) {
                    if(SIPProvider.debugEnabled) Log.e(getName(), "Exception : ReceivedPacket: "
                            + receivedCount
                            + " Exception reading data: " + e.getMessage()
                            + " Port was: " + socket.getLocalPort() + " from ip addr: " + socket.getRemoteSocketAddress());
                } else {
                    break;
                }
            }
        }
    }// End of run method.

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until length bytes are in
     * place from offset on; a length of 0 returns at once, and a negative read becomes
     * EOFException.
     */
    private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = in.read(buffer, offset + total, length - total);
            if (read < 0) {
                throw new EOFException("Stream closed");
            }
            total += read;
        }
    }

    public final void close() {
        if(SIPProvider.debugEnabled) Log.d(getName(), "Requested for closing..");
        this.running = false;

        // interrupt wakes a wait or sleep in run, and closing the socket makes a blocked read
        // throw, so the loop then sees running false.
        interrupt();

        if(this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}// End of receiver class
