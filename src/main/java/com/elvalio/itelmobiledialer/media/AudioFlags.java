package com.elvalio.itelmobiledialer.media;

/**
 * Volatile, so a write on one thread is seen at once by readers on other threads.
 */
public final class AudioFlags {
    /** When set, received frames are not decoded or played. */
    public static volatile boolean disabled = false;
}
