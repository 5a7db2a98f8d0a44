package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static text, number, stream and UI helpers. Coordinates are ints in degrees x 1e6, altitude is
 * in millimetres, speed in thousandths of km/h and heading in thousandths of a degree;
 * -1000000000 means "no value".
 */
public class StringUtil {

    private static final int NONE = -1000000000;
    /** Base64 alphabet; its first 62 characters are also the boundary characters. */
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String HEX = "0123456789ABCDEF";

    /** Splits at every sep; empty fields are kept and the result has at least one element. */
    public static String[] split(String s, char sep) {
        return splitLimit(s, sep, 0);
    }

    /** Splits into at most max fields (0 = no limit); the last field keeps the rest verbatim. */
    public static String[] splitLimit(String s, char sep, int max) {
        Vector v = new Vector();
        int i = 0, j;
        while ((max <= 0 || v.size() < max - 1) && (j = s.indexOf(sep, i)) >= 0) {
            v.addElement(s.substring(i, j));
            i = j + 1;
        }
        v.addElement(s.substring(i));
        return toStringArray(v);
    }

    /** Replaces every non-overlapping occurrence of from, left to right. */
    public static String replace(String s, String from, String to) {
        int i = s.indexOf(from), j = 0;
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (; i >= 0; i = s.indexOf(from, j)) {
            sb.append(s.substring(j, i)).append(to);
            j = i + from.length();
        }
        return sb.append(s.substring(j)).toString();
    }

    /** Appends the NMEA hemisphere letter to its value, the input of parseCoordinate. */
    public static String join(String value, String hemisphere) {
        return value + hemisphere;
    }

