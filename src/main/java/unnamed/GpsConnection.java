/*
 * Opens and closes a serial GPS link named by Settings.connectionMode, using the connection, input
 * and connected fields of BaseGpsReader. connect accepts only comm: URLs at 9600 baud, and falls
 * back to a nokia-prefixed URL when the first is not found. For comm:at or comm:AT ports it also
 * opens an output stream and sends START_COMMAND. disconnect sends STOP_COMMAND when that stream
 * exists, closes everything, clears the fields and can notify a thread waiting on this object.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsConnection extends BaseGpsReader {
   /**
    * Set on the first connect failure so later failures are not logged again.
    */
   private boolean errorReported = false;
   private DataOutputStream commandOut;
   // "$STA\r\n"
   private static final byte[] START_COMMAND = new byte[]{36, 83, 84, 65, 13, 10};
   // "$STO\r\n"
   private static final byte[] STOP_COMMAND = new byte[]{36, 83, 84, 79, 13, 10};

   public synchronized boolean connect() {
      try {
         if (Settings.connectionMode.length() == 0 || !Settings.connectionMode.startsWith("comm:")) {
            return false;
         }

         try {
            this.connection = Connector.open(Settings.connectionMode + ";baudrate=9600");
         } catch (ConnectionNotFoundException e) {
            Log.logException(e, false, "Error connecting to " + Settings.connectionMode);
            // retry with the "nokia" prefixed comm URL
            this.connection = Connector.open("nokia" + Settings.connectionMode);
         }

         this.input = ((StreamConnection)this.connection).openDataInputStream();
         this.connected = true;
         Log.logDebug("(Re-)connected to GPS");
         this.commandOut = null;
         if (Settings.connectionMode.startsWith("comm:at") || Settings.connectionMode.startsWith("comm:AT")) {
            this.commandOut = ((StreamConnection)this.connection).openDataOutputStream();
            this.commandOut.write(START_COMMAND);
            this.commandOut.flush();
            Log.logDebug("Sent start command");
         }
      } catch (Exception e) {
         if (!this.errorReported) {
            this.errorReported = true;
            Log.logException(e, false, "Error connecting to GPS");
         }

         // Tears down any streams already opened without waking waiters, so connect returns false.
         this.disconnect(false);
      }

      return this.connected;
   }

   public synchronized void disconnect(boolean wake) {
      try {
         if (this.commandOut != null) {
            this.commandOut.write(STOP_COMMAND);
            this.commandOut.flush();
            Log.logDebug("Sent stop command");
            this.commandOut.close();
         }

         if (this.input != null) {
            this.input.close();
         }

         if (this.connection != null) {
            this.connection.close();
         }
      } catch (IOException e) {
         Log.logException(e, false, "Error closing connection");
      }

      // Cleared even when closing threw, so the next connect starts from nothing.
      this.commandOut = null;
      this.input = null;
      this.connection = null;
      this.connected = false;
      if (wake) {
         this.notify();
      }

   }
}
