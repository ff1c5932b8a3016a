package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The microphone side of a call: an 8 kHz mono AudioRecord that pause stops and resume starts.
 */
public final class MediaDataRecorder {
    private AudioRecord audioRecord;

    public synchronized void resume() {
        try {
            if (audioRecord == null) {
                // Built on the first resume and kept after that. The buffer is twice the minimum
                // for 8 kHz mono 16-bit.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2);
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            // Failures, such as a record that did not initialise, are only logged; resume returns
            // normally.
            Log.e("MediaDataRecorder", "could not start recording: " + e.getMessage());
        }
    }

    public synchronized void pause() {
        // Stops only a record that is recording, so a pause before any resume does nothing.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
    }
}
