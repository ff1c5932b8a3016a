package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;

import java.util.ArrayDeque;

/**
 * Stand-in for the native WebRTC echo canceller, which can't be had here: it keeps the far-end
 * frames it is fed (the last 50), and reset clears them. It cancels no echo.
 */
public final class WebRTCEchoCanceller {
    private static WebRTCEchoCanceller instance;
    private final ArrayDeque<short[]> farEnd = new ArrayDeque<>();

    public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager) {
        if (instance == null) {
            instance = new WebRTCEchoCanceller();
        }
        return instance;
    }

    /**
     * Keeps a copy of the first 80 * frames samples, so pcm must hold that many and the caller may
     * reuse it. Past 50 frames the oldest copy goes.
     */
    public synchronized void feedPlayerDataPJ(short[] pcm, int frames) {
        if (farEnd.size() == 50) {
            farEnd.poll();
        }
        short[] copy = new short[80 * frames];
        System.arraycopy(pcm, 0, copy, 0, copy.length);
        farEnd.add(copy);
    }

    public synchronized void resetEchoCancellerPJ() {
        farEnd.clear();
    }
}
