package com.elvalio.itelmobiledialer.tls;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class PseudoTLSSocket {
   private Socket socket;
   private boolean handshakeCompleted;

   public final void connect(InetSocketAddress address) throws IOException {
      this.socket = new Socket();
      // Connect waits at most 10000 ms.
      this.socket.connect(address, 10000);
      if(!this.socket.getTcpNoDelay()) {
         this.socket.setTcpNoDelay(true);
      }

      this.socket.setKeepAlive(true);
      if(SIPProvider.debugEnabled) {
         Log.d("PseudoTLSSocket", "TLS Socket connected to: " + address + " with timeout: " + 10000);
      }

      // Reset before the handshake so the flag is true only after the loop has ended normally.
      this.handshakeCompleted = false;
      this.performHandshake();
   }

   private void performHandshake() throws SocketException {
      try {
         // This 5000 ms read timeout stays in force after the handshake until setReadTimeout
         // changes it.
         this.socket.setSoTimeout(5000);
         OutputStream out = this.socket.getOutputStream();
         HandshakeBuilder.writeClientHello(out);
         if(SIPProvider.debugEnabled) {
            Log.d("PseudoTLSSocket", "Sending CLIENT HELLO to: " + this.socket.getRemoteSocketAddress()
                  + " from " + this.socket.getLocalPort());
         }

         byte[] header = new byte[10];
         boolean changeCipherSpecReceived = false;

         // Each record starts with a 5 byte header: type, version (2 bytes), length (2 bytes).
         // The loop ends only on the server's 40-byte record; a stream that ends first fails it.
         while(true) {
            new DataInputStream(this.socket.getInputStream()).readFully(header, 0, 5);
            if(header[0] != 22) {
               if(header[0] == 20) {
                  // Change cipher spec record
                  int recordLength = header[3] << 8 & 0xFF00 | header[4] & 0xFF;
                  byte[] record = new byte[recordLength + 10];
                  int bytesRead = 0;
                  while(bytesRead < recordLength) {
                     bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
                     if(SIPProvider.debugEnabled) {
                        Log.d("PseudoTLSSocket", "Read data: " + bytesRead);
                     }
                  }

                  if(bytesRead == recordLength && record[0] == 1) {
                     if(SIPProvider.debugEnabled) {
                        Log.d("PseudoTLSSocket", "GOT SERVER CHNAGE SPEC from: "
                              + this.socket.getRemoteSocketAddress());
                     }

                     changeCipherSpecReceived = true;
                  }
                  continue;
               }

               if(header[0] == 23) {
                  // Application data record: read and discard
                  if(SIPProvider.debugEnabled) {
                     Log.e("PseudoTLSSocket", "Got application data before HANDSHAKING COMPLETION... :( Skipping data");
                  }

                  int recordLength = header[3] << 8 & 0xFF00 | header[4] & 0xFF;
                  byte[] record = new byte[recordLength + 10];
                  int bytesRead = 0;
                  while(bytesRead < recordLength) {
                     bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
                     if(SIPProvider.debugEnabled) {
                        Log.d("PseudoTLSSocket", "Read data: " + bytesRead);
                     }
                  }
               }
               continue;
            }

            // Handshake record
            int recordLength = 0xFF & header[4] | 0xFF00 & header[3] << 8;
            if(recordLength == 0) {
               continue;
            }

            byte[] record = new byte[recordLength + 10];
            int bytesRead = 0;
            while(bytesRead < recordLength) {
               bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Read data: " + bytesRead);
               }
            }

            if(bytesRead != recordLength) {
               continue;
            }

            if(record[0] == 2 || record[0] == 11 || record[0] == 12) {
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "GOT SERVER HELLO from " + this.socket.getRemoteSocketAddress());
               }
               continue;
            }

            if(record[0] == 14) {
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "GOT SERVER HELLO DONE from " + this.socket.getPort());
               }

               byte[] clientKeyExchange = HandshakeBuilder.buildClientKeyExchange();
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Building CLIENT KEY EXCHANGE done");
               }

               // Only the first 6 bytes are used: a record header (type 20, version 3.3, length 1)
               // followed by the one-byte body 1.
               byte[] cipherSpecBuffer = new byte[1500];
               cipherSpecBuffer[0] = 20;
               cipherSpecBuffer[1] = 3;
               cipherSpecBuffer[2] = 3;
               cipherSpecBuffer[3] = 0;
               cipherSpecBuffer[4] = 1;
               cipherSpecBuffer[5] = 1;
               byte[] changeCipherSpec = new byte[6];
               System.arraycopy(cipherSpecBuffer, 0, changeCipherSpec, 0, 6);
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Building EXCHANGE CYPHER SPEC done");
               }

               byte[] encryptedHandshake = HandshakeBuilder.buildEncryptedHandshake();
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Building ENCRYPTED HANDSHAKE done");
               }

               // Send key exchange, change cipher spec and encrypted handshake in one write
               byte[] response = new byte[3000];
               System.arraycopy(clientKeyExchange, 0, response, 0, clientKeyExchange.length);
               System.arraycopy(changeCipherSpec, 0, response, clientKeyExchange.length, 6);
               System.arraycopy(encryptedHandshake, 0, response, clientKeyExchange.length + 6, encryptedHandshake.length);
               this.socket.getOutputStream().write(response, 0, clientKeyExchange.length + 6 + encryptedHandshake.length);
               this.socket.getOutputStream().flush();
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Sending Merged client response to: "
                        + this.socket.getRemoteSocketAddress() + " from " + this.socket.getLocalPort());
               }
               continue;
            }

            // The handshake types above are checked first, so a 40-byte record only ends the loop
            // if it is not one of them and a change cipher spec has already arrived.
            if(changeCipherSpecReceived && recordLength == 40) {
               break;
            }
         }

         this.handshakeCompleted = true;
         if(!SIPProvider.debugEnabled) {
            return;
         }

         Log.d("PseudoTLSSocket", "HandShaking completed");
         return;
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure in the handshake, not only a timeout, surfaces as this SocketException, and
         // the number shown is the current read timeout in milliseconds.
         throw new SocketException(String.format("Handshaking failed due to timeout of %d sec.", this.socket.getSoTimeout()));
      }
   }

   public final void setReadTimeout(int timeout) throws SocketException {
      this.socket.setSoTimeout(timeout);
   }

   public final String getRemoteAddress() {
      return this.socket.getRemoteSocketAddress().toString();
   }

   /**
    * Reports disconnected when there is no socket, when it is closed, or when it never connected.
    */
   public final boolean isDisconnected() {
      boolean disconnected;
      connectedCheck: {
         if(this.socket != null && !this.socket.isClosed()) {
            disconnected = false;
            if(this.socket.isConnected()) {
               break connectedCheck;
            }
         }

         disconnected = true;
      }

      return disconnected;
   }

   public final boolean isClosed() {
      return this.socket.isClosed();
   }

   /**
    * Wraps the bytes in one application data record; the length must fit the two header bytes (0
    * to 65535), e.g. 1000 becomes 0x03 0xE8.
    */
   public final void sendData(byte[] data, int offset, int length) throws IOException{
      OutputStream out = this.socket.getOutputStream();
      byte[] packet = new byte[length + 5];
      // Application data record header
      packet[0] = 23;
      packet[1] = 3;
      packet[2] = 3;
      packet[3] = (byte)(255 & length >> 8);
      packet[4] = (byte)(length & 255);
      int position = 5;

      for(int index = offset; index < offset + length; index++) {
         packet[position] = data[index];
         position++;
      }

      out.write(packet, 0, position);
      out.flush();
      if(SIPProvider.debugEnabled) {
         Log.d("PseudoTLSSocket", "sent data length : " + length + " to: "
               + this.socket.getRemoteSocketAddress() + " from: " + this.socket.getLocalPort());
      }
   }

   /**
    * Returns the payload length only; the 5 header bytes are not counted, and a zero-length record
    * returns 0.
    */
   public final int readData(byte[] data) throws IOException {
      // At least 5 bytes are needed to hold the header, and the buffer must also hold the whole
      // payload.
      if(data.length < 5) {
         throw new IOException("Read Length too short. Length can not be less than 5");
      } else {
         try {
            InputStream in = this.socket.getInputStream();
            int readBytes = 0;
            // The whole header is read; a stream that ends first is an EOFException
            new DataInputStream(in).readFully(data, 0, 5);
            int recordLength = 0xFF00 & data[3] << 8 | data[4] & 0xFF;
            if(SIPProvider.debugEnabled) {
               Log.d("PseudoTLSSocket", " Data to read: " + recordLength + " data : "
                     + Integer.toHexString(data[3]) + " " + Integer.toHexString(data[4]));
            }

            // The payload overwrites the header at the start of the buffer
            while(readBytes < recordLength) {
               int read = this.socket.getInputStream().read(data, readBytes, recordLength - readBytes);
               if(read < 0) {
                  throw new EOFException("Stream ended");
               }

               readBytes += read;
            }

            if(SIPProvider.debugEnabled) {
               Log.d("PseudoTLSSocket", "data read: " + readBytes + " tls length: " + recordLength
                     + " from: " + this.socket.getRemoteSocketAddress());
            }

            return readBytes;
         } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException("SocketTimeoutException reading data from: " + this.socket.getRemoteSocketAddress()
                  + " LocalPort: " + this.socket.getLocalPort() + " Message: " + e.getMessage());
         } catch (IOException e) {
            throw new IOException("IOException reading data from: " + this.socket.getRemoteSocketAddress()
                  + " LocalPort: " + this.socket.getLocalPort() + " Message: " + e.getMessage());
         }
      }
   }

   public final void close() throws IOException {
      if(SIPProvider.debugEnabled) {
         Log.d("PseudoTLSSocket", "Closing Socket remote address: "
               + this.socket.getRemoteSocketAddress() + " Local Port: " + this.socket.getLocalPort());
      }

      this.socket.close();
   }
}
