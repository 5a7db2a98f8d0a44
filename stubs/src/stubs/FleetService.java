// Stand-in for the fleet-tracking service (main and demo server, TrackingEndpoints.trackingUrls)
// and for the application server's account check c2c.php that MapLayer calls when tracking starts.
// The known accounts are the lines "user pin" of stubs/fleet-users.txt (read from the working
// directory, as run.sh and the tests use it).
//
// GET <tracking url>?user=&tid=&name=[&lat=&lon=]: line 1 is "0", or "0 <time>" when a position
// was kept, or an error text for an unknown user or wrong PIN; then one line "lat|lon|name|time"
// for each other known user whose last position this server keeps. Each server keeps its own.
// GET http://www.app-server.example/c2c.php?user=&tid=: "0" for a known user, else "1".
package stubs;

import static stubs.WebServer.fmt;
import static stubs.WebServer.lines;
import static stubs.WebServer.utc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class FleetService implements WebServer.Service {
    static final Path USERS = Paths.get("stubs", "fleet-users.txt");

    /** The last report of a user: position (decimal degrees text), name and time. */
    static class Position {
        String lat, lon, name, time;
    }

    private final Map<String, String> pins;
    private final Map<String, Position> positions = new LinkedHashMap<String, Position>();

    FleetService(Map<String, String> pins) {
        this.pins = pins;
    }

    public static void register(WebServer web) throws IOException {
        final Map<String, String> pins = users();
        web.register("www.fleet-service.example/web/tracking", new FleetService(pins));
        web.register("www.fleet-service-dev.example/web/tracking", new FleetService(pins));
        web.register("www.app-server.example/c2c.php",
                (url, q, body) -> (pins.containsKey(q.get("user")) ? "0" : "1").getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> users() throws IOException {
        Map<String, String> pins = new LinkedHashMap<String, String>();
        for (String[] f : lines(USERS, "\\s+")) {
            if (f.length == 2) {
                pins.put(f[0], f[1]);
            }
        }
        return pins;
    }

    public synchronized byte[] answer(String url, Map<String, String> q, byte[] body) {
        String user = q.get("user"), pin = user == null ? null : pins.get(user);
        if (pin == null || !pin.equals(q.get("tid"))) {
            return "Unknown user or wrong PIN".getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder reply = new StringBuilder("0");
        Position own = positions.get(user);
        if (own == null) {
            own = new Position();
        }
        own.name = q.get("name") == null || q.get("name").isEmpty() ? user : q.get("name");
        if (q.get("lat") != null && q.get("lon") != null) {
            own.lat = fmt(Double.parseDouble(q.get("lat")));
            own.lon = fmt(Double.parseDouble(q.get("lon")));
            own.time = utc(System.currentTimeMillis());
            reply.append(' ').append(own.time);
        }
        positions.put(user, own);
        for (Map.Entry<String, Position> e : positions.entrySet()) {
            Position p = e.getValue();
            if (!e.getKey().equals(user) && p.lat != null) {
                reply.append('\n').append(p.lat).append('|').append(p.lon).append('|').append(p.name)
                        .append('|').append(p.time);
            }
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}
