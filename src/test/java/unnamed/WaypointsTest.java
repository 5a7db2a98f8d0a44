package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The waypoint list (record 2): add, edit, replace, delete, start point, open and the per-item
 * commands, all through the screens' own commands as a user would press them.
 */
public class WaypointsTest {
    private Rect startView;

    @Before
    public void start() throws Exception {
        Emulator.start();
        startView = app.mapView.view.copy();
    }

    /** Back on the map at the view the test found. */
    @After
    public void backToMap() throws Exception {
        app.mapView.moveTo(GeoPoint.fromTile(startView), startView.zoom, startView.layer, true, false);
        showMap();
    }

    @Test
    public void keyFourAddsAtTheMapCentreAndTheCodeFollowsTheTypedCoordinates() throws Exception {
        showMap();
        GeoPoint centre = app.mapView.currentPoint();
        app.mapView.keyPressed('4');
        Form form = (Form) showing(197);
        assertEquals(centre.lat, StringUtil.parseCoordValue(field(1).getString()));
        assertEquals(centre.lon, StringUtil.parseCoordValue(field(2).getString()));
        // No name: its alert, nothing added.
        press(CommandRegistry.okCommand);
        assertEquals(msg(92), alert(92));
        app.display.setCurrent(form);
        shows(form);
        field(0).setString("Alpha");
        // Coordinates that don't parse: no code, and OK gives their alert.
        field(1).setString("north");
        field(1).notifyStateChanged();
        assertEquals(msg(186), ((StringItem) form.get(3)).getText());
        press(CommandRegistry.okCommand);
        assertEquals(msg(125), alert(125));
        assertNull(find("Alpha"));
        app.display.setCurrent(form);
        shows(form);
        field(1).setString("48.1173");
        field(1).notifyStateChanged();
        assertEquals(NacCodec.formatPoint(new GeoPoint(centre.lon, 48117300)), ((StringItem) form.get(3)).getText());
        press(CommandRegistry.okCommand);
        dismissMessage();
        shows(BaseScreen.resultList);
        assertEquals(new GeoPoint(centre.lon, 48117300), find("Alpha").point);
        assertTrue(row("Alpha") > 0);
        delete("Alpha");
    }

    @Test
    public void editRenamesAndReplacingAnExistingNameAsksFirst() throws Exception {
        add("Bravo", "10", "20");
        add("Echo", "11", "21");
        selectRow("Bravo");
        press(CommandRegistry.editCommand);
        showing(198);
        assertEquals("Bravo", field(0).getString());
        field(0).setString("Foxtrot");
        field(2).setString("-1.5");
        press(CommandRegistry.okCommand);
        dismissMessage();
        assertNull(find("Bravo"));
        assertEquals(new GeoPoint(-1500000, 10000000), find("Foxtrot").point);
        assertTrue(row("Echo") < row("Foxtrot"));
        int count = Settings.waypoints.getPlaces().length;

        // Adding "Echo" again asks; No returns to the form, Yes replaces the old one.
        press(CommandRegistry.addCommand);
        showing(197);
        field(0).setString("Echo");
        field(1).setString("30");
        press(CommandRegistry.okCommand);
        showing(98);
        press(CommandRegistry.cancelCommand);
        showing(197);
        assertEquals(11000000, find("Echo").point.lat);
        press(CommandRegistry.okCommand);
        showing(98);
        press(CommandRegistry.okCommand);
        dismissMessage();
        assertEquals(30000000, find("Echo").point.lat);
        assertEquals(count, Settings.waypoints.getPlaces().length);

        // Editing from the waypoint's details form and keeping its name asks nothing.
        selectRow("Foxtrot");
        press(CommandRegistry.detailsCommand);
        shows(BaseForm.mainForm);
        press(CommandRegistry.editCommand);
        showing(198);
        field(1).setString("12");
        press(CommandRegistry.okCommand);
        dismissMessage();
        assertEquals(12000000, find("Foxtrot").point.lat);
        delete("Echo");
        delete("Foxtrot");

        // A waypoint from an SMS keeps the zoom and map type of its view through an edit.
        Settings.waypoints.insertSorted(new LocationMessage("Mike", new GeoPoint(1000000, 2000000), 5, 2));
        Settings.waypoints.show();
        selectRow("Mike");
        press(CommandRegistry.editCommand);
        showing(198);
        field(1).setString("3");
        press(CommandRegistry.okCommand);
        dismissMessage();
        assertEquals("3000000 5 2", find("Mike").point.lat + " " + find("Mike").zoom + " " + find("Mike").layer);
        delete("Mike");

        // Named like the start point, a new waypoint replaces neither it nor any other.
        count = Settings.waypoints.getPlaces().length;
        add(msg(196), "5", "6");
        assertEquals(count + 1, Settings.waypoints.getPlaces().length);
        BaseScreen.resultList.setSelectedIndex(strings(BaseScreen.resultList).lastIndexOf(msg(196)), true);
        press(CommandRegistry.deleteCommand);
        showing(98);
        press(CommandRegistry.okCommand);
        dismissMessage();
        assertEquals(count, Settings.waypoints.getPlaces().length);
    }

