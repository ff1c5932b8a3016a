package com.elvalio.itelmobiledialer.media;

import java.util.BitSet;
import java.util.PriorityQueue;

/**
 * Media packets in sequence order. A dequeue waits at most the queue's delay and gives null when
 * nothing came; a full queue drops its lowest sequence. A sequence queued since the last reset
 * is not unique until half the sequence space has been queued after it.
 */
public final class PriorityPacketQueue {
    private final int delayMs;
    private final int capacity;
    /**
     * Ordered by plain int comparison of the sequence, so poll gives the lowest number.
     */
    private final PriorityQueue<RtpPacket> queue =
            new PriorityQueue<>(16, (a, b) -> Integer.compare(a.getSequence(), b.getSequence()));
    private final BitSet seen = new BitSet(65536);

    public PriorityPacketQueue(int delayMs, int capacity, int jitterBufferLength) {
        this.delayMs = delayMs;
        // The larger of capacity and jitterBufferLength bounds the queue.
        this.capacity = Math.max(capacity, jitterBufferLength);
    }

    public synchronized void enqueue(RtpPacket packet) {
        // When full, the lowest sequence is dropped before the new packet goes in, even if the new
        // one is lower.
        if (queue.size() >= capacity) {
            queue.poll();
        }
        seen.set(packet.getSequence() & 0xFFFF);
        // Clears a 1024-wide window half the space ahead: sequence 100 clears 32868 to 33891. The
        // window stops at 65535 and does not wrap.
        int half = (packet.getSequence() + 32768) & 0xFFFF;
        seen.clear(half, Math.min(half + 1024, 65536));
        queue.add(packet);
        notifyAll();
    }

    public synchronized RtpPacket dequeue() throws InterruptedException {
        if (queue.isEmpty()) {
            // This is a single wait, ended by notifyAll or the delay; poll then gives null if the
            // queue is still empty. A delay of 0 waits until notified.
            wait(delayMs);
        }
        return queue.poll();
    }

    public synchronized boolean isUniqueSequence(int sequence) {
        return !seen.get(sequence & 0xFFFF);
    }

    public synchronized int getSize() {
        return queue.size();
    }

    public synchronized void reset() {
        queue.clear();
        seen.clear();
    }
}
