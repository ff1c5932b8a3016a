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
      this.socket.connect(address, 10000);
      if(!this.socket.getTcpNoDelay()) {
         this.socket.setTcpNoDelay(true);
      }

      this.socket.setKeepAlive(true);
      if(SIPProvider.debugEnabled) {
         StringBuilder message = new StringBuilder("TLS Socket connected to: ");
         message.append(address);
         message.append(" with timeout: ");
         message.append(10000);
         Log.d("PseudoTLSSocket", message.toString());
      }

      this.handshakeCompleted = false;
      this.performHandshake();
   }

   private void performHandshake() throws SocketException {
      try {
         this.socket.setSoTimeout(5000);
         OutputStream out = this.socket.getOutputStream();
         HandshakeBuilder.writeClientHello(out);
         if(SIPProvider.debugEnabled) {
            StringBuilder message = new StringBuilder("Sending CLIENT HELLO to: ");
            message.append(this.socket.getRemoteSocketAddress());
            message.append(" from ");
            message.append(this.socket.getLocalPort());
            Log.d("PseudoTLSSocket", message.toString());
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
                  int recordLength = header[3] << 8 & '\uff00' | header[4] & '\u00ff';
                  byte[] record = new byte[recordLength + 10];
                  int bytesRead = 0;
                  while(bytesRead < recordLength) {
                     bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
                     if(SIPProvider.debugEnabled) {
                        StringBuilder message = new StringBuilder("Read data: ");
                        message.append(bytesRead);
                        Log.d("PseudoTLSSocket", message.toString());
                     }
                  }

                  if(bytesRead == recordLength && record[0] == 1) {
                     if(SIPProvider.debugEnabled) {
                        StringBuilder message = new StringBuilder("GOT SERVER CHNAGE SPEC from: ");
                        message.append(this.socket.getRemoteSocketAddress());
                        Log.d("PseudoTLSSocket", message.toString());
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

                  int recordLength = header[3] << 8 & '\uff00' | header[4] & '\u00ff';
                  byte[] record = new byte[recordLength + 10];
                  int bytesRead = 0;
                  while(bytesRead < recordLength) {
                     bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
                     if(SIPProvider.debugEnabled) {
                        StringBuilder message = new StringBuilder("Read data: ");
                        message.append(bytesRead);
                        Log.d("PseudoTLSSocket", message.toString());
                     }
                  }
               }
               continue;
            }

            // Handshake record
            int recordLength = 255 & header[4] | 65280 & header[3] << 8;
            if(recordLength == 0) {
               continue;
            }

            byte[] record = new byte[recordLength + 10];
            int bytesRead = 0;
            while(bytesRead < recordLength) {
               bytesRead += this.socket.getInputStream().read(record, bytesRead, recordLength - bytesRead);
               if(SIPProvider.debugEnabled) {
                  StringBuilder message = new StringBuilder("Read data: ");
                  message.append(bytesRead);
                  Log.d("PseudoTLSSocket", message.toString());
               }
            }

            if(bytesRead != recordLength) {
               continue;
            }

            if(record[0] == 2 || record[0] == 11 || record[0] == 12) {
               if(SIPProvider.debugEnabled) {
                  StringBuilder message = new StringBuilder("GOT SERVER HELLO from ");
                  message.append(this.socket.getRemoteSocketAddress());
                  Log.d("PseudoTLSSocket", message.toString());
               }
               continue;
            }

            if(record[0] == 14) {
               if(SIPProvider.debugEnabled) {
                  StringBuilder message = new StringBuilder("GOT SERVER HELLO DONE from ");
                  message.append(this.socket.getPort());
                  Log.d("PseudoTLSSocket", message.toString());
               }

               byte[] clientKeyExchange = HandshakeBuilder.buildClientKeyExchange();
               if(SIPProvider.debugEnabled) {
                  Log.d("PseudoTLSSocket", "Building CLIENT KEY EXCHANGE done");
               }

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
                  StringBuilder message = new StringBuilder("Sending Merged client response to: ");
                  message.append(this.socket.getRemoteSocketAddress());
                  message.append(" from ");
                  message.append(this.socket.getLocalPort());
                  Log.d("PseudoTLSSocket", message.toString());
               }
               continue;
            }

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
         throw new SocketException(String.format("Handshaking failed due to timeout of %d sec.", this.socket.getSoTimeout()));
      }
   }

   public final void setReadTimeout(int timeout) throws SocketException {
      this.socket.setSoTimeout(timeout);
   }

   public final String getRemoteAddress() {
      return this.socket.getRemoteSocketAddress().toString();
   }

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
         StringBuilder message = new StringBuilder("sent data length : ");
         message.append(length);
         message.append(" to: ");
         message.append(this.socket.getRemoteSocketAddress());
         message.append(" from: ");
         message.append(this.socket.getLocalPort());
         Log.d("PseudoTLSSocket", message.toString());
      }
   }

   public final int readData(byte[] data) throws IOException {
      if(data.length < 5) {
         throw new IOException("Read Length too short. Length can not be less than 5");
      } else {
         try {
            InputStream in = this.socket.getInputStream();
            int readBytes = 0;
            // The whole header is read; a stream that ends first is an EOFException
            new DataInputStream(in).readFully(data, 0, 5);
            int recordLength = 65280 & data[3] << 8 | data[4] & 255;
            if(SIPProvider.debugEnabled) {
               StringBuilder message = new StringBuilder(" Data to read: ");
               message.append(recordLength);
               message.append(" data : ");
               message.append(Integer.toHexString(data[3]));
               message.append(" ");
               message.append(Integer.toHexString(data[4]));
               Log.d("PseudoTLSSocket", message.toString());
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
               StringBuilder message = new StringBuilder("data read: ");
               message.append(readBytes);
               message.append(" tls length: ");
               message.append(recordLength);
               message.append(" from: ");
               message.append(this.socket.getRemoteSocketAddress());
               Log.d("PseudoTLSSocket", message.toString());
            }

            return readBytes;
         } catch (SocketTimeoutException e) {
            StringBuilder message = new StringBuilder("SocketTimeoutException reading data from: ");
            message.append(this.socket.getRemoteSocketAddress());
            message.append(" LocalPort: ");
            message.append(this.socket.getLocalPort());
            message.append(" Message: ");
            message.append(e.getMessage());
            throw new SocketTimeoutException(message.toString());
         } catch (IOException e) {
            StringBuilder message = new StringBuilder("IOException reading data from: ");
            message.append(this.socket.getRemoteSocketAddress());
            message.append(" LocalPort: ");
            message.append(this.socket.getLocalPort());
            message.append(" Message: ");
            message.append(e.getMessage());
            throw new IOException(message.toString());
         }
      }
   }

   public final void close() throws IOException {
      if(SIPProvider.debugEnabled) {
         StringBuilder message = new StringBuilder("Closing Socket remote address: ");
         message.append(this.socket.getRemoteSocketAddress());
         message.append(" Local Port: ");
         message.append(this.socket.getLocalPort());
         Log.d("PseudoTLSSocket", message.toString());
      }

      this.socket.close();
   }
}