    @Test
    public void deleteAsksFirstAndNeverDeletesTheStartPoint() throws Exception {
        add("Golf", "1", "2");
        int count = Settings.waypoints.getPlaces().length;
        selectRow("Golf");
        press(CommandRegistry.deleteCommand);
        showing(98);
        press(CommandRegistry.cancelCommand);
        shows(BaseScreen.resultList);
        assertNotNull(find("Golf"));
        press(CommandRegistry.deleteCommand);
        press(CommandRegistry.okCommand);
        dismissMessage();
        shows(BaseScreen.resultList);
        assertNull(find("Golf"));
        assertEquals(-1, row("Golf"));
        assertEquals(count - 1, Settings.waypoints.getPlaces().length);

        // Deleted from its details, which go with it: back on the list.
        add("Kilo", "1", "2");
        selectRow("Kilo");
        press(CommandRegistry.detailsCommand);
        shows(BaseForm.mainForm);
        press(CommandRegistry.deleteCommand);
        showing(98);
        press(CommandRegistry.okCommand);
        dismissMessage();
        shows(BaseScreen.resultList);
        assertNull(find("Kilo"));

        BaseScreen.resultList.setSelectedIndex(0, true);
        int depth = app.screenStack.size();
        press(CommandRegistry.deleteCommand);
        assertEquals(depth, app.screenStack.size());
        assertEquals(count - 1, Settings.waypoints.getPlaces().length);
    }

    @Test
    public void theDetailsGiveTheDistanceFromTheGpsFixInEitherUnitAndEitherArithmetic() throws Exception {
        boolean floats = Settings.floatSupported, metric = Settings.metricUnits;
        useSerialGps();
        try {
            // 0.1 degree north of the fix, 11.1 km (6.9 mi)
            waitFor(() -> app.gpsTracker.getCurrentFix() != null);
            GeoPoint fix = app.gpsTracker.getCurrentFix();
            add("Lima", String.valueOf((fix.lat + 100000) / 1e6), String.valueOf(fix.lon / 1e6));
            for (int i = 0; i < 4; i++) {
                Settings.floatSupported = i < 2;
                Settings.metricUnits = i % 2 == 0;
                find("Lima").showDetailsForm();
                shows(BaseForm.mainForm);
                assertEquals(i % 2 == 0 ? "11.1 km" : "6.9 mi", BaseForm.distanceItem.getText());
                app.goBack();
            }
        } finally {
            Settings.floatSupported = floats;
            Settings.metricUnits = metric;
            noGps();
        }
        Settings.waypoints.show();
        delete("Lima");
    }

    @Test
    public void setAsStartAndOpenShowItOnTheMap() throws Exception {
        add("Hotel", "45.5", "9.25");
        LocationMessage hotel = find("Hotel");
        selectRow("Hotel");
        press(CommandRegistry.setStartCommand);
        dismissMessage();
        assertEquals(hotel.point, Settings.waypoints.getStartPoint().point);
        press(CommandRegistry.openCommand);
        shows(app.mapView);
        assertCentredOn(hotel.point);
        Settings.waypoints.show();
        delete("Hotel");
    }

