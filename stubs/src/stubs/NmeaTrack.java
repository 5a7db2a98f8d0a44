// Stand-in for the output of a GPS receiver: the NMEA 0183 sentences of a short track,
// stubs/gps-track.nmea (one sentence a line, each fix a $GPGGA and a $GPRMC), read as a byte stream
// that starts again at the top after the last line. Like a receiver it sends one fix a second: after
// each $GPRMC the next byte comes a second later. It sends only while switched on (receivers on a
// phone's AT port wait for a start command); read() then blocks. Served by the comm: stand-in and by
// the Bluetooth GPS stand-in (stubs.BluetoothGps).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NmeaTrack extends InputStream {
    /** The track, relative to the folder the emulator runs in (the project's, as run.sh and the tests do). */
    static final String FILE = "stubs/gps-track.nmea";

    private final List<byte[]> sentences = new ArrayList<byte[]>();
    private int line;
    private int pos;
    private boolean sending;
    private boolean closed;

    public NmeaTrack(boolean sending) throws IOException {
        for (String s : Files.readAllLines(Paths.get(FILE), StandardCharsets.US_ASCII)) {
            if (s.trim().length() > 0) {
                sentences.add((s.trim() + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
        this.sending = sending;
    }

    /** Switches the output on or off (the $STA and $STO commands). */
    public synchronized void setSending(boolean on) {
        sending = on;
        notifyAll();
    }

    public synchronized int read() throws IOException {
        try {
            if (pos == sentences.get(line).length) {
                boolean fixDone = new String(sentences.get(line), 0, 6, StandardCharsets.US_ASCII).equals("$GPRMC");
                line = (line + 1) % sentences.size();
                pos = 0;
                for (long end = System.currentTimeMillis() + (fixDone ? 1000 : 0), left;
                        !closed && (left = end - System.currentTimeMillis()) > 0; ) {
                    wait(left);
                }
            }
            while (!sending && !closed) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (closed) {
            throw new IOException("closed");
        }
        return sentences.get(line)[pos++] & 0xff;
    }

    /** At least one byte, and no more than the rest of the current sentence. */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        b[off] = (byte) read();
        int n = 1;
        byte[] s = sentences.get(line);
        while (n < len && pos < s.length) {
            b[off + n++] = s[pos++];
        }
        return n;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