    /**
     * True for a signed decimal with a '.', as sent in location SMS. Plain integers are
     * rejected so that stray numbers in a message are not taken as coordinates.
     */
    public static boolean isNumber(String s) {
        try {
            parse(s, 0);
            return s.indexOf('.') >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** One byte per char (the low 8 bits). */
    public static byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Keeps only the digits and '+', '*', '#' of a phone number. */
    public static String normalizePhone(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' || "+*#".indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String[] toStringArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Sorts keys ignoring case, moving values along so that each pair stays aligned. */
    public static void sortPairs(String[] keys, String[] values) {
        for (int i = 1; i < keys.length; i++) {
            String k = keys[i], v = values[i], lk = k.toLowerCase();
            int j = i;
            for (; j > 0 && keys[j - 1].toLowerCase().compareTo(lk) > 0; j--) {
                keys[j] = keys[j - 1];
                values[j] = values[j - 1];
            }
            keys[j] = k;
            values[j] = v;
        }
    }

    public static void appendAll(Vector v, Object[] a) {
        for (int i = 0; i < a.length; i++) {
            v.addElement(a[i]);
        }
    }

    /** Decimal text (optional sign, trimmed) times 10^d; extra fraction digits are dropped. */
    public static int parseFixed(String s, int d) {
        long v = parse(s, d);
        if (v != (int) v) {
            throw new NumberFormatException(s);
        }
        return (int) v;
    }

    private static long parse(String s, int d) {
        s = s.trim();
        int n = s.length(), i = 0, dot = -1, digits = 0;
        boolean neg = n > 0 && s.charAt(0) == '-';
        if (n > 0 && (neg || s.charAt(0) == '+')) {
            i++;
        }
        long v = 0;
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c == '.' && dot < 0) {
                dot = 0;
            } else if (c >= '0' && c <= '9') {
                digits++;
                if (dot < d) {
                    v = v * 10 + c - '0';
                    if (dot >= 0) {
                        dot++;
                    }
                }
            } else {
                throw new NumberFormatException(s);
            }
        }
        if (digits == 0) {
            throw new NumberFormatException(s);
        }
        for (i = Math.max(dot, 0); i < d; i++) {
            v *= 10;
        }
        return neg ? -v : v;
    }

    /**
     * Converts NMEA "ddmm.mmmm" or "dddmm.mmmm" followed by the hemisphere letter into decimal
     * degrees with d decimals, negative for S and W: "4807.038N" gives "48.117300".
     */
    public static String parseCoordinate(String s, int d) {
        boolean neg = s.endsWith("S") || s.endsWith("W");
        if (neg || s.endsWith("N") || s.endsWith("E")) {
            s = s.substring(0, s.length() - 1);
        }
        long p = pow10(d), v = parse(s, d);
        v = v / (100 * p) * p + (v % (100 * p) + 30) / 60;
        return formatNumber(neg ? -v : v, d);
    }

    static long pow10(int d) {
        long p = 1;
        while (d-- > 0) {
            p *= 10;
        }
        return p;
    }

    /** v / 10^d with exactly d decimals: (-5,1) gives "-0.5". */
    public static String formatNumber(long v, int d) {
        long p = pow10(d), a = Math.abs(v);
        return (v < 0 ? "-" : "") + a / p + (d > 0 ? "." + Long.toString(a % p + p).substring(1) : "");
    }

    /**
     * Parses user text in degrees x 1e6: plain decimal degrees or up to three fields (degrees,
     * minutes, seconds) separated by spaces or the marks formatCoordinate writes. A leading '-'
     * or an S/W letter makes the value negative.
     */
    public static int parseCoordValue(String s) {
        long t = 0;
        int n = 0, i = 0;
        boolean neg = false;
        s = s.trim() + ' ';
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c >= '0' && c <= '9' || c == '.') {
                continue;
            }
            if (j > i) {
                if (n > 2) {
                    throw new NumberFormatException(s);
                }
                // Sums micro-units of arc seconds.
                t += parse(s.substring(i, j), 6) * (n == 0 ? 3600 : n == 1 ? 60 : 1);
                n++;
            }
            i = j + 1;
            if ("-SsWw".indexOf(c) >= 0) {
                neg = true;
            } else if (" \u00b0'\"+NnEe".indexOf(c) < 0) {
                throw new NumberFormatException(s);
            }
        }
        if (n == 0 || t > 648000000000L) {
            throw new NumberFormatException(s);
        }
        t = (t + 1800) / 3600;
        return (int) (neg ? -t : t);
    }

    /** Editable signed text in the current coordinate format, e.g. "-48 7.03800". */
    public static String formatCoordValue(int v) {
        return (v < 0 ? "-" : "") + coord(v, "   ");
    }

    /** Unsigned magnitude in the current coordinate format followed by N/S or E/W. */
    public static String formatCoordinate(int v, boolean lat, boolean hemisphere) {
        if (v == NONE) {
            return notAvailable();
        }
        String s = coord(v, "\u00b0'\"");
        return hemisphere ? s + "NSEW".charAt((lat ? 0 : 2) + (v < 0 ? 1 : 0)) : (v < 0 ? "-" : "") + s;
    }

    /**
     * Settings.coordinateFormat 0: "48.117300", 1: "48 7.03800" (minutes), 2: "48 7 2.280"
     * (seconds), with marks supplying the degree, minute and second signs. The decimals make
     * parseCoordValue give back the same value.
     */
    private static String coord(int v, String marks) {
        v = Math.abs(v);
        int r = v % 1000000, f = Settings.coordinateFormat;
        String s = f == 0 ? formatNumber(v, 6) : v / 1000000 + marks.substring(0, 1)
            + (f == 1 ? formatNumber(r * 6L, 5) : r * 6 / 100000 + marks.substring(1, 2) + formatNumber(r * 36 / 10 % 60000, 3));
        return (s + marks.charAt(f)).trim();
    }

    private static String notAvailable() {
        return "(" + Localization.getMessage(186) + ')';
    }

    /** Millimetres as whole metres or feet (Settings.metricUnits = metric). */
    public static String formatAltitude(int mm) {
        return mm == NONE ? notAvailable() : Settings.metricUnits ? mm / 1000 + " m" : mm * 10L / 3048 + " ft";
    }

    /** Thousandths of km/h as km/h or mph with one decimal. */
    public static String formatSpeed(int v) {
        return v == NONE ? notAvailable() : Settings.metricUnits ? formatNumber(v / 100, 1) + " km/h"
            : formatNumber(v * 10000L / 1609344, 1) + " mph";
    }

    /** Thousandths of a degree as whole degrees. */
    public static String formatHeading(int v) {
        return v == NONE ? notAvailable() : v / 1000 + "\u00b0";
    }

    /** Millimetres, shown like an altitude. */
    public static String formatAccuracy(int mm) {
        return formatAltitude(mm);
    }

    /** Local time of day as HH:MM:SS; touches neither Settings nor Localization. */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        // "1HHMMSS" keeps the leading zeros.
        String s = Integer.toString(1000000 + (c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE)) * 100
            + c.get(Calendar.SECOND));
        return s.substring(1, 3) + ':' + s.substring(3, 5) + ':' + s.substring(5);
    }

    /**
     * True when the trimmed field text is an int within min..max. Non-numeric text gives false,
     * or a NumberFormatException when strict is set.
     */
    public static boolean isInRange(TextField f, int min, int max, boolean strict) {
        try {
            int v = Integer.parseInt(f.getString().trim());
            return v >= min && v <= max;
        } catch (NumberFormatException e) {
            if (strict) {
                throw e;
            }
            return false;
        }
    }

    /**
     * The quoted value after the first key: the character after key (the opening quote) is
     * skipped and the text runs up to end. Null when key or end is missing.
     */
    public static String extractValue(String src, String key, String end) {
        int i = src.indexOf(key), j;
        if (i < 0) {
            return null;
        }
        i += key.length() + 1;
        j = src.indexOf(end, i);
        return j < 0 ? null : src.substring(i, j);
    }

    /**
     * Inner text of the first &lt;tag&gt; element (attributes allowed), or null when xml is null
     * or the element is missing. The two flags are unused.
     */
    public static String getElement(String xml, String tag, boolean unused1, boolean unused2) {
        if (xml == null) {
            return null;
        }
        for (int i = xml.indexOf('<' + tag); i >= 0; i = xml.indexOf('<' + tag, i + 1)) {
            int j = i + tag.length() + 1;
            char c = j < xml.length() ? xml.charAt(j) : 'x';
            if (c <= ' ' || c == '>' || c == '/') {
                j = xml.indexOf('>', j);
                if (j < 0) {
                    return null;
                }
                if (xml.charAt(j - 1) == '/') {
                    return "";
                }
                int k = xml.indexOf("</" + tag + '>', j);
                return k < 0 ? null : xml.substring(j + 1, k);
            }
        }
        return null;
    }

    /** UTF-8, or the default encoding when UTF-8 is not supported. */
    public static String bytesToString(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /** Reads to the end and closes the stream. */
    public static byte[] readStream(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No stream");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static Reader getReader(InputStream in) throws IOException {
        return new InputStreamReader(in, "UTF-8");
    }

    /** A line without its '\n' and trailing '\r', or null at the end of the stream. */
    public static String readLine(Reader r) throws IOException {
        return readLine(r, null);
    }

    /** A line of ISO-8859-1 bytes; EOFException when the stream ends before any byte. */
    public static String readLine(InputStream in) throws IOException {
        String s = readLine(null, in);
        if (s == null) {
            throw new EOFException();
        }
        return s;
    }

    private static String readLine(Reader r, InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = r != null ? r.read() : in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        int n = sb.length();
        if (c == -1 && n == 0) {
            return null;
        }
        if (n > 0 && sb.charAt(n - 1) == '\r') {
            sb.setLength(n - 1);
        }
        return sb.toString();
    }

    /** Skips exactly n bytes; EOFException when the stream ends first. */
    public static void skipFully(InputStream in, int n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                k = 1;
            }
            n -= k;
        }
    }

    /** Form encoding: A-Z a-z 0-9 - _ . * kept, space as '+', others as %XX of the UTF-8 bytes. */
    public static String urlEncode(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Lower-case host of "scheme://host[:port]/...", without the port. */
    public static String hostOf(String url) {
        int i = url.indexOf("://") + 3;
        if (i < 3) {
            i = 0;
        }
        int j = i;
        while (j < url.length() && "/:?".indexOf(url.charAt(j)) < 0) {
            j++;
        }
        return url.substring(i, j).toLowerCase();
    }

    /** Base64 of user:pass for Basic authentication, or null without a user name. */
    public static String encodeCredentials(String user, String pass) {
        if (user == null || user.length() == 0) {
            return null;
        }
        byte[] b = toBytes(user + ':' + pass);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0)
                | (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
            // A group of r remaining bytes gives r + 1 characters, then '=' padding.
            for (int j = 0; j < 4; j++) {
                sb.append(i + j <= b.length ? B64.charAt(n >> 18 - 6 * j & 63) : '=');
            }
        }
        return sb.toString();
    }

    /** A random multipart boundary of 24 letters and digits after "----". */
    public static String randomBoundary() {
        Random r = new Random();
        StringBuffer sb = new StringBuffer("----");
        for (int i = 0; i < 24; i++) {
            sb.append(B64.charAt(r.nextInt(62)));
        }
        return sb.toString();
    }

    /**
     * Empties the old form (so its items can be appended again) and returns a new form with the
     * given items, commands and listener.
     */
    public static Form buildForm(Form old, String title, Item[] items, Command[] cmds, CommandListener l) {
        if (old != null) {
            old.deleteAll();
        }
        Form f = new Form(title);
        for (int i = 0; i < items.length; i++) {
            f.append(items[i]);
        }
        for (int i = 0; i < cmds.length; i++) {
            f.addCommand(cmds[i]);
        }
        f.setCommandListener(l);
        return f;
    }

    /** Deletes every element one by one (MIDP 1 has no deleteAll). */
    public static void clearList(List l) {
        while (l.size() > 0) {
            l.delete(l.size() - 1);
        }
    }

    /**
     * Word-wraps text into lines no wider than width, breaking over-long words. At most max lines
     * (0 = no limit); empty text gives none.
     */
    public static String[] wrapLines(String text, Font f, int width, int max) {
        Vector v = new Vector();
        int n = text.length(), i = 0;
        while (max <= 0 || v.size() < max) {
            while (i < n && text.charAt(i) == ' ') {
                i++;
            }
            if (i == n) {
                break;
            }
            int j = i, space = -1;
            for (; j < n; j++) {
                if (text.charAt(j) == ' ') {
                    space = j;
                }
                if (f.substringWidth(text, i, j - i + 1) > width) {
                    break;
                }
            }
            int end = j == n ? n : space > i ? space : Math.max(j, i + 1);
            v.addElement(text.substring(i, end).trim());
            i = end;
        }
        return toStringArray(v);
    }

    /** The w x h part of src at x,y. */
    public static Image cropImage(Image src, int x, int y, int w, int h) {
        return Image.createImage(src, x, y, w, h, Sprite.TRANS_NONE);
    }

    /** Tile col,row of a sheet of w x h tiles. */
    public static Image extractTile(Image sheet, int w, int col, int row, int h) {
        return cropImage(sheet, col * w, row * h, w, h);
    }

    /** Frame i of a horizontal strip of count equal frames. */
    public static Image markerFrame(Image strip, int count, int i) {
        int w = strip.getWidth() / count;
        return cropImage(strip, i * w, 0, w, strip.getHeight());
    }
}
