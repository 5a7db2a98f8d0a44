package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Search and the layers list. */
public class LayersTest {
    @After
    public void backToTheMap() throws Exception {
        PlacesTest.leaveOnTheMap();
    }

    @Test
    public void aSearchShowsItsResultsOnTheMapSaysWhenNothingIsFoundAndNeedsAText() throws Exception {
        PlacesTest.nearLebanon();
        PlacesTest.search("library");
        shows(BaseScreen.resultList);
        final BaseForm[] found = Settings.bookmarks.getPlaces();
        assertEquals(1, found.length);
        app.showMainScreen();
        waitFor(() -> Arrays.asList(app.getOverlays()).contains(found[0]));

        // Berlin's museum is not near the map centre.
        PlacesTest.search("museum");
        message(Settings.bookmarks.getTitle(), msg(236));
        assertEquals(0, Settings.bookmarks.getPlaces().length);

        app.showMainScreen();
        PlacesTest.search(" ");
        assertEquals(msg(235), alert(235));
    }

    @Test
    public void eachLayerSlotOpensItsScreenFromTheLayersList() throws Exception {
        PlacesTest.begin();
        for (int i = 0; i < 8; i++) {
            showMap();
            app.handleKey(3);
            waitFor(() -> current() != app.mapView);
            final List layers = (List) current();
            assertEquals(app.layers[i].getTitle(), layers.getString(i));
            select(layers, i);
            waitFor(() -> current() != layers);
            assertEquals(app.layers[i].getTitle(), current().getTitle());
        }
    }

    @Test
    public void theRouteAndPlacesLayersDrawTheStandInServersData() throws Exception {
        PlacesTest.begin();
        app.mapView.moveTo(new GeoPoint(-98785400, 39778600), 8, 0, true, true);
        final GeoPoint centre = app.mapView.currentPoint();
        // Route to the map centre, in Smith Center, from the start point (there is no GPS fix).
        app.layers[2].show();
        select(BaseScreen.placeList, 0);
        waitFor(() -> app.layers[2].getPlaces().length > 0);
        BaseForm[] route = app.layers[2].getPlaces();
        assertEquals(centre, route[0].point);
        assertEquals(Settings.waypoints.getStartPoint().point, route[1].point);
        assertTrue(route[2].text, route[2].text.startsWith("Head "));
        assertTrue(route[route.length - 1].text.startsWith("Arrive at the destination"));

        // Places in the view around Lebanon: points with their details, and an area.
        app.mapView.moveTo(PlacesTest.LEBANON, 8, 0, true, true);
        app.layers[4].show();
        select(BaseScreen.placeList, 0);
        waitFor(() -> app.layers[4].getPlaces().length > 0);
        final BaseForm[] places = app.layers[4].getPlaces();
        assertEquals(7, places.length);
        assertTrue(places[1] instanceof GridCell);
        assertEquals(new GeoPoint(-98554000, 39811000), places[1].point);
        places[0].showDetailsForm();
        shows(BaseForm.mainForm);
        assertEquals("Small chapel by the monument at the centre of the map.", BaseForm.firstItem.getText());
        assertTrue(BaseForm.secondItem.getText(), BaseForm.secondItem.getText().endsWith("/place.php?id=1"));
        // The area's corners: north-west, then south-east.
        places[1].showDetailsForm();
        assertEquals("39.814000\u00b0N,\n98.558000\u00b0W,\n39.808000\u00b0N,\n98.550000\u00b0W",
                BaseForm.boundsItem.getText());

        // On the map: the chapel, the park and the route's end (with its line) are in the view.
        app.showMainScreen();
        waitFor(() -> Arrays.asList(app.getOverlays()).containsAll(
                Arrays.asList(places[0], places[1], app.layers[2].getPlaces()[0])));
        app.layers[2].show();
        select(BaseScreen.placeList, 2);
        app.layers[4].show();
        select(BaseScreen.placeList, 0);
        assertEquals(0, app.layers[2].getPlaces().length + app.layers[4].getPlaces().length);
    }

