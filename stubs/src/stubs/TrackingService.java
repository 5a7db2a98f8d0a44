// Stand-in for the web-tracking and friends service at http://www.gmap-track.com/api (v=1.05,
// out=xml) that the tracking account of settings page 22, the GPS upload and the friends layer use.
// The accounts are the lines of stubs/tracking-users.txt, the friends those of
// stubs/tracking-friends.txt (read from the working directory, as run.sh and the tests use it; see
// the files for their line formats). Sessions and positions are kept in memory from the requests:
// one session a user, so a new login ends the user's earlier session.
//
// m=login&user=&tid=: <gmaptrack><text>session id</text></gmaptrack> for a known user with the
//   right PIN, else <gmaptrack><result isError="yes"/><text>reason</text></gmaptrack> (the error
//   reply of every method, also for an unknown session).
// m=location.set&sid=&lon=&lat=[&spd=km/h][&hd=degrees][&alt=m]: keeps the position of the
//   session's user, with the time; <gmaptrack><text>OK</text></gmaptrack>.
// m=friend.list&sid=: <users totalCount="N"><user username= fullname= email=/>...</users>, the
//   session user's friends.
// m=location.get.friends&sid=[&add=user]&BBOX=lon,lat,lon,lat (any two opposite corners) and
//   m=location.get.fp (the same, [&limit=N]): <points totalCount="N"><point user= lat= lon= spd=
//   hd= alt= tm= ago=/>...</points>, the kept positions inside the box of the session's user and
//   friends (fp: also of every user whose positions are public), then the one of the add user
//   wherever it is, when that user is among them; limit counts the points in the box.
package stubs;

import static stubs.WebServer.XML_HEAD;
import static stubs.WebServer.lines;
import static stubs.WebServer.numbers;
import static stubs.WebServer.position;
import static stubs.WebServer.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackingService implements WebServer.Service {
    static final Path USERS = Paths.get("stubs", "tracking-users.txt");
    static final Path FRIENDS = Paths.get("stubs", "tracking-friends.txt");

    /** One line of tracking-users.txt. */
    static class Account {
        String user, pin, fullName, email;
        boolean isPublic;
        List<String> friends = new ArrayList<String>();
    }

    /** The last position a user sent: degrees, km/h, degrees, m, and when. */
    static class Position {
        double lat, lon, speed, heading, altitude;
        long time;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Position> positions = new HashMap<String, Position>();
    private final SecureRandom random = new SecureRandom();

    public static void register(WebServer web) throws IOException {
        web.register("www.gmap-track.com/api", new TrackingService());
    }

    TrackingService() throws IOException {
        for (String[] f : lines(USERS, "\\|")) {
            if (f.length >= 5) {
                Account a = new Account();
                a.user = f[0].trim().toLowerCase(Locale.ROOT);
                a.pin = f[1].trim();
                a.fullName = f[2].trim();
                a.email = f[3].trim();
                a.isPublic = f[4].trim().equalsIgnoreCase("yes");
                accounts.put(a.user, a);
            }
        }
        for (String[] f : lines(FRIENDS, "\\s+")) {
            Account a = accounts.get(f[0].toLowerCase(Locale.ROOT));
            for (int i = 1; a != null && i < f.length; i++) {
                a.friends.add(f[i].toLowerCase(Locale.ROOT));
            }
        }
    }

    public synchronized byte[] answer(String url, Map<String, String> q, byte[] body) {
        String m = q.get("m");
        if (!"1.05".equals(q.get("v")) || m == null) {
            return null;
        }
        String reply;
        if (m.equals("login")) {
            reply = login(q.get("user"), q.get("tid"));
        } else {
            String user = q.get("sid") == null ? null : sessions.get(q.get("sid"));
            if (user == null) {
                reply = error("Not logged in");
            } else if (m.equals("location.set")) {
                reply = store(user, q);
            } else if (m.equals("friend.list")) {
                reply = friendList(accounts.get(user));
            } else if (m.equals("location.get.friends") || m.equals("location.get.fp")) {
                reply = locations(accounts.get(user), m.endsWith(".fp"), q);
            } else {
                reply = error("Unknown method " + m);
            }
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    static String error(String text) {
        return XML_HEAD + "<gmaptrack><result isError=\"yes\"/><text>"
                + xml(text) + "</text></gmaptrack>\n";
    }

    static String ok(String text) {
        return XML_HEAD + "<gmaptrack><text>" + xml(text) + "</text></gmaptrack>\n";
    }

    String login(String user, String pin) {
        Account a = user == null ? null : accounts.get(user.toLowerCase(Locale.ROOT));
        if (a == null || !a.pin.equals(pin)) {
            return error("Wrong user name or PIN");
        }
        sessions.values().remove(a.user);
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, a.user);
        return ok(sid);
    }

    String store(String user, Map<String, String> q) {
        Position p = new Position();
        try {
            p.lat = Double.parseDouble(q.get("lat"));
            p.lon = Double.parseDouble(q.get("lon"));
            p.speed = q.containsKey("spd") ? Double.parseDouble(q.get("spd")) : 0;
            p.heading = q.containsKey("hd") ? Double.parseDouble(q.get("hd")) : 0;
            p.altitude = q.containsKey("alt") ? Double.parseDouble(q.get("alt")) : 0;
        } catch (RuntimeException e) {
            return error("Bad position");
        }
        p.time = System.currentTimeMillis();
        positions.put(user, p);
        return ok("OK");
    }

    String friendList(Account a) {
        StringBuilder users = new StringBuilder();
        int n = 0;
        for (String name : a.friends) {
            Account f = accounts.get(name);
            if (f != null) {
                n++;
                users.append("<user username=\"").append(xml(f.user)).append("\" fullname=\"").append(xml(f.fullName))
                        .append("\" email=\"").append(xml(f.email)).append("\"/>\n");
            }
        }
        return XML_HEAD + "<users totalCount=\"" + n + "\">\n" + users + "</users>\n";
    }

    String locations(Account a, boolean withPublic, Map<String, String> q) {
        double[] box;
        try {
            box = numbers(q.get("BBOX"), ",");
        } catch (RuntimeException e) {
            return error("Bad BBOX");
        }
        if (box.length < 4) {
            return error("Bad BBOX");
        }
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        List<String> shown = new ArrayList<String>();
        for (Account other : accounts.values()) {
            Position p = positions.get(other.user);
            if (p != null && shown.size() < limit && visible(a, other, withPublic)
                    && p.lon >= Math.min(box[0], box[2]) && p.lon <= Math.max(box[0], box[2])
                    && p.lat >= Math.min(box[1], box[3]) && p.lat <= Math.max(box[1], box[3])) {
                shown.add(other.user);
            }
        }
        String add = q.get("add") == null ? null : q.get("add").toLowerCase(Locale.ROOT);
        if (add != null && !shown.contains(add) && positions.containsKey(add) && accounts.containsKey(add)
                && visible(a, accounts.get(add), withPublic)) {
            shown.add(add);
        }
        StringBuilder points = new StringBuilder();
        for (String user : shown) {
            Position p = positions.get(user);
            points.append(position(user, p.lat, p.lon, p.speed, p.heading, p.altitude, p.time));
        }
        return XML_HEAD + "<points totalCount=\"" + shown.size() + "\">\n" + points
                + "</points>\n";
    }

    /** Whether a may see where other is: the user, a friend, or (fp) anyone public. */
    static boolean visible(Account a, Account other, boolean withPublic) {
        return other == a || a.friends.contains(other.user) || withPublic && other.isPublic;
    }
}
