package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Rect start;
    private int viewMode;

    @Before
    public void onTheMap() throws Exception {
        Emulator.start();
        showMap();
        start = app.mapView.view;
        viewMode = Settings.viewMode;
    }

    @After
    public void backToTheStart() throws Exception {
        Settings.viewMode = viewMode;
        BaseForm.selectedScreen = null;
        showMap(start);
    }

    @Test
    public void eachEntryOfBothMenuStylesOpensItsJob() throws Exception {
        // Style 1 (map) has ten entries, style 2 (GPS screen) six; 0 = checked below.
        int[][] screens = {{252, 195, 99, 17, 0, 109, 103, 80, 113, 98}, {0, 109, 103, 80, 113, 98}};
        for (int style = 1; style <= 2; style++) {
            Settings.viewMode = style;
            for (int entry = 1; entry <= screens[style - 1].length; entry++) {
                showMap();
                int menuPage = app.mapView.menuPage;
                key(' ');
                key(entry == 10 ? '0' : '0' + entry);
                int screen = screens[style - 1][entry - 1];
                if (screen != 0) {
                    showing(screen);
                } else if (style == 1) {
                    // Info display on and off
                    assertNotEquals(menuPage, app.mapView.menuPage);
                    assertSame(app.mapView, current());
                    key(' ');
                    key('5');
                    assertEquals(menuPage, app.mapView.menuPage);
                } else {
                    // Show the GPS position: no receiver is chosen, so its message
                    message(msg(173), msg(355));
                }
            }
            // Exit asks first; No returns to the map.
            message(msg(13), msg(140));
            press(CommandRegistry.cancelCommand);
            shows(app.mapView);
        }
        // Without GPS the GPS entry gives the GPS page's message.
        GpsMenu gps = app.gpsTracker;
        app.gpsTracker = null;
        try {
            Settings.viewMode = 1;
            key(' ');
            key('6');
            message(msg(311), msg(93));
        } finally {
            app.gpsTracker = gps;
        }
    }

    @Test
    public void goToCoordinatesTakesDecimalOrNacAndRejectsBadFields() throws Exception {
        key(' ');
        key('4');
        Form form = (Form) showing(17);
        TextField lat = (TextField) form.get(0), lon = (TextField) form.get(1), zoom = (TextField) form.get(2);
        ChoiceGroup type = (ChoiceGroup) form.get(3);
        // The form shows the centre and the zoom as 17 - internal zoom.
        assertEquals(StringUtil.formatCoordValue(GeoPoint.fromTile(app.mapView.view).lat), lat.getString());
        assertEquals(String.valueOf(17 - start.zoom), zoom.getString());

        lat.setString("48.1173");
        lon.setString("11.5167");
        zoom.setString("17");
        type.setSelectedIndex(1, true);
        app.commandAction(CommandRegistry.gotoCommand, form);
        shows(app.mapView);
        GeoPoint centre = GeoPoint.fromTile(app.mapView.view);
        assertEquals(48117300, centre.lat, 10);
        assertEquals(11516700, centre.lon, 10);
        assertEquals(0, app.mapView.view.zoom);
        assertEquals(1, app.mapView.view.layer);

        // A NAC code in the longitude field wins over the latitude text.
        lat.setString("x");
        lon.setString(NacCodec.formatPoint(new GeoPoint(2350000, 48860000)));
        zoom.setString("16");
        type.setSelectedIndex(0, true);
        app.commandAction(CommandRegistry.gotoCommand, form);
        shows(app.mapView);
        centre = GeoPoint.fromTile(app.mapView.view);
        assertEquals(48860000, centre.lat, 100);
        assertEquals(2350000, centre.lon, 100);
        assertEquals(1, app.mapView.view.zoom);
        // Seven characters a coordinate, far east too
        lon.setString(NacCodec.formatPointWithPrecision(new GeoPoint(139700000, 35690000), 7));
        app.commandAction(CommandRegistry.gotoCommand, form);
        shows(app.mapView);
        assertEquals(139700000, GeoPoint.fromTile(app.mapView.view).lon, 100);

        // Each bad field gives its alert and leaves the map where it is.
        Rect before = app.mapView.view;
        String[][] bad = {{"", "1", "5", "125"}, {"1", "200", "5", "125"}, {"1", "1", "0", "126"}, {"1", "1", "", "127"}};
        for (String[] b : bad) {
            lat.setString(b[0]);
            lon.setString(b[1]);
            zoom.setString(b[2]);
            app.commandAction(CommandRegistry.gotoCommand, form);
            alert(Integer.parseInt(b[3]));
        }
        assertEquals(msg(127) + " 1 " + msg(128) + " 17",
                ((Alert) current()).getString());
        assertSame(before, app.mapView.view);
    }

    @Test
    public void fireOpensTheActionMenuWithZoomAndItemCommands() throws Exception {
        int zoom = app.mapView.view.zoom;
        int fire = app.mapView.getKeyCode(Canvas.FIRE);
        for (int entry = 0; entry < 2; entry++) {
            key(fire);
            List menu = (List) showing(100);
            select(menu, entry);
            shows(app.mapView);
            // Zoom in lowers the internal zoom, zoom out raises it back.
            assertEquals(entry == 0 ? zoom - 1 : zoom, app.mapView.view.zoom);
        }

        // A waypoint on the screen (away from the centre) is the first item after the zoom entries.
        Rect v = app.mapView.view;
        LocationMessage w = new LocationMessage("Menu test", GeoPoint.fromTile(new Rect(v.x + 30, v.y + 30, v.zoom, v.layer)), 0, 0);
        Settings.waypoints.insertSorted(w);
        // Add to favourites on the waypoint adds it to the favourites; shown on the map, the
        // favourite comes first and is enabled (selected) and then removed; then details and SMS.
        Command[] commands = {CommandRegistry.addFavoriteCommand, CommandRegistry.selectPlaceCommand,
            CommandRegistry.removeFavoriteCommand, CommandRegistry.detailsCommand, CommandRegistry.sendBySmsCommand};
        Emulator.Condition[] done = {
            () -> isMessage(msg(231), "Menu test " + msg(237)),
            () -> current() == app.mapView && BaseForm.selectedScreen instanceof TextEntryScreen,
            () -> isMessage(msg(231), "Menu test " + msg(238)),
            () -> "Menu test".equals(current().getTitle()),
            () -> msg(489).equals(current().getTitle())};
        for (int i = 0; i < commands.length; i++) {
            showMap();
            waitFor(() -> Arrays.asList(app.getOverlays()).contains(w));
            app.showMainMenu();
            List menu = (List) showing(100);
            assertEquals("Menu test", menu.getString(2));
            menu.setSelectedIndex(2, true);
            press(commands[i]);
            waitFor(done[i]);
            if (i == 0) {
                Settings.bookmarks.showList();
            }
        }
        Settings.bookmarks.hideList();

        // The delete question's Yes removes the waypoint.
        Settings.waypoints.startDelete(w, app.mapView);
        showing(98);
        press(CommandRegistry.okCommand);
        waitFor(() -> Settings.waypoints.indexOfName("Menu test", -1) < 0);
    }
}
