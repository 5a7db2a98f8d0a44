// Stand-in for the application server's place services that DaltaLio's layer screens call. It
// answers from the places of stubs/places.txt and the trackers of stubs/trackers.txt (read from the
// working directory, as run.sh and the tests use it; see the files for their line formats).
//
// GET http://www.app-server.example/search.php?q=<words>&ll=<lat>,<lon>&spn=<dlat>,<dlon>
//   (the search screen and the local search layer): KML, one Placemark (name, address,
//   phoneNumber, description, Point) for each place whose name, address or description holds every
//   word of q and which lies in the box of size spn around ll, nearest to ll first.
// GET http://www.app-server.example/places.php?BBOX=<west>,<south>,<east>,<north> (the places
//   layer): RSS 2.0, one item (title, description, link, pubDate, geo:Point and, for an area,
//   georss:box "south west north east") for each place in the box.
// GET http://www.app-server.example/route.php?saddr=<lat>,<lon>&daddr=<lat>,<lon> (the route
//   layer): KML with a plain route along straight segments from the start through the places
//   within a corridor of the direct line to the destination: one Placemark with a Point for each
//   step (start, each place passed, arrival), then one Placemark with the LineString.
// GET http://www.app-server.example/trackers.php?id=<id>[,<id>...] (the trackers screen):
//   <points totalCount="N"> with one <point user= lat= lon= spd= hd= alt= tm= ago=/> for each
//   known tracker id asked for; tm and ago come from the time trackers.txt was last changed.
package stubs;

