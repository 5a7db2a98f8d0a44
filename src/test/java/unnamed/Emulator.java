package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import org.microemu.app.Headless;

import stubs.WebServer;

/**
 * Starts DaltaLio once per test JVM in MicroEmulator, headless, as run.sh does: the JSR-75 file
 * system, the stand-ins on the classpath and the stand-in web server as the HTTP proxy. Below
 * start, the steps the test classes share, done as a user would do them.
 */
final class Emulator {
    static WebServer web;
    static MapApp app;
    /** The view the first start showed, and its centre tile as it was loaded. */
    static Rect startView;
    static CacheEntry startTile;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized MapApp start() throws Exception {
        if (app == null) {
            web = WebServer.start(0);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(web.port()));
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
            System.setProperty("microedition.pim.version", "1.0");
            System.setProperty("microedition.commports", "COM1");
            Headless.main(new String[] {"--appclassloader", "system", "--impl",
                    "org.microemu.cldc.file.FileSystem", "--impl", "stubs.MotorolaFiles", "--impl",
                    "stubs.BluetoothGps", "com.daltalio.ui.DaltaLio"});
            waitFor(() -> BaseScreen.midlet != null && BaseScreen.midlet.mapView != null
                    && current() == BaseScreen.midlet.mapView);
            app = BaseScreen.midlet;
            startView = app.mapView.view.copy();
            startTile = loaded(tile(0, 0));
        }
        return app;
    }

    /**
     * Shuts the running MapApp down as the Exit step does (state saved in the record store) and
     * starts a new one on the same MIDlet, as a restart of the program would.
     */
    static synchronized MapApp restart() throws Exception {
        app.shutdown();
        final MapApp next = new MapApp(app.midlet);
        next.start();
        waitFor(() -> BaseScreen.midlet == next && current() == next.mapView);
        app = next;
        return next;
    }

    /** The application properties of the JAD, which a test may set before a restart. */
    static Attributes jad() throws Exception {
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        return ((Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    static Displayable current() {
        return BaseScreen.midlet.display.getCurrent();
    }

    static void waitFor(Condition c) throws Exception {
        waitFor(10000, c);
    }

    static void waitFor(long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                Displayable d = current();
                String text = d instanceof Form && ((Form) d).size() > 1
                        ? " " + ((Form) d).get(1) + ((StringItem) ((Form) d).get(1)).getText() : "";
                throw new AssertionError("timed out waiting, showing " + (d == null ? null : d.getTitle()) + text);
            }
            Thread.sleep(20);
        }
    }

    static String msg(int n) {
        return Localization.getMessage(n);
    }

    /** Back on the map. */
    static void showMap() throws Exception {
        // A screen set just before may reach the display after the map: then show the map again.
        for (int i = 0; i < 5 && (i == 0 || current() != app.mapView); i++) {
            app.showMainScreen();
            long end = System.currentTimeMillis() + 2000;
            while (current() != app.mapView && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        shows(app.mapView);
    }

    /** Back on the map, moved to the view (the one a test found). */
    static void showMap(Rect view) throws Exception {
        showMap();
        app.mapView.moveTo(GeoPoint.fromTile(view), view.zoom, view.layer, true, true);
    }

    static void key(int code) {
        app.mapView.keyPressed(code);
    }

    /** Waits for the display to show d (setCurrent takes effect on the event thread). */
    static void shows(Displayable d) throws Exception {
        waitFor(() -> current() == d);
    }

    /** Waits for a screen titled with message n and returns it. */
    static Displayable showing(int n) throws Exception {
        waitFor(() -> current() != null && msg(n).equals(current().getTitle()));
        return current();
    }

    /** Whether the display shows the message screen of MapApp.showMessage with this title and text. */
    static boolean isMessage(String title, String text) {
        Displayable d = current();
        return d instanceof Form && ((Form) d).size() > 1 && (title + "\n").equals(((Form) d).get(0).getLabel())
                && ((Form) d).get(1) instanceof StringItem && ("\n" + text).equals(((StringItem) ((Form) d).get(1)).getText());
    }

    static void message(String title, String text) throws Exception {
        waitFor(() -> isMessage(title, text));
    }

    /** Waits for the alert that begins with message n and returns its text. */
    static String alert(int n) throws Exception {
        waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith(msg(n)));
        return ((Alert) current()).getString();
    }

    /**
     * Chooses the command once the current screen has it (a list's select command: the select
     * key), as the user would with its key.
     */
    static void press(Command c) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        try {
            waitFor(() -> ((Vector<?>) commands.invoke(current())).contains(c) || selectCommand(current()) == c);
        } catch (AssertionError e) {
            throw new AssertionError(c.getLabel() + " not on " + current().getTitle());
        }
        MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess().commandAction(c, current());
    }

    /** The command the select key gives on a list. */
    private static Command selectCommand(Displayable d) throws Exception {
        if (!(d instanceof List)) {
            return null;
        }
        Field select = List.class.getDeclaredField("selCommand");
        select.setAccessible(true);
        return (Command) select.get(d);
    }

    /** Selects entry i of the list and chooses it with the select key. */
    static void select(List list, int i) throws Exception {
        shows(list);
        list.setSelectedIndex(i, true);
        press(selectCommand(list));
    }

    /** The entries of a list or choice group. */
    static java.util.List<String> strings(Choice c) {
        java.util.List<String> s = new ArrayList<String>();
        for (int i = 0; i < c.size(); i++) {
            s.add(c.getString(i));
        }
        return s;
    }

    /** The tile under the screen point dx, dy pixels from the map's centre, in its zoom and map type. */
    static CacheEntry tile(int dx, int dy) {
        Rect v = app.mapView.view;
        return new CacheEntry(v.x + dx, v.y + dy, v.zoom, v.layer);
    }

    /** Waits for the tile to be downloaded into the memory cache and returns the stored entry. */
    static CacheEntry loaded(CacheEntry tile) throws Exception {
        waitFor(() -> app.mapView.cache.get(tile) != null && ((CacheEntry) app.mapView.cache.get(tile)).data != null);
        return (CacheEntry) app.mapView.cache.get(tile);
    }

    /** What the stand-in server answers to another device's request (through the same proxy). */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The user settings: every static field of a plain type, arrays and the proxy copied. */
    static Map<Field, Object> settings() throws Exception {
        Map<Field, Object> m = new HashMap<Field, Object>();
        for (Field f : Settings.class.getFields()) {
            int mod = f.getModifiers();
            Class<?> t = f.getType();
            // mapVersion(s) go with the private versions string, so they are left to setMapVersions.
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.getName().startsWith("mapVersion")
                    && (t.isPrimitive() || t == String.class || t == boolean[].class || t == String[].class
                            || t == Setting.class)) {
                m.put(f, copy(f.get(null)));
            }
        }
        return m;
    }

    /** Puts the settings back in memory. */
    static void restore(Map<Field, Object> settings) throws Exception {
        for (Map.Entry<Field, Object> e : settings.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
    }

    private static Object copy(Object v) {
        if (v instanceof boolean[]) {
            return ((boolean[]) v).clone();
        }
        if (v instanceof String[]) {
            return ((String[]) v).clone();
        }
        if (!(v instanceof Setting)) {
            return v;
        }
        Setting s = (Setting) v, c = new Setting();
        c.host = s.host;
        c.port = s.port;
        c.user = s.user;
        c.password = s.password;
        return c;
    }

    /** GPS tools, GPS device: the user picks source choice n on settings page 20. */
    static void chooseGpsSource(int n) throws Exception {
        app.showSettingsPage(20, false);
        waitFor(() -> current() instanceof Form && ((Form) current()).size() > 0
                && msg(53).equals(((Form) current()).get(0).getLabel()));
        ChoiceGroup sources = (ChoiceGroup) ((Form) current()).get(0);
        sources.setSelectedIndex(n, true);
        app.itemStateChanged(sources);
    }

    /** Serial GPS on COM1, the port the phone names in microedition.commports, until its first fix. */
    static void useSerialGps() throws Exception {
        chooseGpsSource(2);
        List ports = (List) showing(120);
        Assert.assertEquals(Arrays.asList("Custom", "COM1"), strings(ports));
        ports.setSelectedIndex(1, true);
        press(CommandRegistry.selectItemCommand);
        showing(136);
        press(CommandRegistry.okCommand);
        Assert.assertEquals("comm:COM1", Settings.connectionMode);
        showMap();
        waitFor(() -> app.gpsTracker.receivers[1].getPosition() != null);
    }

    /** No GPS source (saved with OK), and the receivers have let go of their links. */
    static void noGps() throws Exception {
        if (Settings.connectionMode.length() > 0) {
            chooseGpsSource(0);
            press(CommandRegistry.okCommand);
            showMap();
        }
        waitFor(() -> Arrays.stream(app.gpsTracker.receivers).noneMatch(r -> r != null && r.isConnected()));
    }

    /** On the stand-in's track (stubs/gps-track.nmea: 48.1373-48.1374 N, 11.5755-11.5761 E), within 10 m. */
    static void onTheTrack(GeoPoint p) {
        Assert.assertTrue(p.toString(), p.lat >= 48137200 && p.lat <= 48137450 && p.lon >= 11575350 && p.lon <= 11576250);
    }
}
