/*
 * Reads UDP datagrams on its own thread and passes each to MediaDataReceiver.onPacketReceived;
 * while the provider's ringback flag is set it plays ringback frames instead. It starts parked in
 * waiting; resumeReceiving supplies the socket and wakes it, and requestClose ends it.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class ReceiverThread extends Thread {
  private volatile boolean running;
  
  public volatile boolean waiting;
  
  public DatagramSocket socket = null;
  
  private SIPProvider provider;
  
  private MediaDataPlayer player;
  
  private MediaDataReceiver dataReceiver;
  
  /**
   * Datagrams read since the last resume; shown in the error logs.
   */
  private int packetCount = 0;
  
  public ReceiverThread(SIPProvider provider, MediaDataPlayer player, MediaDataReceiver dataReceiver, DatagramSocket socket) {
    super("ReceiverThread");
    this.socket = socket;
    this.provider = provider;
    this.player = player;
    this.dataReceiver = dataReceiver;
    this.running = true;
    this.waiting = true;
    Log.d("ReceiverThread", "Receiver created");
  }
  
  /**
   * waiting and the socket are set before notify, so the woken loop reads from the new socket.
   */
  public final void resumeReceiving(DatagramSocket socket) {
    Log.i("ReceiverThread", "resumeReceiving");
    this.waiting = false;
    this.socket = socket;
    synchronized (this) {
      notify();
      this.packetCount = 0;
    } 
  }
  
  @Override
  public final void run() {
    this.running = true;
    byte[] buffer = new byte[1600];
    DatagramPacket datagramPacket = new DatagramPacket(buffer, 1600);
    Log.i("ReceiverThread", "Receiver started : " + getName());
    while (true) {
      if (this.running) {
        // While ringback is on, no socket reads happen, even if a socket is set.
        if (this.provider.playRBTFlag) {
          Log.i("ReceiverThread", "Play RBT");
          this.player.playRbtFrame();
          continue;
        } 
        if (this.waiting) {
          synchronized (this) {
            try {
              Log.i("ReceiverThread", "Going to wait");
              // checked again under the lock, so a resume that came first is not missed
              if (this.waiting)
                wait();
            } catch (Exception exception) {
              exception.printStackTrace();
              Log.e("ReceiverThread", "Receiver crashed while resuming: " + exception.getMessage());
            } 
            Log.i("ReceiverThread", "Receiver resumed");
            if (this.provider.playRBTFlag)
              continue; 
          } 
        } 
        // setData resets the length to the full 1600 bytes, which the previous receive had shrunk
        // to that datagram's size.
        datagramPacket.setData(buffer);
        try {
          if (this.socket != null) {
            this.socket.receive(datagramPacket);
            Log.i("ReceiverThread", "receiving data Length: " + datagramPacket.getLength() + " to local port: "
                + this.socket.getLocalPort() + " from: " + datagramPacket.getSocketAddress());
            this.packetCount++;
            this.dataReceiver.onPacketReceived(datagramPacket);
          } 
        } catch (Exception exception) {
          // A failure after requestClose ends the thread; any other failure is logged and reading
          // continues.
          if (!this.running)
            return; 
          Log.e("ReceiverThread", "ReceivedPacket: " + this.packetCount + " Exception reading data: " + exception.getMessage()
              + " Port was: " + this.socket.getLocalPort());
        } 
        continue;
      } 
      break;
    } 
  }
  
  /**
   * Disconnects the socket without closing it; interrupt wakes a thread parked in wait.
   */
  public final void requestClose() {
    Log.d("ReceiverThread", "Requested for closing..");
    this.running = false;
    interrupt();
    if (this.socket != null)
      this.socket.disconnect(); 
  }
}
