// Stand-in for a phone's serial ports (MIDP 2.0 CommConnection, "comm:<port>[;<option>=<value>...]"),
// which MicroEmulator lacks: it opens the "comm" scheme with org.microemu.cldc.comm.Connection. A GPS
// receiver is attached to each port named in the system property microedition.commports (the names
// the MIDlet offers; case does not matter); it sends the NMEA track of stubs.NmeaTrack. Any other port
// does not exist. A receiver on an "AT" port (a phone's modem port) sends only between the "$STA" and
// "$STO" commands written to the port, the others from the start.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import stubs.NmeaTrack;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        String port = parts[0];
        int baudRate = 19200;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                baudRate = Integer.parseInt(parts[i].substring(9));
            }
        }
        String ports = System.getProperty("microedition.commports", "");
        for (String p : ports.split(",")) {
            if (p.trim().length() > 0 && p.trim().equalsIgnoreCase(port)) {
                return new Port(port, baudRate);
            }
        }
        throw new IOException("No such port: " + port);
    }

    static class Port implements CommConnection {
        private final NmeaTrack track;
        private int baudRate;

        Port(String port, int baudRate) throws IOException {
            this.baudRate = baudRate;
            track = new NmeaTrack(!port.toUpperCase().startsWith("AT"));
        }

        public int getBaudRate() {
            return baudRate;
        }

        public int setBaudRate(int baudrate) {
            int old = baudRate;
            baudRate = baudrate;
            return old;
        }

        public InputStream openInputStream() {
            return track;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(track);
        }

        /** Commands are lines; "$STA" starts the receiver's output, "$STO" stops it. */
        public OutputStream openOutputStream() {
            return new OutputStream() {
                private final StringBuilder command = new StringBuilder();

                public void write(int b) {
                    if (b != '\n') {
                        command.append((char) b);
                        return;
                    }
                    String c = command.toString().trim();
                    command.setLength(0);
                    if (c.equals("$STA")) {
                        track.setSending(true);
                    } else if (c.equals("$STO")) {
                        track.setSending(false);
                    }
                }
            };
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
            track.close();
        }
    }
}
