package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest {
    private Map<Field, Object> saved;
    private Rect start;

    @Before
    public void start() throws Exception {
        Emulator.start();
        showMap();
        saved = settings();
        start = app.mapView.view;
    }

    /** Puts every changed setting back, in memory and in the record store. */
    @After
    public void restoreSettings() throws Exception {
        restore(saved);
        Settings.refreshProxy();
        app.mapView.setProxy();
        Settings.resetStore("");
        showMap(start);
    }

    static final Object[] CHANGES = {
        // record 3
        "useProxy", true, "proxyFallback", false,
        // record 4
        "dataEnabled", true, "fetchOnStart", true, "serverIndex", 1, "serverDomain", "de", "trafficService", true,
        "trafficProvider", 1, "showCompass", true, "showScale", true, "rememberPosition", false, "defaultZoom", 7,
        "smsFormat", 1, "smsFilter", "+4912", "smsActions", 2, "keepAlive", false, "connectTimeoutMs", 2000,
        "maxCacheBytes", 5000, "maxDownloads", 5, "maxQueued", 6, "friendsInterval", 45, "showPublic", true,
        "trackerUpdates", true, "trackerInterval", 6,
        // record 5
        "cacheSize", 512, "preloadTiles", false, "tileLimit", 30, "cacheDirectory", "E:/Other", "homeZoom", 3,
        "homeLayer", 1, "saveOnExit", false, "customItemMode", 0, "proxyPreset", ";deviceside=true",
        "offline", true, "sendEmptyBody", true, "userAgentEnabled", true, "gpsReadLine", 2,
        // record 8
        "rotation", 2, "showTraffic", false, "showSatellite", false, "showMarkers", false, "showRoutes", false,
        "fullScreen", false, "acceleratedScrolling", false, "tileMode", 1, "placeLabels", 3, "saveTilesLocal", false,
        "saveTilesRemote", false, "useDiskCache", false, "allowZoomOut", true, "gridSize", 50, "gridEnabled", false,
        "viewMode", 2, "backlightEnabled", true, "lightRestore", false, "alertSound", true, "alertVibrate", true,
        "alertLight", true, "showRoads", false, "showPoi", true, "showWikimapia", true, "showFon", true,
        // record 9
        "connectionMode", "TCP", "agps", true, "gpsInterval", 5, "timeoutSeconds", 40, "gpsMoveMarker", false,
        "gpsCenterMap", true, "loginUser", "me", "trackerId", "1234", "refreshSeconds", 60, "sendSeconds", 45,
        "coordinateFormat", 2, "displayMode", 2, "keepOnPosition", false, "debugEnabled", true, "showAltitude", true,
        // record 10
        "metricUnits", false, "showLabels", false, "extraOverlay", true,
        // record 13
        "backupUser", "u", "backupTid", "t", "backupHost", "h", "backupPort", 1, "backupMode", 1,
    };

    @Test
    public void everyRecordIsSavedAndRestoredThroughARestartAndTheBackupSlot() throws Exception {
        for (int i = 0; i < CHANGES.length; i += 2) {
            Settings.class.getField((String) CHANGES[i]).set(null, CHANGES[i + 1]);
        }
        Settings.homeLocation = new GeoPoint(2000000, 1000000);
        Settings.proxy.host = "localhost";
        Settings.proxy.port = Emulator.web.port();
        Settings.proxy.user = "user";
        Settings.proxy.password = "pass";
        // record 1: a newer map versions string; record 6: a map type and a custom one
        Settings.setMapVersions("63|w2.92|34|266|266|266|4.2|1.9|0|0|w2t.92|4.2|0|cn1.5|0|4.1|0.95|0|w2p.87|2.2.3|266|0|0|0|0|0|0");
        boolean[] types = Settings.mapTypeEnabled.clone();
        types[3] = !types[3];
        Settings.mapTypeEnabled = types.clone();
        Settings.customServerCount = 1;
        Settings.customServerNames = new String[] {"Mine"};
        Settings.customServerUrls = new String[] {"http://tiles.example/"};
        Settings.customServerEnabled = new boolean[] {true};
        // record 2: a waypoint; record 7: a favourite; record 10: layer flags
        Settings.waypoints.insertSorted(new LocationMessage("Round trip", new GeoPoint(3000000, 4000000), 0, 0));
        Settings.bookmarks.placeStore.add("Kept place");
        boolean[] layers = {false, true, false, true}, overlays = {false, true}, tileFlags = {true, false, true, false, true, false, true, false};
        Settings.layerEnabled = layers.clone();
        Settings.overlayEnabled = overlays.clone();
        Settings.tileFlags.enabled = tileFlags.clone();
        // record 12: the tile at the centre comes back without the network (offline)
        CacheEntry centre = tile(0, 0);

        Emulator.restart();
        for (int check = 0; check < 2; check++) {
            for (int i = 0; i < CHANGES.length; i += 2) {
                assertEquals((String) CHANGES[i], CHANGES[i + 1], Settings.class.getField((String) CHANGES[i]).get(null));
            }
            assertEquals(new GeoPoint(2000000, 1000000), Settings.homeLocation);
            assertEquals("localhost:" + Emulator.web.port() + " user pass",
                    Settings.proxy.host + ':' + Settings.proxy.port + ' ' + Settings.proxy.user + ' ' + Settings.proxy.password);
            assertEquals(63, Settings.mapVersion);
            assertArrayEquals(types, Settings.mapTypeEnabled);
            assertEquals("Mine http://tiles.example/ true", Settings.customServerNames[0] + ' '
                    + Settings.customServerUrls[0] + ' ' + Settings.customServerEnabled[0]);
            BaseForm w = Settings.waypoints.getPlaces()[Settings.waypoints.indexOfName("Round trip", -1)];
            assertEquals(new GeoPoint(3000000, 4000000), w.point);
            assertEquals("Kept place", Settings.bookmarks.placeStore.get(0));
            assertArrayEquals(layers, Settings.layerEnabled);
            assertArrayEquals(overlays, Settings.overlayEnabled);
            assertArrayEquals(tileFlags, Settings.tileFlags.enabled);
            if (check == 0) {
                assertNotNull(((CacheEntry) app.mapView.cache.get(centre)).data[0]);
                // The start wrote the backup slot from the main store: it gives the same values.
                Settings.cacheSize = 384;
                Settings.openStore("BK");
                assertTrue(Settings.readSettings(true));
                Settings.closeStore();
            }
        }
        // Back to the settings before the test, then a restart drops the custom map type.
        restoreSettings();
        Settings.waypoints.removeAt(Settings.waypoints.indexOfName("Round trip", -1));
        Settings.bookmarks.placeStore.remove("Kept place");
        Settings.customServerCount = 0;
        Settings.customServerNames = Settings.customServerUrls = new String[0];
        Settings.customServerEnabled = new boolean[0];
        Settings.tileFlags.enabled = new boolean[8];
        Field versions = Settings.class.getDeclaredField("mapVersionString");
        versions.setAccessible(true);
        versions.set(null, null);
        Settings.setMapVersions("62|w2.92|34|266|266|266|4.2|1.9|0|0|w2t.92|4.2|0|cn1.5|0|4.1|0.95|0|w2p.87|2.2.3|266|0|0|0|0|0|0");
        Emulator.restart();
    }

    /** Opens settings page n from the on-canvas menu as a user would (tools pages through GPS). */
    static Displayable open(int page) throws Exception {
        showMap();
        key(' ');
        key('7');
        List menu = (List) showing(103);
        select(menu, page >= 20 ? 4 : page);
        if (page >= 20) {
            List tools = (List) showing(109);
            select(tools, page - 20);
            waitFor(() -> current() != tools);
        }
        waitFor(() -> current() != menu);
        return current();
    }

    static void ok(Displayable page) {
        app.commandAction(CommandRegistry.okCommand, page);
    }

    static void saved() throws Exception {
        message(msg(141), msg(142));
    }

    @Test
    public void eachPageShowsItsValuesAndOkAppliesThemOrAlerts() throws Exception {
        // 1: display and map options; the tile size must be 0..100
        Form f = (Form) open(1);
        TextField tileSize = (TextField) f.get(2);
        assertEquals(String.valueOf(Settings.gridSize), tileSize.getString());
        tileSize.setString("101");
        ok(f);
        alert(327);
        tileSize.setString("50");
        ((ChoiceGroup) f.get(0)).setSelectedIndex(0, false);
        ((ChoiceGroup) f.get(5)).setSelectedIndex(2, true);
        ok(f);
        saved();
        assertEquals(50, Settings.gridSize);
        assertEquals(2, Settings.coordinateFormat);
        int height = app.mapView.getHeight();
        // Without MIDP 2 the page saves too, as long as full screen stays off.
        Settings.customItemSupported = false;
        ok(open(1));
        saved();
        Settings.customItemSupported = true;

        // 2: cache; the memory cache size must be 128..65536
        f = (Form) open(2);
        TextField size = (TextField) f.get(2);
        assertEquals(String.valueOf(Settings.cacheSize), size.getString());
        size.setString("100");
        ok(f);
        alert(143);
        size.setString("512");
        ((TextField) f.get(1)).setString("//E:/Maps");
        ok(f);
        message(msg(141), msg(142) + " " + msg(321));
        assertEquals(512, Settings.cacheSize);
        assertEquals("E:/Maps", Settings.cacheDirectory);

        // 3: map types; the tree shows the visible types, Uncheck all and OK hides them all
        List tree = (List) open(3);
        StyledSpec[] specs = Settings.mapTypeRegistry.getMapTypes();
        for (int i = 0; i < specs.length; i++) {
            assertEquals(Settings.mapTypeEnabled[i], specs[i].checked);
        }
        app.commandAction(CommandRegistry.editCommand, tree);
        ok(tree);
        saved();
        assertArrayEquals(new boolean[specs.length], Settings.mapTypeEnabled);

        // 4: GPS opens the GPS tools
        assertEquals(msg(109), open(4).getTitle());

        // 5: SMS; an empty sender filter allows everyone
        f = (Form) open(5);
        TextField filter = (TextField) f.get(2);
        assertEquals(Settings.smsFilter, filter.getString());
        filter.setString("");
        ((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) f.get(3)).setSelectedFlags(new boolean[] {false, true});
        ok(f);
        saved();
        assertEquals("* 1 2", Settings.smsFilter + ' ' + Settings.smsFormat + ' ' + Settings.smsActions);

        // 6: proxy; the port must be a number (the good path: proxyPageValuesReachTheDownloader)
        f = (Form) open(6);
        TextField port = (TextField) f.get(3);
        assertEquals(String.valueOf(Settings.proxy.port), port.getString());
        port.setString("");
        ok(f);
        alert(146);

        // 7: advanced; the last choice takes the typed suffix
        f = (Form) open(7);
        ChoiceGroup suffix = (ChoiceGroup) f.get(1);
        assertEquals(Settings.proxyPreset, suffix.getString(suffix.getSelectedIndex()));
        suffix.setSelectedIndex(suffix.size() - 1, true);
        ((TextField) f.get(2)).setString(";x=1");
        ((ChoiceGroup) f.get(3)).setSelectedIndex(2, true);
        ok(f);
        saved();
        assertEquals(";x=1 2", Settings.proxyPreset + ' ' + Settings.gpsReadLine);

        // 8: restore defaults asks first: No keeps the settings, Yes restores them and full screen
        for (Command answer : new Command[] {CommandRegistry.cancelCommand, CommandRegistry.okCommand}) {
            Form ask = (Form) open(8);
            assertTrue(ask.get(0).getLabel().startsWith(msg(147)));
            press(answer);
            showing(103);
            assertEquals(answer == CommandRegistry.okCommand ? 100 : 50, Settings.gridSize);
            assertEquals(answer == CommandRegistry.okCommand, app.mapView.getHeight() > height);
        }

        // 20: GPS source; a source the device lacks gives its message and falls back to none
        Settings.connectionMode = "TCP";
        f = (Form) open(20);
        ChoiceGroup source = (ChoiceGroup) f.get(0);
        assertEquals(4, source.getSelectedIndex());
        source.setSelectedIndex(3, true);
        app.itemStateChanged(source);
        message(msg(157), msg(158));
        assertEquals(0, source.getSelectedIndex());
        app.itemStateChanged(source);
        ok(f);
        saved();
        assertEquals("", Settings.connectionMode);

        // 21: GPS options; the interval must be at least 1 and the cache size a number
        f = (Form) open(21);
        TextField interval = (TextField) f.get(2), cache = (TextField) f.get(3);
        assertEquals(String.valueOf(Settings.gpsInterval), interval.getString());
        interval.setString("0");
        ok(f);
        alert(145);
        interval.setString("5");
        cache.setString("");
        ok(f);
        alert(417);
        cache.setString("700");
        ok(f);
        saved();
        assertEquals("5 700", Settings.gpsInterval + " " + Settings.cacheSize);

        // 22: web tracking; the interval must be at least 1, the user name is lower-cased
        f = (Form) open(22);
        TextField user = (TextField) f.get(3), every = (TextField) f.get(5);
        assertEquals(String.valueOf(Settings.refreshSeconds), every.getString());
        every.setString("0");
        ok(f);
        alert(145);
        every.setString("60");
        user.setString(" Me ");
        ok(f);
        saved();
        assertEquals("me 60", Settings.loginUser + ' ' + Settings.refreshSeconds);
    }

    @Test
    public void mapTypesListEditsTheSelectedCustomTypeOnly() throws Exception {
        try {
            List tree = (List) open(3);
            press(CommandRegistry.addCommand);
            Form edit = (Form) showing(329);
            ((TextField) edit.get(0)).setString("Mine");
            press(CommandRegistry.infoCommand);
            shows(tree);
            press(CommandRegistry.detailsCommand);
            showing(329);
            assertEquals("Mine", ((TextField) edit.get(0)).getString());
            ((TextField) edit.get(1)).setString("http://tiles.example/");
            press(CommandRegistry.infoCommand);
            shows(tree);
            assertEquals("http://tiles.example/", Settings.customServerUrls[0]);
            // Opens the folder of the built-in types, then the first of them.
            select(tree, 0);
            tree.setSelectedIndex(1, true);
            press(CommandRegistry.detailsCommand);
            message(msg(329), msg(334));
        } finally {
            // A restart drops the added type from the list.
            restoreSettings();
            Emulator.restart();
        }
    }

    /** Moves the map to a new area and waits until its centre tile is answered or has failed. */
    static CacheEntry loadArea(GeoPoint p) throws Exception {
        showMap();
        app.mapView.moveTo(p, 5, 0, true, true);
        CacheEntry centre = tile(0, 0);
        waitFor(() -> app.mapView.cache.contains(centre));
        return (CacheEntry) app.mapView.cache.get(centre);
    }

    @Test
    public void proxyPageValuesReachTheDownloader() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Through a port nobody listens on the tile fails; through the stand-in server it loads.
        int[] ports = {closed, Emulator.web.port()};
        for (int i = 0; i < 2; i++) {
            Form f = (Form) open(6);
            ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
            ((TextField) f.get(2)).setString("localhost");
            ((TextField) f.get(3)).setString(String.valueOf(ports[i]));
            ok(f);
            saved();
            assertTrue(Settings.useProxy);
            assertEquals(ports[i], app.mapView.downloader.proxy.port);
            CacheEntry tile = loadArea(new GeoPoint(10000000 * (i + 1), 40000000));
            assertEquals(i == 1, tile.data != null && tile.data[0] != null);
        }
    }

    @Test
    public void throughTheProxyADollarIsSentAsTheSeparatorAndAShortReplyIsNotPadded() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            Setting at = new Setting();
            at.host = "localhost";
            at.port = proxy.getLocalPort();
            String[] request = new String[1];
            Thread server = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    request[0] = in.readLine();
                    while (!in.readLine().isEmpty()) {
                    }
                    // Ten bytes announced, four sent
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabcd".getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    request[0] = e.toString();
                }
            });
            server.start();
            byte[] data = Downloader.downloadViaProxy("http://places.example/find?q=a$b", at);
            server.join();
            assertTrue(request[0], request[0].startsWith("GET http://places.example/find?q=a|b"));
            assertEquals("abcd", new String(data, "ISO-8859-1"));
        }
    }

    @Test
    public void aMapVersionsStringWithTooFewFieldsChangesNothing() {
        String[] versions = Settings.mapVersions.clone();
        int version = Settings.mapVersion;
        Settings.setMapVersions((version + 1) + "|w2.93|35");
        assertEquals(version, Settings.mapVersion);
        assertArrayEquals(versions, Settings.mapVersions);
    }

    @Test
    public void advancedPageSuffixAndUserAgentReachEachRequest() throws Exception {
        Form f = (Form) open(7);
        ((ChoiceGroup) f.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
        ok(f);
        saved();
        assertEquals(";deviceside=true", Settings.proxyPreset);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            loadArea(new GeoPoint(-30000000, -20000000));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().matches(
                "(?s).*GET http://tiles\\.daltalio\\.example/\\S*;deviceside=true UA=Mozilla/4\\.0 \\(compatible; MSIE 7\\.0;.*"));
    }
}
