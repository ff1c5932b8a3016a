package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public final class ReceiverThread extends Thread {
  private volatile boolean running;
  
  public volatile boolean waiting;
  
  public DatagramSocket socket = null;
  
  private SIPProvider provider;
  
  private MediaDataPlayer player;
  
  private MediaDataReceiver dataReceiver;
  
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
  
  public final void resumeReceiving(DatagramSocket socket) {
    Log.i("ReceiverThread", "resumeReceiving");
    this.waiting = false;
    this.socket = socket;
    synchronized (this) {
      notify();
      this.packetCount = 0;
      return;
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
              StringBuilder stringBuilder = (new StringBuilder("Receiver crashed while resuming: ")).append(exception.getMessage());
              String str = stringBuilder.toString();
              Log.e("ReceiverThread", str);
            } 
            Log.i("ReceiverThread", "Receiver resumed");
            if (this.provider.playRBTFlag)
              continue; 
          } 
        } 
        datagramPacket.setData(buffer);
        try {
          DatagramSocket datagramSocket = this.socket;
          if (datagramSocket != null) {
            datagramSocket = this.socket;
            datagramSocket.receive(datagramPacket);
            StringBuilder stringBuilder = (new StringBuilder("receiving data Length: ")).append(datagramPacket.getLength());
            String str = stringBuilder.toString();
            stringBuilder = (new StringBuilder(String.valueOf(str))).append(" to local port: ");
            int localPort = this.socket.getLocalPort();
            stringBuilder = stringBuilder.append(localPort);
            str = stringBuilder.toString();
            str = (new StringBuilder(String.valueOf(str))).append(" from: ").toString();
            SocketAddress socketAddress = datagramPacket.getSocketAddress();
            str = (new StringBuilder(String.valueOf(str))).append(socketAddress).toString();
            Log.i("ReceiverThread", str);
            this.packetCount++;
            this.dataReceiver.onPacketReceived(datagramPacket);
          } 
        } catch (Exception exception) {
          if (!this.running)
            return; 
          StringBuilder stringBuilder = (new StringBuilder("ReceivedPacket: ")).append(this.packetCount).append(" Exception reading data: ").append(exception.getMessage()).append(" Port was: ");
          DatagramSocket datagramSocket = this.socket;
          int localPort = datagramSocket.getLocalPort();
          String str = stringBuilder.append(localPort).toString();
          Log.e("ReceiverThread", str);
        } 
        continue;
      } 
      break;
    } 
  }
  
  public final void requestClose() {
    Log.d("ReceiverThread", "Requested for closing..");
    this.running = false;
    interrupt();
    if (this.socket != null)
      this.socket.disconnect(); 
  }
}
