package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/**
 * A buffer of at most its capacity in bytes; what is written past it is cut off.
 */
public final class ByteArray {
    private final byte[] data;
    private int length;

    public ByteArray(int capacity) {
        data = new byte[capacity];
    }

    public ByteArray(String text) {
        this(text.getBytes(StandardCharsets.UTF_8).length);
        append(text);
    }

    public synchronized void copy(ByteArray other) {
        synchronized (other) {
            length = Math.min(other.length, data.length);
            System.arraycopy(other.data, 0, data, 0, length);
        }
    }

    public synchronized void append(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int count = Math.min(bytes.length, data.length - length);
        System.arraycopy(bytes, 0, data, length, count);
        length += count;
    }

    public synchronized void reset() {
        length = 0;
    }

    public synchronized boolean isEmpty() {
        return length == 0;
    }

    @Override
    public synchronized String toString() {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}
