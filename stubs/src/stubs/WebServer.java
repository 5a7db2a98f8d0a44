// Stand-in for every web service DaltaLio calls: one local HTTP server that the emulator's JVM uses
// as its HTTP proxy (http.proxyHost/http.proxyPort), so each URL the app builds reaches it whatever
// its host. Map and overlay tiles are drawn from the map type, zoom, x and y in their URL; the other
// services register the host and path they answer.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class WebServer implements HttpHandler {
    /** One service: the reply body for a request, or null when it has none (404). */
    public interface Service {
        byte[] answer(String url, Map<String, String> query, byte[] body) throws IOException;
    }

    private HttpServer server;
    private final Map<String, Service> services = new HashMap<String, Service>();

    /** Answers every request for http://<hostAndPath>, whatever its query. */
    public void register(String hostAndPath, Service service) {
        services.put(hostAndPath, service);
    }

    /** Starts the server on the given port of this machine (0 picks a free one). */
    public static WebServer start(int port) throws IOException {
        WebServer web = new WebServer();
        web.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        web.server.createContext("/", web);
        AppServer.register(web);
        PlacesService.register(web);
        TrackingService.register(web);
        FleetService.register(web);
        web.server.start();
        return web;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebServer web = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("DaltaLio stand-in web server on localhost:" + web.port());
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            System.out.println(ex.getRequestMethod() + " " + uri + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            Map<String, String> q = query(uri.getRawQuery());
            Service service = services.get(host + uri.getPath());
            byte[] answer = service != null ? service.answer(uri.toString(), q, readAll(ex))
                    : tile(host + uri.getPath(), q);
            if (answer != null) {
                boolean png = answer.length > 3 && answer[1] == 'P' && answer[2] == 'N';
                reply(ex, 200, png ? "image/png" : "text/plain; charset=UTF-8", answer);
            } else {
                reply(ex, 404, "text/plain", ("no stand-in for " + uri).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        return body.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The fields (split at separator) of each line of a stand-in data file that is not blank or a '#' comment. */
    static List<String[]> lines(Path file, String separator) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line.trim().split(separator, -1));
                }
            }
        }
        return lines;
    }

    /** The numbers of a list such as "lat,lon". */
    static double[] numbers(String s, String separator) {
        String[] t = s.trim().split(separator);
        double[] d = new double[t.length];
        for (int i = 0; i < t.length; i++) {
            d[i] = Double.parseDouble(t[i].trim());
        }
        return d;
    }

    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Degrees with 6 decimals. */
    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    static String utc(long millis) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        return time.format(new Date(millis));
    }

    /** A position as the friends layer and the trackers screen read it (PositionScreen), sent at time. */
    static String position(String user, double lat, double lon, double speed, double heading, double altitude, long time) {
        return String.format(Locale.ROOT, "<point user=\"%s\" lat=\"%s\" lon=\"%s\" spd=\"%.1f km/h\" hd=\"%.0f\""
                + " alt=\"%.1f m\" tm=\"%s\" ago=\"%d min\"/>\n", xml(user), fmt(lat), fmt(lon), speed, heading, altitude,
                utc(time), (System.currentTimeMillis() - time) / 60000);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * A tile is any URL carrying x and y with z or zoom, or a quadkey file name "t<digits>.png".
     * Returns null for other URLs.
     */
    static byte[] tile(String hostAndPath, Map<String, String> q) throws IOException {
        String x = q.get("x"), y = q.get("y"), z = q.containsKey("z") ? q.get("z") : q.get("zoom");
        int slash = hostAndPath.lastIndexOf('/');
        String file = hostAndPath.substring(slash + 1);
        if (file.matches("t[0-3]+\\.png")) {
            String key = file.substring(1, file.length() - 4);
            int tx = 0, ty = 0;
            for (int i = 0; i < key.length(); i++) {
                int d = key.charAt(i) - '0';
                tx = tx << 1 | (d & 1);
                ty = ty << 1 | (d >> 1);
            }
            x = String.valueOf(tx);
            y = String.valueOf(ty);
            z = String.valueOf(key.length());
        }
        if (x == null || y == null || z == null) {
            return null;
        }
        // Base maps come from the app's own tile host and are opaque; overlays are transparent.
        boolean base = hostAndPath.startsWith("tiles.daltalio.example/");
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (base) {
            g.setColor(new Color(Color.HSBtoRGB((hostAndPath.hashCode() & 255) / 255f, 0.25f, 0.95f)));
            g.fillRect(0, 0, 256, 256);
        }
        g.setColor(Color.GRAY);
        for (int i = 0; i < 256; i += 64) {
            g.drawLine(i, 0, i, 255);
            g.drawLine(0, i, 255, i);
        }
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 255, 255);
        g.drawString(hostAndPath, 6, base ? 20 : 60);
        g.drawString("z=" + z + " x=" + x + " y=" + y, 6, base ? 40 : 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
