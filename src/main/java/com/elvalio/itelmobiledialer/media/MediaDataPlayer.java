/*
 * Plays received voice packets and a looped ringback clip through one mono, 16-bit, 8 kHz
 * voice-call AudioTrack, on a single urgent-audio thread. Receiving code hands packets in through
 * enqueue, which feeds a PriorityPacketQueue. run dequeues them and splits each payload into
 * frames. writeFrame decodes each frame into 80 PCM samples, applies gain, writes them to the
 * track and passes them to the echo canceller. startPlayback saves the audio mode that
 * pausePlayback and releasePlayback restore, so it must run first in each call. The instance is a
 * process-wide singleton whose thread starts in its constructor.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataPlayer extends Thread {
  /**
   * Sequence of the last packet whose frames were all written; set back to -1 by startPlayback,
   * pausePlayback, flushPlayback, releasePlayback and the receiver's stop.
   */
  public static volatile int lastPlayedSequence = -1;
  
  /**
   * Counts samples that applyGain has clipped, across all calls; nothing here resets it.
   */
  public static int clipCount = 0;
  
  private int frameIndex;
  
  private final int channelCount = 1;
  
  private float volume = AudioTrack.getMaxVolume();
  
  private volatile boolean running = false;
  
  /**
   * Copy of the latest encoded frame, taken only when the frame fits this buffer and lies inside
   * the source array.
   */
  byte[] frameBuffer = new byte[800];
  
  int chunkLength = 0;
  
  private WebRTCEchoCanceller echoCanceller = null;
  
  private int framesPerPacket;
  
  /**
   * Decoded output of one frame: 80 samples, which is 10 ms at 8000 Hz; writeFrame and
   * playRbtFrame both use it.
   */
  private short[] pcmBuffer = new short[80];
  
  private int bufferedCount = 0;
  
  /**
   * Read offset into rbtData; it steps by 10-byte frames and wraps to 0.
   */
  private int rbtPosition = 0;
  
  /**
   * Byte count of the ringback asset, taken from available() when it is loaded.
   */
  private int rbtLength = 0;
  
  private File inputDumpFile = null;
  
  private File outputDumpFile = null;
  
  private OutputStream inputDumpStream = null;
  
  private OutputStream outputDumpStream = null;
  
  private AudioManager audioManager;
  
  private int framesPlayed;
  
  /**
   * Audio mode captured by startPlayback, before it switches to communication mode; put back by
   * pausePlayback and releasePlayback.
   */
  private int savedAudioMode;
  
  private SIPProvider provider;
  
  private int jitterBufferLength;
  
  private AudioTrack audioTrack;
  
  private AudioInterface audioInterface;
  
  /**
   * Static, so every instance shares it; the constructor sets it to 10 when RTP runs over TCP and
   * to 20 otherwise, then passes it to the packet queue.
   */
  private static int queueDelay = 100;
  
  private static MediaDataPlayer instance = null;
  
  /**
   * Ringback clip loaded by startPlayback; it is null when the asset can't be read, and
   * playRbtFrame then does nothing.
   */
  byte[] rbtData;
  
  private PriorityPacketQueue packetQueue;
  
  byte[] encodedBuffer = new byte[160];
  
  /**
   * Timestamps that feed the per-stage timing logs in run.
   */
  private long playEndTime = 0L;
  
  private long lastStageTime = 0L;
  
  private long popTime = 0L;
  
  /**
   * Fixed at construction; when true, every decoded frame is scaled by 0.5 and the configured gain
   * is ignored.
   */
  boolean lowGainDevice;
  
  private MediaDataPlayer(SIPProvider provider) {
    super("MediaDataPlayer");
    this.frameIndex = 0;
    this.provider = provider;
    this.audioManager = (AudioManager)this.provider.getContext().getSystemService(Context.AUDIO_SERVICE);
    this.framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
    this.echoCanceller = WebRTCEchoCanceller.getInstance(this.audioManager);
    this.audioInterface = AudioInterface.getInstance();
    // The track buffer is twice the platform minimum for 8 kHz mono 16-bit streaming.
    this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
    this.audioTrack.setStereoVolume(this.volume, this.volume);
    this.jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
    if (SIPProvider.getConfig().useTCPforRTP) {
      queueDelay = 10;
    } else {
      queueDelay = 20;
    } 
    this.packetQueue = new PriorityPacketQueue(queueDelay, 800, this.jitterBufferLength);
    this.lowGainDevice = isLowGainDevice();
    // The thread starts running before getInstance returns, so the queue and the track must
    // already exist at this point.
    start();
  }
  
  /**
   * Synchronized so that callers racing on the first call still get one instance; only the first
   * call's provider is used.
   */
  public static synchronized MediaDataPlayer getInstance(SIPProvider provider) {
    if (instance == null) {
      instance = new MediaDataPlayer(provider);
      return instance;
    } 
    return instance;
  }
  
  @Override
  public final void run() {
    this.running = true;
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    // Loops until releasePlayback clears running. A null or failed dequeue simply begins the next
    // pass, with no sleep of its own.
    while (this.running) {
      this.popTime = this.lastStageTime = System.currentTimeMillis();
      if (SIPProvider.loggingEnabled)
        Log.w("PlayerThread", "Queue size : " + this.packetQueue.getSize()); 
      RtpPacket rtpPacket = null;
      try {
        rtpPacket = this.packetQueue.dequeue();
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
      if (rtpPacket != null)
        Log.d("PlayerThread", "SEQ no " + rtpPacket.getSequence() + " (DelayTest) popping time: " + System.currentTimeMillis());
      this.popTime = System.currentTimeMillis();
      if (SIPProvider.loggingEnabled)
        Log.w("PlayerThread", "Data Popping time : " + (this.popTime - this.lastStageTime)); 
      if (rtpPacket == null) {
        if (SIPProvider.loggingEnabled)
          Log.w("PlayerThread", "No data to play. continuing.."); 
        continue;
      } 
      int sequence = rtpPacket.getSequence();
      int baseOffset = rtpPacket.getBaseOffset();
      int position = rtpPacket.getStartOffset();
      int end = rtpPacket.getEndOffset();
      if (SIPProvider.loggingEnabled)
        Log.i("PlayerThread", "popping sequence to play : " + sequence); 
      this.lastStageTime = System.currentTimeMillis();
      if (SIPProvider.loggingEnabled)
        Log.v("PlayerThread", "Data processing time : " + (this.lastStageTime - this.popTime)); 
      this.framesPlayed = 0;
      // The payload bytes of every dequeued packet are added to a running total on the provider.
      SIPProvider.totalPayloadBytes = SIPProvider.totalPayloadBytes + end - position;
      // Play 10-byte frames while they fit, then any remaining 2-byte frames
      while (true) {
        // Worked case with start 0 and end 23: 10-byte frames play at 0 and 10; at 20 the test 29
        // < 23 fails, so a 2-byte frame plays at 20; at 22 the test 23 < 23 fails, and the odd
        // last byte is not played.
        if (position + 9 < end) {
          writeFrame(rtpPacket.getData(), baseOffset + position, 10);
          this.framesPlayed++;
          position += 10;
          continue;
        } 
        if (position + 1 < end) {
          writeFrame(rtpPacket.getData(), baseOffset + position, 2);
          this.framesPlayed++;
          position += 2;
          continue;
        } 
        // Set only after every frame of the packet has been written.
        lastPlayedSequence = rtpPacket.getSequence();
        this.playEndTime = System.currentTimeMillis();
        if (SIPProvider.loggingEnabled)
          Log.v("PlayerThread", "Data Playing time: " + (this.playEndTime - this.lastStageTime)); 
        break;
      } 
    } 
  }
  
  /**
   * Decodes one encoded frame of the given length into pcmBuffer, applies gain and writes 80
   * samples to the track. The same samples go to the echo canceller as the far-end reference.
   */
  private void writeFrame(byte[] data, int offset, int length) {
    this.chunkLength = length;
    if (length <= this.frameBuffer.length)
      if (offset + length <= data.length)
        System.arraycopy(data, offset, this.frameBuffer, 0, length);  
    // With audio disabled, the frame is copied but neither counted nor decoded.
    if (AudioFlags.disabled)
      return; 
    MediaDataReceiver.incrementFrameCounter();
    this.audioInterface.decode(data, offset, length, this.pcmBuffer, this.frameIndex);
    this.frameIndex++;
    // A gain of 0.5 can never clip; on other devices gain is applied only when the configured
    // value is above 1.
    if (this.lowGainDevice) {
      applyGain(this.pcmBuffer, 0.5D);
    } else if (SIPProvider.getConfig().orgVoiceGain > 1) {
      applyGain(this.pcmBuffer, SIPProvider.getConfig().orgVoiceGain);
    } 
    long startTime = System.currentTimeMillis();
    // If the track is not playing, this frame is not written; the track is started below, so
    // output resumes with the next frame.
    if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
      this.audioTrack.write(this.pcmBuffer, 0, 80);
      this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
    } 
    if (SIPProvider.loggingEnabled)
      Log.w("PlayerThread", "Individual frame playing time: " + (System.currentTimeMillis() - startTime)); 
    // The track plays on for every frame, before the call is accepted and after
    if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
      this.audioTrack.play(); 
    this.frameIndex = 0;
  }
  
  /**
   * Reads the ringback asset in one read, sized by available(); returns null on any IO failure.
   */
  private byte[] loadRbt() {
    byte[] data;
    AssetManager assetManager = this.provider.getContext().getAssets();
    try (InputStream inputStream = assetManager.open("rbt.g729")) {
      this.rbtLength = inputStream.available();
      data = new byte[this.rbtLength];
      inputStream.read(data);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      data = null;
    } 
    return data;
  }
  
  /**
   * Each call decodes one 10-byte frame at rbtPosition; unlike writeFrame, it writes even when the
   * track is not yet playing.
   */
  public final void playRbtFrame() {
    if (this.rbtData == null)
      return; 
    this.audioInterface.decode(this.rbtData, this.rbtPosition, 10, this.pcmBuffer, this.frameIndex);
    this.audioTrack.write(this.pcmBuffer, 0, 80);
    this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
    // Wraps once no further frame fits: with a clip length of 30 the positions run 0, 10, 20, then
    // back to 0.
    if (this.rbtPosition < this.rbtLength - 10) {
      this.rbtPosition += 10;
    } else {
      this.rbtPosition = 0;
    } 
    this.frameIndex = 0;
    if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
      this.audioTrack.play(); 
  }
  
  /**
   * Rebuilds the track if it was released or never initialised, then flushes stale audio before
   * playing.
   */
  public final void startPlayback() {
    lastPlayedSequence = -1;
    this.frameIndex = 0;
    if (this.audioTrack == null || this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
      this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
          AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
    if (this.audioTrack != null) {
      this.audioTrack.flush();
      this.audioTrack.play();
      this.rbtData = loadRbt();
      // Saved before the switch to communication mode, so the later restore returns to the mode in
      // use before the call.
      this.savedAudioMode = this.audioManager.getMode();
      if (SIPProvider.loggingEnabled)
        Log.w("PlayerThread", "Audio track flushed (playing time) "); 
      if (!AudioFlags.disabled) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
          this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); 
        return;
      } 
    } 
  }
  
  /**
   * Pauses rather than stops the track, then empties the queue so that packets left from this call
   * are not played later.
   */
  public final void pausePlayback() {
    lastPlayedSequence = -1;
    if (this.audioTrack != null) {
      if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
        this.audioTrack.pause();
        lastPlayedSequence = -1;
        this.audioManager.setMode(this.savedAudioMode);
      } 
    } 
    this.packetQueue.reset();
  }
  
  /**
   * Stop and flush discard audio already in the track; play restarts it at once for new frames.
   */
  public final void flushPlayback() {
    lastPlayedSequence = -1;
    if (this.audioTrack != null) {
      this.audioTrack.stop();
      this.audioTrack.flush();
      this.audioTrack.play();
    } 
    this.packetQueue.reset();
  }
  
  /**
   * Ends the run loop after its current pass and frees the track. The track reference is nulled,
   * so startPlayback knows to build a new one.
   */
  public final void releasePlayback() {
    lastPlayedSequence = -1;
    this.running = false;
    if (this.audioTrack != null) {
      this.audioTrack.stop();
      this.audioTrack.release();
      this.audioTrack = null;
      this.audioManager.setMode(this.savedAudioMode);
      Log.i("MobileDialer", "morven testing here " + this.savedAudioMode);
    } 
  }
  
  public final void enableBluetoothSco() {
    this.audioManager.startBluetoothSco();
    this.audioManager.setBluetoothScoOn(true);
  }
  
  public final void disableBluetoothSco() {
    this.audioManager.setBluetoothScoOn(false);
    this.audioManager.stopBluetoothSco();
  }
  
  /**
   * The echo canceller is reset after each routing change, because the echo path has changed.
   */
  public final void enableSpeakerphone() {
    this.audioManager.setSpeakerphoneOn(true);
    if (this.echoCanceller != null)
      this.echoCanceller.resetEchoCancellerPJ(); 
  }
  
  public final void disableSpeakerphone() {
    this.audioManager.setSpeakerphoneOn(false);
    if (this.echoCanceller != null)
      this.echoCanceller.resetEchoCancellerPJ(); 
  }
  
  // Scales 80 samples by the gain, clipping to the 16-bit range
  public static void applyGain(short[] samples, double gain) {
    // The limits are divided by the gain so the test can run before multiplying. With gain 2 the
    // upper limit is 16383.5, so 20000 clips to 32767 and is counted, while 1000 becomes 2000.
    // Only the first 80 samples are touched.
    double lowerLimit = -32768.0D / gain;
    double upperLimit = 32767.0D / gain;
    int i = 0;
    while (i < 80) {
      int sample = samples[i];
      if (sample > upperLimit) {
        clipCount++;
        samples[i] = Short.MAX_VALUE;
      } else if (sample < lowerLimit) {
        clipCount++;
        samples[i] = Short.MIN_VALUE;
      } else {
        samples[i] = (short)(sample * gain);
      } 
      i++;
    } 
  }
  
  public final void resetQueue() {
    this.packetQueue.reset();
  }
  
  public final boolean isUniqueSequence(int sequence) {
    return this.packetQueue.isUniqueSequence(sequence);
  }
  
  public final void enqueue(RtpPacket packet) {
    this.packetQueue.enqueue(packet);
  }
  
  /**
   * Matches on manufacturer first, then on exact model name, both ignoring case.
   */
  public static boolean isLowGainDevice() {
    String[] models = { 
        "PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409" };
    Log.d("Device Model", "Device Model: " + Build.MODEL);
    if (Build.MANUFACTURER.equalsIgnoreCase("Condor"))
      return true; 
    for (String model : models) {
      if (model.equalsIgnoreCase(Build.MODEL))
        return true; 
    } 
    return false;
  }
}
