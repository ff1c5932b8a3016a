/*
 * Resends one pending in-call signaling message through SIPProvider until onMessageAcknowledged
 * clears it or the send limit is reached. pushMessage starts the thread on first use, resets the
 * count, copies the message in and wakes the loop. run sends, then waits 3000 ms (TCP signaling,
 * after which the TCP connection is checked), 200 ms (DISCONNECT) or 1000 ms. After the limit it
 * sends BYE, unless the state is DISCONNECT, and blocks until the next push. stopThread ends the
 * loop by interrupting and joining.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {
    private final int baseIntervalMs = 500;
    /**
     * The send check uses sendCount <= maxRetransmits. With 5, a message is sent at counts 0
     * through 5, which is six sends in all, before the loop gives up.
     */
    private final int maxRetransmits = 5;
    /**
     * sendCount is volatile because pushMessage and onMessageAcknowledged reset it from callers'
     * threads while run reads and increments it.
     */
    private volatile int sendCount;
    private ByteArray pendingMessage = new ByteArray(1400);
    /**
     * The send goes out from this copy, so pushMessage can overwrite pendingMessage while a send
     * is in progress.
     */
    private ByteArray sendBuffer = new ByteArray(1400);

    private State state;

    /**
     * The thread interrupts itself out of any wait and then joins. It must not be called from this
     * thread, because joining itself would never return.
     */
    public final void stopThread() {
        this.running = false;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public enum State {
        INVITE,
        ACCEPT,
        DISCONNECT;
    }
    private boolean running;
    private SIPProvider sipProvider;

    public InCallRetransmissionThread(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    @Override
    public final void run() {
        while(running) {
            try {
                if (!pendingMessage.isEmpty() && sendCount <= maxRetransmits) {
                    if (SIPProvider.debugEnabled) {
                        Log.i("icr", " icr test: sending message " + pendingMessage);
                    }
                    sendBuffer.copy(pendingMessage);
                    sipProvider.sendSignalingMessage(sendBuffer);
                    sendCount++;

                    synchronized(this) {
                        double sleepMilliSecond = (Math.pow(2,sendCount-1)) * baseIntervalMs;
                        if (SIPProvider.debugEnabled) {
                            Log.i("morgan", "icr : sendcount " + sendCount + " sleep : " + sleepMilliSecond);
                        }
                        // Each timed wait also ends early on pushMessage's notify, so a newly
                        // pushed message is sent at once instead of after the full interval.
                        if(SIPProvider.getConfig().useTCPforSignaling){
                            this.wait(3000);
                            sipProvider.checkTcpConnection(true);
                        }else if (state == State.DISCONNECT) {
                            this.wait(200);
                        } else {
                            this.wait(1000);
                        }
                    }
                } else {
                    // This is reached either when the message was cleared or when sendCount is 6.
                    // In the second case BYE goes out once, and then the thread blocks below until
                    // a new push resets the count.
                    if(sendCount > maxRetransmits && state != State.DISCONNECT){
                        if(SIPProvider.debugEnabled){
                            Log.i("icr", "Sending Bye : " + state + "  " + sendCount);
                        }
                        sipProvider.sendBye();
                    }
                    synchronized (this) {
                        // Blocks with no timeout until pushMessage notifies or stopThread
                        // interrupts, unless a message was pushed since the check above.
                        if (pendingMessage.isEmpty() || sendCount > maxRetransmits) {
                            this.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message is cleared only when the reply's state matches the one being retried, so a late
     * reply to an earlier message does not cancel a newer one.
     */
    public final void onMessageAcknowledged(State state){
        if(this.state == state){
            if(SIPProvider.debugEnabled){
                Log.i("icr"," icr test: got successful message for " + state);
            }
            pendingMessage.reset();
            sendCount = 0;
        }
    }

    /**
     * This must be called before the thread is used, because it is the only place that sets
     * running and calls start.
     */
    public final void pushMessage(ByteArray message, State state) {
        sendCount = 0;
        synchronized (this) {
            if(!this.isAlive()){
                running = true;
                this.start();
            }
        }
        this.state = state;
        if(SIPProvider.debugEnabled){
            Log.i("icr", " icr pushed message " + message);
        }
        this.pendingMessage.copy(message);

        synchronized (this) {
            this.notify();
        }
    }
}
