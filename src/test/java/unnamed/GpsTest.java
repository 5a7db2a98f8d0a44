package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GpsTest {
    static MapApp app;
    private Rect start;
    private String user = Settings.loginUser, tracker = Settings.trackerId;

    @Before
    public void onTheMap() throws Exception {
        app = Emulator.start();
        showMap();
        start = app.mapView.view;
    }

    @After
    public void noGpsAndBackToTheStart() throws Exception {
        Settings.tileRetention = 1;
        Settings.showAltitude = false;
        Settings.trackingEnabled = false;
        Settings.useDeviceSide = true;
        Settings.loginUser = user;
        Settings.trackerId = tracker;
        showMap();
        app.mapView.moveTo(GeoPoint.fromTile(start), start.zoom, start.layer, true, true);
        if (Settings.connectionMode.length() > 0) {
            // OK saves the settings.
            chooseSource(0);
            Emulator.press(CommandRegistry.okCommand);
            showMap();
        }
        // The receivers have let go of their links.
        Emulator.waitFor(() -> Arrays.stream(app.gpsTracker.receivers).noneMatch(r -> r != null && r.isConnected()));
    }

    static void showMap() throws Exception {
        app.showMainScreen();
        Emulator.waitFor(() -> Emulator.current() == app.mapView);
    }

    static Displayable showing(String title) throws Exception {
        Emulator.waitFor(() -> Emulator.current() != null && title.equals(Emulator.current().getTitle()));
        return Emulator.current();
    }

    /** The message screen with the given title and text. */
    static void message(String title, String text) throws Exception {
        Emulator.waitFor(() -> Emulator.current() instanceof Form
                && ((Form) Emulator.current()).get(0).getLabel().equals(title + "\n")
                && ((StringItem) ((Form) Emulator.current()).get(1)).getText().equals("\n" + text));
    }

    static String m(int n) {
        return Localization.getMessage(n);
    }

    static void key(int code) {
        app.mapView.keyPressed(code);
    }

    /** The GPS menu, from the on-canvas menu (entry 6 on the map, 2 on the GPS screen). */
    static List gpsMenu() throws Exception {
        showMap();
        key(' ');
        key(Settings.tileRetention == 2 ? '2' : '6');
        return (List) showing(m(106));
    }

    /** Zoom 1, about 2 m a pixel: the map's centre shows where the map was moved to. */
    void zoomIn() {
        app.mapView.moveTo(GeoPoint.fromTile(start), 1, start.layer, true, true);
    }

    static void select(List list, int i) {
        list.setSelectedIndex(i, true);
        Emulator.press(List.SELECT_COMMAND);
    }

    /** GPS tools, GPS device: the user picks source choice n on page 20. */
    static void chooseSource(int n) throws Exception {
        app.showSettingsPage(20, false);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && ((Form) Emulator.current()).size() > 0
                && m(53).equals(((Form) Emulator.current()).get(0).getLabel()));
        ChoiceGroup sources = (ChoiceGroup) ((Form) Emulator.current()).get(0);
        sources.setSelectedIndex(n, true);
        app.itemStateChanged(sources);
    }

    /** Serial GPS on COM1, the port the phone names in microedition.commports. */
    static void useSerialGps() throws Exception {
        chooseSource(2);
        List ports = (List) showing(Localization.getMessage(120));
        assertEquals(Arrays.asList("Custom", "COM1"), Arrays.asList(ports.getString(0), ports.getString(1)));
        ports.setSelectedIndex(1, true);
        Emulator.press(CommandRegistry.settingsCommand);
        showing(Localization.getMessage(136));
        Emulator.press(CommandRegistry.okCommand);
        assertEquals("comm:COM1", Settings.connectionMode);
        showMap();
        Emulator.waitFor(() -> app.gpsTracker.receivers[1].getPosition() != null);
    }

    /** On the stand-in's track (stubs/gps-track.nmea: 48.1373-48.1374 N, 11.5755-11.5761 E), within 10 m. */
    static void onTheTrack(GeoPoint p) {
        assertTrue(p.toString(), p.lat >= 48137200 && p.lat <= 48137450 && p.lon >= 11575350 && p.lon <= 11576250);
    }

    /** A receiver reading sentences from a link the test writes to. */
    static class Link extends BaseGpsReader {
        final PipedOutputStream out = new PipedOutputStream();

        public boolean connect() {
            try {
                input = new DataInputStream(new PipedInputStream(out));
                connected = true;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return true;
        }

        void send(String... sentences) throws IOException {
            for (String s : sentences) {
                out.write((s + "\r\n").getBytes("ISO-8859-1"));
            }
            out.flush();
        }
    }

    @Test
    public void nmeaSentencesGiveTheFixAndBadOrEmptyOnesDoNot() throws Exception {
        Link gps = new Link();
        gps.activate();
        Emulator.waitFor(gps::isConnected);
        gps.send("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        Emulator.waitFor(() -> gps.getCount() == 1);
        assertEquals(new GeoPoint(11516667, 48117300), gps.getPosition());
        assertTrue(gps.hasFix() && gps.isDone() && gps.isPaused());
        assertEquals(545400, gps.getIndex()); // mm
        assertEquals(41484, gps.getSize()); // 22.4 knots in 1/1000 km/h
        assertEquals(84400, gps.getLimit()); // 1/1000 degree

        // A sentence whose checksum does not match is dropped.
        gps.send("$GPRMC,123520,A,3351.600,S,15112.300,W,0.0,,230394,003.1,W*49",
                "$GPRMC,123520,A,4807.100,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        Emulator.waitFor(() -> new GeoPoint(11516667, 48118333).equals(gps.getPosition()));
        assertEquals(2, gps.getCount());

        // No fix: quality 0 has no altitude, status V no position.
        gps.send("$GPGGA,123522,,,,,0,00,,,M,,M,,*63", "$GPRMC,123522,V,,,,,,,230394,,*3B");
        Emulator.waitFor(() -> gps.getPosition() == null);
        assertFalse(gps.hasFix() || gps.isDone());
        assertEquals(-1000000000, gps.getIndex());
        gps.shutdown();
        gps.out.close();
    }

    @Test
    public void aSerialReceiverMovesTheMarkerAndFirstTheMap() throws Exception {
        // A new start, so that this fix is the first
        app = Emulator.restart();
        zoomIn();
        useSerialGps();
        // The own-position marker (#175) is drawn at the receiver's fix...
        Emulator.waitFor(() -> Arrays.asList(app.getOverlays()).contains(app.gpsTracker.tracker.layers[0]));
        BaseForm marker = app.gpsTracker.tracker.layers[0];
        assertEquals(Localization.getMessage(175), marker.text);
        onTheTrack(marker.point);
        // ...and the first fix brought the map there.
        onTheTrack(app.mapView.currentPoint());
        GeoPoint first = marker.point;
        Emulator.waitFor(() -> !first.equals(app.gpsTracker.tracker.layers[0].point));
        onTheTrack(app.gpsTracker.tracker.layers[0].point);

        // Choosing the serial GPS again, the marker goes on moving.
        useSerialGps();
        GeoPoint again = app.gpsTracker.tracker.layers[0].point;
        Emulator.waitFor(() -> !again.equals(app.gpsTracker.tracker.layers[0].point));
    }

    @Test
    public void theGpsMenuEntriesAndKeys() throws Exception {
        zoomIn();
        useSerialGps();
        List menu = gpsMenu();
        assertEquals(Arrays.asList(m(165), m(166), m(169), m(43), m(167)), Arrays.asList(
                menu.getString(0), menu.getString(1), menu.getString(2), menu.getString(3), menu.getString(4)));
        // Show my position: the map goes to the fix; so does key 6.
        select(menu, 0);
        Emulator.waitFor(() -> Emulator.current() == app.mapView);
        onTheTrack(app.mapView.currentPoint());
        zoomIn();
        key('6');
        onTheTrack(app.mapView.currentPoint());

        // The GPS screen (view mode 2) and back to the map
        select(gpsMenu(), 1);
        assertEquals(2, Settings.tileRetention);
        assertEquals(m(360), gpsMenu().getString(1));
        select(gpsMenu(), 1);
        assertEquals(1, Settings.tileRetention);

        // Altitude display
        select(gpsMenu(), 2);
        message(m(136), m(170) + ' ' + m(171));
        assertTrue(Settings.showAltitude);
        assertEquals(m(168), gpsMenu().getString(2));

        // Recording needs the tracking account first...
        Settings.loginUser = "";
        select(gpsMenu(), 3);
        message(m(300), m(301));
        showing(m(136));
        // ...with it, the entry and key 9 switch it.
        Settings.loginUser = "anna";
        Settings.trackerId = "1234";
        select(gpsMenu(), 3);
        message(m(136), m(295) + ' ' + m(171));
        assertTrue(Settings.trackingEnabled);
        assertEquals(m(12), gpsMenu().getString(3));
        showMap();
        key('9');
        message(m(136), m(295) + ' ' + m(172));
        assertFalse(Settings.trackingEnabled);

        // GPS settings: the GPS tools. Their GPS options: without "Move marker with GPS" no marker.
        select(gpsMenu(), 4);
        select((List) showing(m(109)), 1);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && m(136).equals(Emulator.current().getTitle()));
        ((ChoiceGroup) ((Form) Emulator.current()).get(1)).setSelectedIndex(0, false);
        Emulator.press(CommandRegistry.okCommand);
        assertFalse(Settings.useDeviceSide);
        assertEquals(0, app.gpsTracker.getLayers().length);
    }

    @Test
    public void noReceiverNoFixOrNoSuchSourceGiveTheirMessages() throws Exception {
        // No receiver: key 6 says so, the GPS menu opens the GPS tools.
        key('6');
        message(m(173), m(355));
        showMap();
        key(' ');
        key('6');
        showing(m(109));

        // A serial port that does not exist: no fix.
        chooseSource(2);
        select((List) showing(m(120)), 0);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && m(129).equals(Emulator.current().getTitle()));
        Form path = (Form) Emulator.current();
        ((TextField) path.get(0)).setString("COM9");
        Emulator.press(CommandRegistry.settingsCommand);
        showing(m(136));
        Emulator.press(CommandRegistry.okCommand);
        assertEquals("comm:COM9", Settings.connectionMode);
        showMap();
        key('6');
        message(m(173), m(174));

        // The phone has no internal GPS, and GPSGate is for Windows phones.
        chooseSource(3);
        message(m(157), m(158));
        chooseSource(4);
        message(m(159), m(160));
    }

    @Test
    public void aBluetoothReceiverFoundByTheDeviceSearch() throws Exception {
        chooseSource(1);
        // The devices in range, while the search runs
        Emulator.waitFor(() -> Emulator.current() instanceof List && ((List) Emulator.current()).size() > 0);
        List devices = (List) Emulator.current();
        assertEquals("NMEA GPS", devices.getString(0));
        devices.setSelectedIndex(0, true);
        Emulator.press(CommandRegistry.connectCommand);
        assertTrue(Settings.connectionMode, Settings.connectionMode.startsWith("btspp://0B1000000A11:"));
        showMap();
        // The marker moves to the Bluetooth receiver's fixes.
        GpsReceiver bluetooth = app.gpsTracker.receivers[0];
        Emulator.waitFor(() -> bluetooth.getPosition() != null
                && bluetooth.getPosition() == app.gpsTracker.tracker.layers[0].point);
        onTheTrack(bluetooth.getPosition());
    }
}
