package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GpsTest {
    private Rect start;
    private String user = Settings.loginUser, tracker = Settings.trackerId;
    private int seconds = Settings.refreshSeconds;

    @Before
    public void onTheMap() throws Exception {
        Emulator.start();
        showMap();
        start = app.mapView.view;
    }

    @After
    public void noGpsAndBackToTheStart() throws Exception {
        Settings.viewMode = 1;
        Settings.showAltitude = false;
        Settings.trackingEnabled = false;
        Settings.gpsMoveMarker = true;
        Settings.loginUser = user;
        Settings.trackerId = tracker;
        Settings.refreshSeconds = seconds;
        showMap(start);
        noGps();
    }

    /** The GPS menu, from the on-canvas menu (entry 6 on the map, 2 on the GPS screen). */
    static List gpsMenu() throws Exception {
        showMap();
        key(' ');
        key(Settings.viewMode == 2 ? '2' : '6');
        return (List) showing(106);
    }

    /** Zoom 1, about 2 m a pixel: the map's centre shows where the map was moved to. */
    void zoomIn() {
        app.mapView.moveTo(GeoPoint.fromTile(start), 1, start.layer, true, true);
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
        waitFor(gps::isConnected);
        gps.send("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        waitFor(() -> gps.getFixCount() == 1);
        assertEquals(new GeoPoint(11516667, 48117300), gps.getPosition());
        assertTrue(gps.hasFix() && gps.isFixValid() && gps.hasDetails());
        assertEquals(545400, gps.getAltitude()); // mm
        assertEquals(41484, gps.getSpeed()); // 22.4 knots in 1/1000 km/h
        assertEquals(84400, gps.getCourse()); // 1/1000 degree

        // A sentence whose checksum does not match is dropped.
        gps.send("$GPRMC,123520,A,3351.600,S,15112.300,W,0.0,,230394,003.1,W*49",
                "$GPRMC,123520,A,4807.100,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        waitFor(() -> new GeoPoint(11516667, 48118333).equals(gps.getPosition()));
        assertEquals(2, gps.getFixCount());

        // No fix: quality 0 has no altitude, status V no position.
        gps.send("$GPGGA,123522,,,,,0,00,,,M,,M,,*63", "$GPRMC,123522,V,,,,,,,230394,,*3B");
        waitFor(() -> gps.getPosition() == null);
        assertFalse(gps.hasFix() || gps.isFixValid());
        assertEquals(-1000000000, gps.getAltitude());
        gps.shutdown();
        gps.out.close();
    }

    @Test
    public void theGpsScreenShowsTheCourseAtSeaLevelToo() throws Exception {
        Link gps = new Link();
        gps.activate();
        waitFor(gps::isConnected);
        gps.send("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,0.0,M,46.9,M,,*47",
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        waitFor(() -> gps.getFixCount() == 1);
        assertEquals(0, gps.getAltitude());
        Image screen = Image.createImage(Settings.screenWidth, Settings.screenHeight);
        Method panel = MapOverlay.class.getDeclaredMethod("drawInfoPanel", Graphics.class, GpsReceiver.class);
        panel.setAccessible(true);
        panel.invoke(app.mapView.overlay, screen.getGraphics(), gps);
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // The course arrow in the compass is the only green there.
        assertTrue(Arrays.stream(rgb).anyMatch(c -> (c & 0xffffff) == 0x6ac22c));
        gps.shutdown();
        gps.out.close();
    }

    @Test
    public void onAJbedPhoneGpsGateIsASourceThatLeavesNoReceiverActive() throws Exception {
        String platform = System.getProperty("microedition.platform", "");
        System.setProperty("microedition.platform", "Jbed");
        try {
            Emulator.restart();
            useSerialGps();
            // GPSGate (TCP) has no receiver here: the serial one stops, and none is active.
            chooseGpsSource(4);
            press(CommandRegistry.okCommand);
            assertEquals("TCP", Settings.connectionMode);
            showMap();
            key('6');
            message(msg(173), msg(355));
        } finally {
            System.setProperty("microedition.platform", platform);
            Emulator.restart();
        }
    }

    @Test
    public void aSerialReceiverMovesTheMarkerAndFirstTheMap() throws Exception {
        // A new start, so that this fix is the first
        Emulator.restart();
        zoomIn();
        useSerialGps();
        // The own-position marker (#175) is drawn at the receiver's fix...
        waitFor(() -> Arrays.asList(app.getOverlays()).contains(app.gpsTracker.tracker.layers[0]));
        BaseForm marker = app.gpsTracker.tracker.layers[0];
        assertEquals(msg(175), marker.text);
        onTheTrack(marker.point);
        // ...and the first fix brought the map there.
        onTheTrack(app.mapView.currentPoint());
        GeoPoint first = marker.point;
        waitFor(() -> !first.equals(app.gpsTracker.tracker.layers[0].point));
        onTheTrack(app.gpsTracker.tracker.layers[0].point);

        // Tracking uploads every second. Choosing the serial GPS again, the marker goes on moving,
        // and the new receiver's fixes are uploaded at once, though it counts them from 0 again.
        String ben = FriendsTest.phone("ben", "5678", FriendsTest.VIENNA);
        Settings.loginUser = "anna";
        Settings.trackerId = "1234";
        Settings.refreshSeconds = 1;
        Settings.trackingEnabled = true;
        waitFor(() -> app.gpsTracker.receivers[1].getFixCount() >= 8 && FriendsTest.annaSeenBy(ben) != null);
        useSerialGps();
        GeoPoint again = app.gpsTracker.tracker.layers[0].point, seen = FriendsTest.annaSeenBy(ben);
        waitFor(() -> !again.equals(app.gpsTracker.tracker.layers[0].point));
        waitFor(4000, () -> !seen.equals(FriendsTest.annaSeenBy(ben)));
    }

    @Test
    public void theGpsMenuEntriesAndKeys() throws Exception {
        zoomIn();
        useSerialGps();
        List menu = gpsMenu();
        assertEquals(Arrays.asList(msg(165), msg(166), msg(169), msg(43), msg(167)), strings(menu));
        // Show my position: the map goes to the fix; so does key 6.
        select(menu, 0);
        shows(app.mapView);
        onTheTrack(app.mapView.currentPoint());
        zoomIn();
        key('6');
        onTheTrack(app.mapView.currentPoint());

        // The GPS screen (view mode 2) and back to the map
        select(gpsMenu(), 1);
        assertEquals(2, Settings.viewMode);
        assertEquals(msg(360), gpsMenu().getString(1));
        select(gpsMenu(), 1);
        assertEquals(1, Settings.viewMode);

        // Altitude display
        select(gpsMenu(), 2);
        message(msg(136), msg(170) + ' ' + msg(171));
        assertTrue(Settings.showAltitude);
        assertEquals(msg(168), gpsMenu().getString(2));

        // Recording needs the tracking account first...
        Settings.loginUser = "";
        select(gpsMenu(), 3);
        message(msg(300), msg(301));
        showing(136);
        // ...with it, the entry and key 9 switch it.
        Settings.loginUser = "anna";
        Settings.trackerId = "1234";
        select(gpsMenu(), 3);
        message(msg(136), msg(295) + ' ' + msg(171));
        assertTrue(Settings.trackingEnabled);
        assertEquals(msg(12), gpsMenu().getString(3));
        showMap();
        key('9');
        message(msg(136), msg(295) + ' ' + msg(172));
        assertFalse(Settings.trackingEnabled);

        // GPS settings: the GPS tools. Their GPS options: without "Move marker with GPS" no marker.
        select(gpsMenu(), 4);
        select((List) showing(109), 1);
        ((ChoiceGroup) ((Form) showing(136)).get(1)).setSelectedIndex(0, false);
        press(CommandRegistry.okCommand);
        assertFalse(Settings.gpsMoveMarker);
        assertEquals(0, app.gpsTracker.getLayers().length);
    }

    @Test
    public void noReceiverNoFixOrNoSuchSourceGiveTheirMessages() throws Exception {
        // No receiver: key 6 says so (the GPS menu entry opens the GPS tools: MenuTest).
        key('6');
        message(msg(173), msg(355));

        // A serial port that does not exist: no fix.
        chooseGpsSource(2);
        select((List) showing(120), 0);
        // The port list has the same title.
        waitFor(() -> current() instanceof Form && msg(129).equals(current().getTitle()));
        Form path = (Form) current();
        ((TextField) path.get(0)).setString("COM9");
        press(CommandRegistry.selectItemCommand);
        showing(136);
        press(CommandRegistry.okCommand);
        assertEquals("comm:COM9", Settings.connectionMode);
        showMap();
        key('6');
        message(msg(173), msg(174));

        // GPSGate is for Windows phones (no internal GPS: SettingsTest, page 20).
        chooseGpsSource(4);
        message(msg(159), msg(160));
    }

    @Test
    public void aBluetoothReceiverFoundByTheDeviceSearch() throws Exception {
        chooseGpsSource(1);
        // The devices in range, while the search runs
        waitFor(() -> current() instanceof List && ((List) current()).size() > 0);
        List devices = (List) current();
        assertEquals("NMEA GPS", devices.getString(0));
        devices.setSelectedIndex(0, true);
        press(CommandRegistry.connectCommand);
        assertTrue(Settings.connectionMode, Settings.connectionMode.startsWith("btspp://0B1000000A11:"));
        showMap();
        // The marker moves to the Bluetooth receiver's fixes.
        GpsReceiver bluetooth = app.gpsTracker.receivers[0];
        waitFor(() -> bluetooth.getPosition() != null
                && bluetooth.getPosition() == app.gpsTracker.tracker.layers[0].point);
        onTheTrack(bluetooth.getPosition());

        // Busy when the app starts again, the receiver is tried again until it answers.
        app.gpsTracker.setActiveReceiver(-1);
        waitFor(() -> !bluetooth.isConnected());
        Connection busy = Connector.open(Settings.connectionMode);
        Emulator.restart();
        Thread.sleep(1500);
        busy.close();
        waitFor(() -> app.gpsTracker.receivers[0].isConnected());
    }
}
