/*
 * Turns each datagram from a receiver thread into an RtpPacket for the shared MediaDataPlayer.
 * onPacketReceived undoes the configured packing options in a fixed order: strip duplicate
 * markers, undo the XOR, rebuild a one-byte sequence. It then reads the sequence and, if the
 * player hasn't seen it, sets payload offsets and enqueues the packet. The constructor starts a
 * UDP or a TLS receiver thread, except when social bypass is on without TLS. stop parks or closes
 * that thread, while reconfigure rereads the config, restarts playback and then resumes the thread
 * or creates it.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class MediaDataReceiver {
  private volatile boolean receiving = false;
  
  /**
   * Packed mode: the sequence is carried in the last two bytes rather than in an RTP header.
   */
  private boolean byteSaverEnabled = false;
  
  public volatile boolean active = true;
  
  private ReceiverThread receiverThread = null;
  
  private ReceiverThreadTLS tlsReceiverThread = null;
  
  private static volatile int frameCounter = 0;
  
  private static volatile int errorCounter = 0;
  
  SIPProvider provider;
  
  private MediaDataPlayer mediaPlayer;
  
  DatagramSocket socket;
  
  private boolean addressLearning;
  
  private int xorEnabled;
  
  private int duplicateOutgoing;
  
  /**
   * Nonzero when only the low sequence byte is sent.
   */
  private int oneByteSequence;
  
  /**
   * High sequence byte in use for one-byte mode; it advances only once a wrap is confirmed.
   */
  private int sequenceOffset;
  
  private int rtpHeaderLength;
  
  private int jitterBufferLength;
  
  /**
   * Set by a low byte of 20 or less, just after a wrap; cleared when a low byte from 21 to 50
   * confirms the wrap.
   */
  private boolean inLowRange;
  
  public MediaDataReceiver(SIPProvider provider) {
    this.provider = provider;
    this.byteSaverEnabled = (SIPProvider.getConfig().byteSaver > 0);
    this.xorEnabled = SIPProvider.getConfig().useXorRTP;
    this.duplicateOutgoing = SIPProvider.getConfig().duplicateOutgoingPacket;
    this.oneByteSequence = SIPProvider.getConfig().useOneByteSequence;
    this.rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
    this.jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
    this.mediaPlayer = MediaDataPlayer.getInstance(this.provider);
    this.addressLearning = false;
    // With social bypass on and no TLS, no receiver thread is created. stop, reconfigure and
    // shutdown then skip thread handling unless address learning is on.
    if (SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.getConfig().useTLSforRTP)
      return; 
    if (SIPProvider.getConfig().useTLSforRTP && !SIPProvider.tlsRtpDisabled) {
      this.tlsReceiverThread = new ReceiverThreadTLS(this.provider, this.mediaPlayer, this, null);
      this.tlsReceiverThread.start();
    } else {
      this.receiverThread = new ReceiverThread(this.provider, this.mediaPlayer, this, null);
      this.receiverThread.start();
    } 
    this.active = true;
  }
  
  public final void onPacketReceived(DatagramPacket packet) {
    int length = packet.getLength();
    // Ten spare bytes let one-byte mode write the rebuilt high byte past the received length.
    RtpPacket rtpPacket = new RtpPacket(10 + length);
    System.arraycopy(packet.getData(), 0, rtpPacket.getData(), 0, packet.getLength());
    if (SIPProvider.loggingEnabled)
      Log.i("MediaDataRecv", "got audio " + length); 
    // Learning happens before the size checks, so even oversized or tiny datagrams report their
    // source.
    if (this.addressLearning)
      this.provider.onPacketFrom(packet.getSocketAddress()); 
    if (length > 1500) {
      if (SIPProvider.loggingEnabled)
        Log.i("MediaDataRecv", "got dummy " + length); 
      return;
    } 
    if (length < 2)
      return; 
    int sequence;
    if (this.byteSaverEnabled) {
      // Strip the trailing 255, 254, 253, ... marker of duplicated packets
      if (this.duplicateOutgoing != 0 && (rtpPacket.getData()[length - 1] & 0xFF) == 255 && (rtpPacket
        .getData()[length - 2] & 0xFF) == 254) {
        // For trailing bytes 253, 254, 255, the loop finds 253 at markerIndex 1 and stops at 2, so
        // length drops by 3; with only 254, 255 at the end, length drops by 2.
        int markerIndex = 1;
        while (length - markerIndex - 2 >= 0 && (rtpPacket.getData()[length - markerIndex - 2] & 0xFF) == 254 - markerIndex)
          markerIndex++; 
        length -= markerIndex + 1;
      } 
      // Too short to hold the sequence bytes once the markers are stripped.
      if (length < ((this.oneByteSequence != 0) ? 1 : 2))
        return; 
      // Byte 0 is the key and stays unchanged; every later byte up to the trimmed length is XORed
      // with it.
      if (this.xorEnabled != 0)
        for (int index = 1; index < length; index++)
          rtpPacket.getData()[index] = (byte)(rtpPacket.getData()[index] ^ rtpPacket.getData()[0]);  
      // Rebuild the high sequence byte from the single transmitted low byte
      if (this.oneByteSequence != 0) {
        if (SIPProvider.loggingEnabled)
          Log.i("MediaDataRecv", "UseOneByteSequence"); 
        // Worked case with sequenceOffset 3: low byte 250 gives 0x2FA; low 5 gives 0x305 and sets
        // inLowRange; low 30 then commits sequenceOffset 4 and gives 0x31E. Before the commit, a
        // late low byte such as 250 still gets the old high byte, giving 0x2FA.
        int lowByte = rtpPacket.getData()[length - 1] & 0xFF;
        int highByte = this.sequenceOffset;
        if (lowByte <= 20) {
          highByte++;
          this.inLowRange = true;
        } else if (lowByte <= 50 && this.inLowRange) {
          highByte++;
          this.sequenceOffset = highByte;
          this.inLowRange = false;
        } 
        length++;
        rtpPacket.getData()[length - 1] = (byte)(highByte - 1 & 0xFF);
      } 
      // The low byte is second to last and the high byte is last.
      sequence = (rtpPacket.getData()[length - 1] & 0xFF) << 8 | rtpPacket.getData()[length - 2] & 0xFF;
    } else {
      // Big-endian sequence number in bytes 2 and 3 of a standard RTP header.
      sequence = (rtpPacket.getData()[2] & 0xFF) << 8 | rtpPacket.getData()[3] & 0xFF;
    } 
    if (SIPProvider.loggingEnabled)
      Log.i("ReceiverThreadTCP", "SEQ no " + sequence + " 1byt: " + 
          
          Integer.toHexString(rtpPacket.getData()[length - 2] & 0xFF) + " (DelayTest) Receiving time: " + System.currentTimeMillis()); 
    // Sequences the player's queue reports as seen are only logged.
    if (this.mediaPlayer.isUniqueSequence(sequence)) {
      int startOffset = 12;
      // Bundled packets: each part is prefixed by its length byte
      if (SIPProvider.getConfig().randomOutgoingPacket) {
        // Only the outer sequence is checked for uniqueness, and the parts are enqueued without a
        // check of their own. Bytes 0 and 2 are swapped back before parsing.
        byte[] data = rtpPacket.getData();
        byte swap = data[0];
        data[0] = data[2];
        data[2] = swap;
        int position = 0;
        // Each part is a length byte followed by that many bytes, ending in a two-byte sequence. A
        // length of zero or under 2, or one that would overrun, ends parsing; parts already
        // enqueued stay queued.
        while (position < length) {
          int partStart = position + 1;
          int partLength = data[position] & 0xFF;
          if (SIPProvider.loggingEnabled)
            Log.i("MediaDataRecv", "randomoutgoingg morven lenght " + 
                partLength); 
          if (partLength <= 0)
            break; 
          if (partLength < 2 || partStart + partLength > length)
            break; 
          RtpPacket partPacket = new RtpPacket(partLength);
          System.arraycopy(data, partStart, partPacket.getData(), 0, partLength);
          position = partStart + partLength;
          int partSequence = (partPacket.getData()[partLength - 1] & 0xFF) << 8 | partPacket.getData()[partLength - 2] & 0xFF;
          partPacket.setStartOffset(0);
          // The part's payload starts at the header length and stops before its two sequence
          // bytes.
          partPacket.setEndOffset(partLength - this.rtpHeaderLength - 2);
          partPacket.setBaseOffset(this.rtpHeaderLength);
          partPacket.setLength(partLength);
          partPacket.setSequence(partSequence);
          try {
            this.mediaPlayer.enqueue(partPacket);
          } catch (Exception exception) {
            exception.printStackTrace();
          } 
        } 
        return;
      } 
      int baseOffset = this.rtpHeaderLength;
      int payloadLength = length - this.rtpHeaderLength;
      // Packed packets start their payload at offset 0 and end it before the two sequence bytes.
      // Standard packets start at 12; when the RTP padding bit (0x20 of the first header byte) is
      // set, the pad count held in the last byte is also dropped.
      if (this.byteSaverEnabled) {
        payloadLength -= 2;
        startOffset = 0;
      } else if ((rtpPacket.getData()[baseOffset] & 0x20) > 0) {
        payloadLength -= rtpPacket.getData()[baseOffset + payloadLength - 1] & 0xFF;
      } 
      rtpPacket.setStartOffset(startOffset);
      rtpPacket.setEndOffset(payloadLength);
      rtpPacket.setBaseOffset(baseOffset);
      rtpPacket.setLength(length);
      rtpPacket.setSequence(sequence);
      try {
        this.mediaPlayer.enqueue(rtpPacket);
        return;
      } catch (Exception exception) {
        exception.printStackTrace();
        return;
      } 
    } 
    if (SIPProvider.loggingEnabled)
      Log.i("MediaDataRecv", "got duplciate " + length + " " + sequence); 
  }
  
  /**
   * Pauses playback, then closes a TLS receiver, or parks a UDP receiver by setting waiting. The
   * UDP thread and its socket stay alive, so reconfigure can resume them.
   */
  public final void stop() {
    this.active = true;
    MediaDataPlayer.lastPlayedSequence = -1;
    this.mediaPlayer.pausePlayback();
    if (SIPProvider.getConfig().enableSocialBypass != 1 || this.addressLearning || SIPProvider.getConfig().useTLSforRTP) {
      if (SIPProvider.getConfig().useTLSforRTP && this.tlsReceiverThread != null && !SIPProvider.tlsRtpDisabled) {
        this.tlsReceiverThread.close();
        this.tlsReceiverThread = null;
        return;
      } 
      if (this.receiverThread != null)
        this.receiverThread.waiting = true; 
    } 
  }
  
  /**
   * Rereads every packing option, clears the queue and restarts playback. It then resumes the
   * existing receiver on the provider's current socket, or creates, starts and resumes a new one.
   */
  public final void reconfigure() {
    this.active = false;
    this.byteSaverEnabled = (SIPProvider.getConfig().byteSaver > 0);
    this.xorEnabled = SIPProvider.getConfig().useXorRTP;
    this.duplicateOutgoing = SIPProvider.getConfig().duplicateOutgoingPacket;
    this.oneByteSequence = SIPProvider.getConfig().useOneByteSequence;
    this.rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
    this.jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
    this.mediaPlayer.resetQueue();
    this.mediaPlayer.startPlayback();
    if (SIPProvider.getConfig().enableSocialBypass != 1 || this.addressLearning || SIPProvider.getConfig().useTLSforRTP) {
      if (SIPProvider.getConfig().useTLSforRTP && !SIPProvider.tlsRtpDisabled) {
        if (this.tlsReceiverThread != null) {
          this.tlsReceiverThread.resumeReceiving(this.provider.rtpTlsSocket);
        } else {
          this.tlsReceiverThread = new ReceiverThreadTLS(this.provider, this.mediaPlayer, this, this.provider.rtpTlsSocket);
          this.tlsReceiverThread.start();
          // A new thread starts out waiting, so it reads nothing until this resume.
          this.tlsReceiverThread.resumeReceiving(this.provider.rtpTlsSocket);
        } 
      } else if (this.receiverThread != null) {
        this.receiverThread.resumeReceiving(this.provider.rtpSocket);
      } else {
        this.receiverThread = new ReceiverThread(this.provider, this.mediaPlayer, this, this.provider.rtpSocket);
        this.receiverThread.start();
        this.receiverThread.resumeReceiving(this.provider.rtpSocket);
      } 
      return;
    } 
  }
  
  public final void setAddressLearning(boolean enabled) {
    this.addressLearning = enabled;
  }
  
  public final void setSocket(DatagramSocket socket) {
    this.socket = socket;
  }
  
  /**
   * Unlike stop, this ends the receiver thread: the UDP one if it exists, otherwise the TLS one.
   */
  public final void shutdown() {
    if (this.receiving) {
      this.receiving = false;
      try {
        // The player thread is joined before its track is released.
        this.mediaPlayer.interrupt();
        this.mediaPlayer.join();
        if (SIPProvider.loggingEnabled)
          Log.d("MediaDataRecv", "All Threads exited successully."); 
      } catch (InterruptedException interruptedException) {}
      this.mediaPlayer.releasePlayback();
    } 
    if (SIPProvider.getConfig().enableSocialBypass != 1 || this.addressLearning || SIPProvider.getConfig().useTLSforRTP) {
      if (this.receiverThread != null) {
        this.receiverThread.requestClose();
        this.receiverThread = null;
        return;
      } 
      if (this.tlsReceiverThread != null) {
        this.tlsReceiverThread.close();
        this.tlsReceiverThread = null;
        return;
      } 
    } 
  }
  
  public static synchronized int getFrameCounter() {
    return frameCounter;
  }
  
  public static synchronized int getErrorCounter() {
    return errorCounter;
  }
  
  /**
   * Called once per decoded frame by MediaDataPlayer.writeFrame; the methods are synchronized, so
   * readers on other threads see the player thread's updates.
   */
  public static synchronized void incrementFrameCounter() {
    frameCounter++;
  }
  
  public static synchronized void resetFrameCounter() {
    frameCounter = 0;
  }
  
  public static synchronized void resetErrorCounter() {
    errorCounter = 0;
  }
  
  public final void enableSpeakerphone() {
    this.mediaPlayer.enableSpeakerphone();
  }
  
  public final void disableSpeakerphone() {
    this.mediaPlayer.disableSpeakerphone();
  }
  
  public final void disableBluetoothSco() {
    this.mediaPlayer.disableBluetoothSco();
  }
  
  public final void enableBluetoothSco() {
    this.mediaPlayer.enableBluetoothSco();
  }
  
  public final void flushPlayback() {
    this.mediaPlayer.flushPlayback();
  }
}