import static stubs.WebServer.XML_HEAD;
import static stubs.WebServer.fmt;
import static stubs.WebServer.lines;
import static stubs.WebServer.numbers;
import static stubs.WebServer.position;
import static stubs.WebServer.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PlacesService {
    static final Path PLACES = Paths.get("stubs", "places.txt");
    static final Path TRACKERS = Paths.get("stubs", "trackers.txt");
    static final String HOST = "www.app-server.example/";

    /** One line of places.txt. box is {south, west, north, east} or null. */
    static class Place {
        double lat, lon;
        String name, address, phone, description;
        double[] box;
    }

    public static void register(WebServer web) {
        web.register(HOST + "search.php", (url, q, body) -> utf8(search(q)));
        web.register(HOST + "places.php", (url, q, body) -> utf8(places(q)));
        web.register(HOST + "route.php", (url, q, body) -> utf8(route(q)));
        web.register(HOST + "trackers.php", (url, q, body) -> utf8(trackers(q)));
    }

    static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static List<Place> load() throws IOException {
        List<Place> places = new ArrayList<Place>();
        for (String[] f : lines(PLACES, "\\|")) {
            if (f.length >= 6) {
                Place p = new Place();
                p.lat = Double.parseDouble(f[0]);
                p.lon = Double.parseDouble(f[1]);
                p.name = f[2];
                p.address = f[3];
                p.phone = f[4];
                p.description = f[5];
                if (f.length > 6 && !f[6].trim().isEmpty()) {
                    p.box = numbers(f[6].trim(), "\\s+");
                }
                places.add(p);
            }
        }
        return places;
    }

    static String search(Map<String, String> q) throws IOException {
        String text = q.get("q");
        if (text == null || q.get("ll") == null) {
            return null;
        }
        final double[] ll = numbers(q.get("ll"), ",");
        double[] spn = q.get("spn") == null ? new double[] {180, 360} : numbers(q.get("spn"), ",");
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        List<Place> found = new ArrayList<Place>();
        for (Place p : load()) {
            String all = (p.name + ' ' + p.address + ' ' + p.description).toLowerCase(Locale.ROOT);
            boolean match = Math.abs(p.lat - ll[0]) <= spn[0] / 2 && Math.abs(lonDiff(p.lon, ll[1])) <= spn[1] / 2;
            for (String w : words) {
                match &= all.contains(w);
            }
            if (match) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparingDouble(p -> km(ll[0], ll[1], p.lat, p.lon)));
        StringBuilder kml = new StringBuilder(XML_HEAD
                + "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><name>" + xml(text) + "</name>\n");
        for (Place p : found) {
            kml.append("<Placemark><name>").append(xml(p.name)).append("</name><address>").append(xml(p.address))
                    .append("</address>");
            if (!p.phone.isEmpty()) {
                kml.append("<phoneNumber>").append(xml(p.phone)).append("</phoneNumber>");
            }
            kml.append("<description>").append(xml(p.description)).append("</description>")
                    .append(point(p.lat, p.lon)).append("</Placemark>\n");
        }
        return kml.append("</Document></kml>\n").toString();
    }

    static String places(Map<String, String> q) throws IOException {
        if (q.get("BBOX") == null) {
            return null;
        }
        double[] b = numbers(q.get("BBOX"), ",");
        String date = rfc822(Files.exists(PLACES) ? Files.getLastModifiedTime(PLACES).toMillis() : 0);
        StringBuilder rss = new StringBuilder(XML_HEAD
                + "<rss version=\"2.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\""
                + " xmlns:georss=\"http://www.georss.org/georss\"><channel><title>Places</title>\n");
        List<Place> all = load();
        for (int i = 0; i < all.size(); i++) {
            Place p = all.get(i);
            if (p.lat >= b[1] && p.lat <= b[3] && lonDiff(p.lon, b[0]) >= 0 && lonDiff(b[2], p.lon) >= 0) {
                rss.append("<item><title>").append(xml(p.name)).append("</title><description>")
                        .append(xml(p.description)).append("</description><link>http://").append(HOST)
                        .append("place.php?id=").append(i + 1).append("</link><pubDate>").append(date)
                        .append("</pubDate><geo:Point><geo:lat>").append(fmt(p.lat)).append("</geo:lat><geo:long>")
                        .append(fmt(p.lon)).append("</geo:long></geo:Point>");
                if (p.box != null) {
                    rss.append("<georss:box>").append(fmt(p.box[0])).append(' ').append(fmt(p.box[1])).append(' ')
                            .append(fmt(p.box[2])).append(' ').append(fmt(p.box[3])).append("</georss:box>");
                }
                rss.append("</item>\n");
            }
        }
        return rss.append("</channel></rss>\n").toString();
    }

    static String route(Map<String, String> q) throws IOException {
        if (q.get("saddr") == null || q.get("daddr") == null) {
            return null;
        }
        final double[] s = numbers(q.get("saddr"), ","), d = numbers(q.get("daddr"), ",");
        double total = km(s[0], s[1], d[0], d[1]);
        // The places passed: those near the direct line, in the order they are reached.
        double corridor = Math.max(2, total * 0.05);
        List<double[]> via = new ArrayList<double[]>();
        List<Place> passed = new ArrayList<Place>();
        for (Place p : load()) {
            double t = along(s, d, p);
            double[] foot = {s[0] + t * (d[0] - s[0]), s[1] + t * (d[1] - s[1])};
            if (t > 0 && t < 1 && km(foot[0], foot[1], p.lat, p.lon) <= corridor) {
                passed.add(p);
            }
        }
        passed.sort(Comparator.comparingDouble(p -> along(s, d, p)));
        via.add(s);
        for (Place p : passed) {
            via.add(new double[] {p.lat, p.lon});
        }
        via.add(d);
        StringBuilder kml = new StringBuilder(XML_HEAD
                + "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><name>Route</name>\n");
        double done = 0;
        for (int i = 0; i < via.size(); i++) {
            double[] a = via.get(i);
            String name;
            if (i == via.size() - 1) {
                name = "Arrive at the destination (" + km1(done) + " km)";
            } else {
                double[] b = via.get(i + 1);
                double leg = km(a[0], a[1], b[0], b[1]);
                name = (i == 0 ? "Head " : "Pass " + passed.get(i - 1).name + ", then head ")
                        + compass(a, b) + " for " + km1(leg) + " km";
                done += leg;
            }
            kml.append("<Placemark><name>").append(xml(name)).append("</name><description>")
                    .append(km1(done)).append(" of ").append(km1(total)).append(" km</description>")
                    .append(point(a[0], a[1])).append("</Placemark>\n");
        }
        kml.append("<Placemark><name>Route</name><LineString><coordinates>");
        for (double[] a : via) {
            kml.append(fmt(a[1])).append(',').append(fmt(a[0])).append(",0 ");
        }
        return kml.append("</coordinates></LineString></Placemark></Document></kml>\n").toString();
    }

    static String trackers(Map<String, String> q) throws IOException {
        if (q.get("id") == null) {
            return null;
        }
        long changed = Files.exists(TRACKERS) ? Files.getLastModifiedTime(TRACKERS).toMillis() : 0;
        List<String> ids = new ArrayList<String>();
        for (String id : q.get("id").split(",")) {
            ids.add(id.trim());
        }
        StringBuilder points = new StringBuilder();
        int n = 0;
        for (String[] f : lines(TRACKERS, "\\|")) {
            if (f.length >= 6 && ids.contains(f[0].trim())) {
                n++;
                points.append(position(f[0].trim(), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]), changed));
            }
        }
        return "<points totalCount=\"" + n + "\">\n" + points + "</points>\n";
    }

    /** Where the foot of p on the line a-d lies: 0 at a, 1 at d (flat, with longitudes scaled). */
    static double along(double[] a, double[] d, Place p) {
        double k = Math.cos(Math.toRadians((a[0] + d[0]) / 2));
        double dx = (d[1] - a[1]) * k, dy = d[0] - a[0], px = (p.lon - a[1]) * k, py = p.lat - a[0];
        double len = dx * dx + dy * dy;
        return len == 0 ? 0 : (px * dx + py * dy) / len;
    }

    static String compass(double[] a, double[] b) {
        double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double deg = Math.toDegrees(Math.atan2((b[1] - a[1]) * k, b[0] - a[0]));
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        return names[(int) Math.floorMod(Math.round(deg / 45), 8)];
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** a - b in degrees of longitude, brought into -180..180. */
    static double lonDiff(double a, double b) {
        double d = (a - b) % 360;
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    static String point(double lat, double lon) {
        return "<Point><coordinates>" + fmt(lon) + ',' + fmt(lat) + ",0</coordinates></Point>";
    }

    static String km1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    static String rfc822(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