    @Test
    public void theTrafficLayerAndTheTransitMapsAddTheirProvidersTilesOverTheMap() throws Exception {
        PlacesTest.begin();
        // The traffic form: traffic on from the second provider, and the New York subway map.
        app.layers[6].show();
        shows(BaseScreen.screenForm);
        Form form = BaseScreen.screenForm;
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        app.layers[6].commandAction(CommandRegistry.okCommand, form);
        try {
            // A Manhattan tile at the subway map's reference zoom 2: 32768 tiles around the world.
            final CacheEntry tile = new CacheEntry(9650 << 8, 12314 << 8, 2, 0);
            String[] parts = StringUtil.split(tile.getText(), '|');
            assertEquals(3, parts.length);
            assertEquals("http://www.onnyturf.com/subway/maps/subway/?x=9650&y=12314&zoom=2", parts[1]);
            assertEquals("http://t0.traffic.virtualearth.net/Flow/t032010110132030.png", parts[2]);
            Settings.trafficProvider = 0;
            assertTrue(tile.getText().endsWith("|http://maps.google.com/mapstt?zoom=15&x=9650&y=12314"));

            // Traffic switched off in the form's checkbox leaves its tiles out.
            Settings.trafficService = false;
            assertFalse(tile.getText().contains("mapstt"));

            // Each transit map where it covers the map, at its reference zoom.
            String[] expected = {"www.onnyturf.com/subway/maps/subway/?x=", "tubejp.co.uk/tjp/map.php?x=",
                    "www.uberbahn.com/tiles/metro.php?x=", "www.uberbahn.com/tiles/tram.php?x=",
                    "metromapr.com/MapFiles.aspx?map=DCMetro&x=", "metromapr.com/MapFiles.aspx?map=BostonT&x=",
                    "metromapr.com/MapFiles.aspx?map=Philadelphia&x=", "metromapr.com/MapFiles.aspx?map=Chicago&x="};
            for (int i = 0; i < 8; i++) {
                Arrays.fill(Settings.tileFlags.enabled, false);
                Settings.tileFlags.enabled[i] = true;
                int[] b = TileUrlBuilder.mapBounds[i];
                String url = new CacheEntry(b[0] << 8, b[1] << 8, b[6], 0).getText();
                assertTrue(url, url.contains("|http://" + expected[i]));
            }

            // Drawn: the map over Manhattan gets its tiles with the subway part from the stand-in.
            Arrays.fill(Settings.tileFlags.enabled, false);
            Settings.tileFlags.enabled[0] = true;
            app.showMainScreen();
            app.mapView.moveTo(new GeoPoint(-73985700, 40748400), 2, 0, true, true);
            waitFor(() -> {
                CacheEntry t = (CacheEntry) app.mapView.cache.get(tile(0, 0));
                return t != null && t.data != null && t.data.length == 2 && t.data[1] != null;
            });
        } finally {
            Settings.trafficService = false;
            Settings.trafficProvider = 0;
            Arrays.fill(Settings.tileFlags.enabled, false);
        }
    }

    @Test
    public void aCustomMapTypeIsAddedShownAndKeptOverARestart() throws Exception {
        PlacesTest.begin();
        app.showSettingsPage(3, false);
        shows(Settings.mapTypeRegistry.list);
        app.commandAction(CommandRegistry.addCommand, Settings.mapTypeRegistry.list);
        waitFor(() -> current() != Settings.mapTypeRegistry.list);
        Form editor = (Form) current();
        ((TextField) editor.get(0)).setString("My tiles");
        ((TextField) editor.get(1)).setString("http://tiles.custom.example/t.png?x={x}&y={y}&z={z}");
        Settings.mapTypeRegistry.commandAction(CommandRegistry.infoCommand, editor);
        shows(Settings.mapTypeRegistry.list);
        final int type = Settings.mapTypeCount + Settings.customServerCount - 1;
        assertEquals("My tiles", Settings.mapTypeRegistry.getMapTypeName(type));
        // OK on the list switches the map to the selected new type, whose tiles then load.
        app.commandAction(CommandRegistry.okCommand, Settings.mapTypeRegistry.list);
        waitFor(() -> app.mapView.view.layer == type);
        int zoom = 17 - app.mapView.view.zoom;
        CacheEntry centre = tile(0, 0);
        assertEquals("http://tiles.custom.example/t.png?x=" + (centre.x & ((1 << zoom) - 1))
                + "&y=" + centre.y + "&z=" + zoom, centre.getText());
        assertNotNull(loaded(centre).data[0]);
        try {
            Emulator.restart();
            assertEquals("My tiles", Settings.mapTypeRegistry.getMapTypeName(type));
            assertEquals("http://tiles.custom.example/t.png?x={x}&y={y}&z={z}", Settings.customServerUrls[type - Settings.mapTypeCount]);
        } finally {
            // No screen removes a custom type: the settings go back to none, saved by a restart.
            app.mapView.setMapType(0);
            Settings.customServerCount = 0;
            Settings.customServerNames = new String[0];
            Settings.customServerUrls = new String[0];
            Settings.customServerEnabled = new boolean[0];
            Emulator.restart();
        }
    }
}
