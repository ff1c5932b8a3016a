package com.elvalio.itelmobiledialer.media;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;

import javax.media.Buffer;

/**
 * G.729 decoding through libjitsi: a 10-byte frame gives 80 samples; a 2-byte SID frame gives
 * silence.
 */
public final class AudioInterface {
    private static AudioInterface instance;
    private final JavaDecoder decoder = new JavaDecoder();
    private final Buffer input = new Buffer();
    private final Buffer output = new Buffer();

    private AudioInterface() {
        try {
            // If the decoder will not open, getInstance throws and instance stays null, so the
            // next call tries again.
            decoder.open();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    /** Decodes one frame into 80 samples of pcm, starting at sample frameIndex * 80. */
    public synchronized void decode(byte[] data, int offset, int length, short[] pcm, int frameIndex) {
        // pcm must hold at least (frameIndex + 1) * 80 samples; frame 2 fills samples 160 to 239.
        int start = frameIndex * 80;
        // Any shorter frame, SID included, becomes 80 zero samples.
        if (length < 10) {
            java.util.Arrays.fill(pcm, start, start + 80, (short) 0);
            return;
        }
        // Only the first 10 bytes are decoded; bytes past them are ignored.
        byte[] frame = new byte[10];
        System.arraycopy(data, offset, frame, 0, 10);
        input.setData(frame);
        input.setOffset(0);
        input.setLength(10);
        input.setFlags(0);
        output.setData(null);
        output.setLength(0);
        decoder.process(input, output);
        byte[] out = (byte[]) output.getData();
        int base = output.getOffset();
        for (int i = 0; i < 80; i++) {
            // Output is little-endian 16-bit: bytes 0x34, 0x12 give 0x1234. The high byte keeps
            // its sign.
            pcm[start + i] = (short) ((out[base + 2 * i] & 0xFF) | (out[base + 2 * i + 1] << 8));
        }
    }
}
