/*
 * Runs one network session on its own thread. run() opens a TCP connection to the host and port in
 * the PlatformConfig, wraps its streams, and then runs a handshake that authenticate() picks from
 * the config title: send stored IV or key bytes, then check a short reply. Any failure goes
 * through fail(), which records the FailureType, tells the FailureListener and closes the socket
 * through close(). The closed flag makes shutdown run at most once, and it lets IO errors caused
 * by that shutdown pass without a second failure. Other code writes through send() and reads
 * through getInput().
 */
package com.elrario.sdk.session;

import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.config.PlatformConfig;
import com.elrario.sdk.log.Logger2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class SocketWorker extends Thread {

   /**
    * Set by fail(), by send() errors and by markFailed(). It stays separate from closed, because a
    * cancelled session can be closed without failing.
    */
   private boolean failed;
   private boolean closed;
   private Socket socket;
   private DataOutputStream output;
   private DataInputStream input;
   private PlatformConfig config;
   /**
    * Null until the first fail(). run() and authenticate() test it to skip the later steps once
    * something has gone wrong.
    */
   private FailureType failure;
   private SessionType sessionType;
   private FailureListener callback;
   private CancelFlag monitor;
   // Delta table used by decode() to build the obfuscated strings
   private static final byte[] STRING_TABLE = new byte[]{};
   /**
    * Not final. It is ANDed with constants to form decode() arguments, so 249 & 47 gives 41.
    */
   private static int mask = 249;


   /**
    * The thread name comes from decode(). The fields are reset to defaults and then set from the
    * arguments, and the config, callback and monitor are used later without null checks.
    */
   public SocketWorker(PlatformConfig config, SessionType sessionType, FailureListener callback, CancelFlag monitor) {
      super(decode(-STRING_TABLE[84], STRING_TABLE[60], 411));
      this.failed = false;
      this.closed = false;
      this.socket = null;
      this.output = null;
      this.input = null;
      this.config = null;
      this.failure = null;
      this.sessionType = null;
      this.callback = null;
      this.monitor = null;
      this.config = config;
      this.sessionType = sessionType;
      this.callback = callback;
      this.monitor = monitor;
   }

   public final PlatformConfig getConfig() {
      return this.config;
   }

   public final DataInputStream getInput() {
      return this.input;
   }

   public final FailureType getFailure() {
      return this.failure;
   }

   public final void fail(FailureType reason) {
      // The listener is called before failed is set and before close(), so it runs while the
      // socket is still open.
      this.failure = reason;
      this.callback.onFailure(reason);
      this.failed = true;
      Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[20], 367));
      this.close();
   }

   public final void send(byte[] bytes) {
      try {
         this.output.write(bytes);
         this.output.flush();
      } catch (SocketException e) {
         if (!this.closed) {
            this.fail(FailureType.NETWORK_ERROR);
         }

         this.failed = true;
      } catch (Exception e) {
         Logger2.logExceptionWithMessage(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[278], 521), e);
         this.fail(FailureType.SERVER_ERROR);
         this.failed = true;
      }

   }

   private boolean handshakeWithIv() throws IOException {
      boolean success = false;
      byte[] ivBytes = SdkSettings.INSTANCE.getIvBytes();
      // With no IV bytes, the method returns false without calling fail(), and authenticate() then
      // reports AUTH_ERROR.
      if (ivBytes == null) {
         Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], -STRING_TABLE[524], mask & 960));
      } else {
         this.output.write(ivBytes);
         this.output.flush();
         success = true;
         // The length is read as a signed short, so the reply bytes 0xFF 0xFF give -1, which is
         // below 2 and rejected. The event and mode bytes are still read, so the whole reply is
         // consumed.
         short len = this.input.readShort();
         if (len < 2) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[17] | 32, (STRING_TABLE[17] | 32) | 86) + len);
            success = false;
         }

         byte eventByte = this.input.readByte();
         if (eventByte != 0) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[4], 314) + eventByte);
            success = false;
         }

         byte modeByte = this.input.readByte();
         if (modeByte != 0) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), decode(STRING_TABLE[123], mask & 47, 537) + modeByte);
            success = false;
         }

         // fail() closes the socket. The setSoTimeout call below then throws on the closed socket,
         // and authenticate() ignores that IOException because closed is now set.
         if (!success) {
            this.fail(FailureType.AUTH_ERROR);
         }

         // Raises the read timeout from the 5-second connect-phase value to 45 seconds for the
         // rest of the session.
         this.socket.setSoTimeout(45000);
      }

      return success;
   }

   private boolean handshakeWithKey() throws IOException {
      boolean success = false;
      byte[] keyBytes = SdkSettings.INSTANCE.getKeyBytes();
      if (keyBytes == null) {
         Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[17] | 42, 150));
      } else {
         this.output.write(keyBytes);
         this.output.flush();
         success = true;
         // Masking with 0xFFFF reads the length as unsigned, so 0xFF 0xFF gives 65535. Only
         // exactly 2 is accepted here, which is stricter than the "at least 2" check on the IV
         // path.
         long len = this.input.readShort() & '\uffff';
         if (len != 2L) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], -STRING_TABLE[268], 428) + len);
            success = false;
         }

         byte eventByte = this.input.readByte();
         if (eventByte != 0) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[269], 466) + eventByte);
            success = false;
         }

         byte modeByte = this.input.readByte();
         if (modeByte != 0) {
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[34], mask & 1006) + modeByte);
            success = false;
         }

         if (!success) {
            this.fail(FailureType.AUTH_ERROR);
         }

         this.socket.setSoTimeout(45000);
      }

      return success;
   }

   private void authenticate() {
      // Skipped when connecting or opening the streams has already recorded a failure.
      if (this.failure == null) {
         Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[20], 101));

         try {
            // A title that matches either decoded string uses the key handshake. Every other title
            // uses the IV handshake.
            if (!this.config.title.equals(decode(STRING_TABLE[171], STRING_TABLE[64], 464)) && !this.config.title.equals(decode(STRING_TABLE[526] - 1, STRING_TABLE[64], mask & 47))) {
               if (this.handshakeWithIv()) {
                  Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[27], 398));
               } else {
                  Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[124], mask & 343));
                  this.fail(FailureType.AUTH_ERROR);
               }
            } else if (this.handshakeWithKey()) {
               Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[27], 398));
            } else {
               Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[124], mask & 343));
               this.fail(FailureType.AUTH_ERROR);
            }
         } catch (IOException e) {
            // IO errors after close() come from the shutdown itself, such as a cancel or a fail()
            // inside the handshake, so they are not reported again.
            if (!this.closed) {
               Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], -STRING_TABLE[299], 276) + e.getMessage());
               this.fail(FailureType.NETWORK_ERROR);
            }
         } catch (Exception e) {
            Logger2.logException(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), e);
            this.fail(FailureType.NETWORK_ERROR);
         }

      }
   }

   @Override
   public final void run() {
      try {
         Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[193], 384) + this.config.label + decode(STRING_TABLE[153], STRING_TABLE[17], STRING_TABLE[17] | 578) + this.config.priority + decode(STRING_TABLE[193], STRING_TABLE[64], STRING_TABLE[64] | 424));
         this.socket = new Socket();
         this.socket.setKeepAlive(true);
         // This short timeout covers only the connect phase. The handshakes raise it to 45000 ms
         // once they finish.
         this.socket.setSoTimeout(5000);
         this.socket.setSoLinger(false, 0);
         // label is used as the host name and priority as the port, and the connect waits up to 30
         // seconds.
         this.socket.connect(new InetSocketAddress(this.config.label, this.config.priority), 30000);
      } catch (IOException e) {
         StringWriter writer = new StringWriter();
         e.printStackTrace(new PrintWriter(writer));
         Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[136], STRING_TABLE[16]) + writer.toString());
         this.fail(FailureType.NETWORK_ERROR);
      }

      if (this.failure == null) {
         try {
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(this.socket.getInputStream());
         } catch (IOException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            Logger2.warn(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[382], -STRING_TABLE[300]) + writer.toString());
            // An error while wrapping the streams is reported as USER_CANCELLED, not as
            // NETWORK_ERROR.
            this.fail(FailureType.USER_CANCELLED);
         }

         if (this.failure == null) {
            Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[27], STRING_TABLE[149]) + this.config.label + decode(STRING_TABLE[153], STRING_TABLE[17], STRING_TABLE[17] | 578) + this.config.priority);
         }
      }

      // fail() has already closed the socket on the paths above, so this block runs only after a
      // successful connect.
      if (!this.closed) {
         // A cancel closes the socket, but authenticate() still runs while failure is null. Its IO
         // on the closed streams then throws and is dropped because closed is set.
         if (this.monitor.isCancelled()) {
            this.close();
         }

         this.authenticate();
      }

   }

   public final void close() {
      // The guard makes close() run once, even though fail() and the cancel check can both reach
      // it.
      if (!this.closed) {
         this.closed = true;

         // Each step is wrapped by itself so that one failure, such as null streams after a failed
         // connect, does not stop the later steps.
         try {
            this.socket.shutdownInput();
         } catch (Exception ignored) {
         }

         try {
            this.socket.shutdownOutput();
         } catch (Exception ignored) {
         }

         try {
            this.output.close();
         } catch (Exception ignored) {
         }

         try {
            this.input.close();
         } catch (Exception ignored) {
         }

         try {
            this.socket.close();
         } catch (Exception ignored) {
         }

         Logger2.debug(decode(-STRING_TABLE[84], STRING_TABLE[60], 411), this.getLabel() + decode(STRING_TABLE[17], STRING_TABLE[20], 297));
      }

   }

   public final String getLabel() {
      String label = "";
      if (this.sessionType != null) {
         label = this.sessionType.name();
      }

      // With a config, the label has the endpoint and the session type name. Without one, it has
      // only the type name, which is empty when sessionType is null.
      return this.config != null?decode(59, STRING_TABLE[17], STRING_TABLE[17] | 232) + this.config.endpoint + decode(STRING_TABLE[17], STRING_TABLE[17], STRING_TABLE[17] | 314) + label + decode(-STRING_TABLE[272], STRING_TABLE[17], STRING_TABLE[17] | 297):decode(59, STRING_TABLE[64], STRING_TABLE[64] | 460) + label + decode(-STRING_TABLE[272], STRING_TABLE[17], STRING_TABLE[17] | 297);
   }

   public final boolean isClosed() {
      return this.closed;
   }

   public final boolean isFailed() {
      return this.failed;
   }

   public final void markFailed() {
      this.failed = true;
   }

   /**
    * Returns an interned string of length + 1 characters. The first byte is first + 32, and each
    * later byte adds the next table entry, starting at index offset + 5. For example, first 1 and
    * length 0 give one byte of 33, and the table is never read.
    */
   private static String decode(int first, int length, int offset) {
      int index = offset + 4;
      byte[] table = STRING_TABLE;
      first += 32;
      ++length;
      byte[] chars = new byte[length];
      --length;
      int pos = -1;

      while(true) {
         ++pos;
         chars[pos] = (byte)first;
         if(pos == length) {
            // The String constructor with a high byte of 0 maps each byte to the char (byte &
            // 0xFF).
            return (new String(chars, 0)).intern();
         }

         ++index;
         first += table[index];
      }
   }
}