    @Test
    public void perItemCommandsOpenTheWaypointsDetailsFavouritesAndSms() throws Exception {
        add("India", "3", "4");
        String key = GeoPoint.toKey(find("India").point);
        selectRow("India");
        press(CommandRegistry.detailsCommand);
        shows(BaseForm.mainForm);
        assertEquals("India", BaseForm.mainForm.getTitle());
        press(CommandRegistry.cancelCommand);
        shows(BaseScreen.resultList);
        press(CommandRegistry.addFavoriteCommand);
        assertTrue(favourites().contains(key));
        dismissMessage();
        press(CommandRegistry.removeFavoriteCommand);
        assertTrue(!favourites().contains(key));
        dismissMessage();
        press(CommandRegistry.sendBySmsCommand);
        shows(BaseForm.smsForm);
        assertEquals("India", BaseForm.smsBodyField.getString());
        app.goBack();
        shows(BaseScreen.resultList);
        delete("India");
    }

    @Test
    public void waypointsAndStartPointAreKeptInTheRecordStore() throws Exception {
        add("Juliett", "-33.9", "18.4");
        LocationMessage juliett = find("Juliett");
        selectRow("Juliett");
        press(CommandRegistry.openCommand);
        shows(app.mapView);
        assertCentredOn(juliett.point);
        GeoPoint centre = app.mapView.currentPoint();
        WaypointsScreen before = Settings.waypoints;
        Emulator.restart();
        // A new list read back from record 2; the map centre at exit is the start point.
        assertNotSame(before, Settings.waypoints);
        assertEquals(juliett.point, find("Juliett").point);
        assertEquals(msg(196), Settings.waypoints.getStartPoint().text);
        assertEquals(centre, Settings.waypoints.getStartPoint().point);
        assertCentredOn(centre);

        // The JAD property Position ("lat,lon,zoom") overrides the stored start point.
        Emulator.jad().putValue("Position", "52.5, 13.4, 5");
        try {
            Emulator.restart();
        } finally {
            Emulator.jad().remove(new java.util.jar.Attributes.Name("Position"));
        }
        assertEquals(new GeoPoint(13400000, 52500000), Settings.waypoints.getStartPoint().point);
        assertEquals(12, app.mapView.view.zoom);
        assertCentredOn(new GeoPoint(13400000, 52500000));
        assertEquals(juliett.point, find("Juliett").point);
        Settings.waypoints.show();
        delete("Juliett");
    }

    // ---- as a user would do it

    /** The map view's centre pixel is the point's pixel. */
    private void assertCentredOn(GeoPoint p) {
        Rect view = app.mapView.view;
        Rect pixel = GeoPoint.toPixel(p, view.zoom, view.layer);
        assertEquals(p.toString(), pixel.x, view.x);
        assertEquals(p.toString(), pixel.y, view.y);
    }

    private static TextField field(int i) {
        return (TextField) ((Form) current()).get(i);
    }

    private static void dismissMessage() throws Exception {
        press(TimedForm.dismissCommand);
    }

    /** Adds a waypoint through the list's add command, opening the list first. */
    private static void add(String name, String lat, String lon) throws Exception {
        Settings.waypoints.show();
        press(CommandRegistry.addCommand);
        showing(197);
        field(0).setString(name);
        field(1).setString(lat);
        field(2).setString(lon);
        press(CommandRegistry.okCommand);
        dismissMessage();
    }

    private static void delete(String name) throws Exception {
        selectRow(name);
        press(CommandRegistry.deleteCommand);
        showing(98);
        press(CommandRegistry.okCommand);
        dismissMessage();
    }

    private static void selectRow(String name) throws Exception {
        shows(BaseScreen.resultList);
        BaseScreen.resultList.setSelectedIndex(row(name), true);
    }

    private static int row(String name) {
        return strings(BaseScreen.resultList).indexOf(name);
    }

    private static LocationMessage find(String name) {
        int i = Settings.waypoints.indexOfName(name, -1);
        return i < 0 ? null : (LocationMessage) Settings.waypoints.getPlaces()[i];
    }

    private static Vector favourites() {
        Vector v = new Vector();
        PlaceStore s = Settings.bookmarks.placeStore;
        for (int i = 0; i < s.size(); i++) {
            v.addElement(s.get(i));
        }
        return v;
    }
}
