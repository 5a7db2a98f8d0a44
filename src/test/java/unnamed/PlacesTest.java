package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Places: details, favourites, show and hide, selection, result list, calling. */
public class PlacesTest {
    static final GeoPoint LEBANON = new GeoPoint(-98555833, 39809722);

    /** The view the map had before these tests moved it. */
    static Rect start;

    /** Starts the app (once) and keeps the view it has the first time. */
    static void begin() throws Exception {
        Emulator.start();
        if (start == null) {
            start = app.mapView.view.copy();
        }
    }

    /** The map around Lebanon, Kansas, about 40 km across: two cafes of stubs/places.txt in view. */
    static void nearLebanon() throws Exception {
        begin();
        app.mapView.moveTo(LEBANON, 8, 0, true, true);
    }

    /** Back on the map as it was, without search results, favourites or selection shown. */
    static void leaveOnTheMap() throws Exception {
        begin();
        Settings.bookmarks.hideList();
        BaseForm.selectedScreen = null;
        showMap(start);
    }

    /** Searches text with the map menu's Search entry and waits for the reply to be shown. */
    static void search(String text) throws Exception {
        app.handleKey(1);
        select(BaseScreen.placeList, 0);
        shows(BaseScreen.screenForm);
        ((TextField) BaseScreen.screenForm.get(0)).setString(text);
        Settings.bookmarks.commandAction(CommandRegistry.searchCommand, BaseScreen.screenForm);
    }

    @After
    public void backToTheMap() throws Exception {
        leaveOnTheMap();
    }

    @Test
    public void aPlaceShowsItsDetailsCallsItsNumberAndReachesTheSmsForm() throws Exception {
        nearLebanon();
        search("cafe");
        shows(BaseScreen.resultList);
        // Nearest to the map centre first; the Berlin and New York cafes are outside the view.
        assertEquals(Arrays.asList("Harvest Cafe", "Main Street Cafe"), strings(BaseScreen.resultList));
        BaseScreen.resultList.setSelectedIndex(0, true);
        Settings.bookmarks.commandAction(CommandRegistry.detailsCommand, BaseScreen.resultList);
        shows(BaseForm.mainForm);
        Form details = BaseForm.mainForm;
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < details.size(); i++) {
            items.add(((StringItem) details.get(i)).getText());
        }
        assertEquals(Arrays.asList("Harvest Cafe", "12 Center St, Athol, KS 66932", "+1 785 555 0106",
                "39.765200\u00b0N", "98.411200\u00b0W", NacCodec.formatPoint(new GeoPoint(-98411200, 39765200))), items);

        // Call: the number is offered for editing, then dialled through the platform.
        final List<String> requests = new ArrayList<String>();
        Message.addListener((level, title, text, e) -> requests.add(text));
        TextEntryScreen cafe = (TextEntryScreen) Settings.bookmarks.visiblePlaces[0];
        cafe.commandAction(CommandRegistry.callCommand, details);
        shows(BaseForm.callForm);
        assertEquals("+17855550106", BaseForm.phoneField.getString());
        cafe.commandAction(CommandRegistry.callCommand, BaseForm.callForm);
        // The emulator needs no exit before the call, so the details come back.
        shows(details);
        waitFor(() -> requests.toString().contains("tel:+17855550106"));

        cafe.commandAction(CommandRegistry.sendBySmsCommand, details);
        shows(BaseForm.smsForm);
        assertEquals("Harvest Cafe", BaseForm.smsBodyField.getString());
    }

    @Test
    public void aFavouriteIsAddedKeptOverARestartAndRemoved() throws Exception {
        nearLebanon();
        search("library");
        shows(BaseScreen.resultList);
        BaseScreen.resultList.setSelectedIndex(0, true);
        Settings.bookmarks.commandAction(CommandRegistry.addFavoriteCommand, BaseScreen.resultList);
        assertEquals(1, Settings.bookmarks.placeStore.size());

        Emulator.restart();
        // Key 2 with nothing on the map shows the favourites, named and placed as the result was.
        app.mapView.keyPressed('2');
        BaseForm[] shown = Settings.bookmarks.getPlaces();
        assertEquals(1, shown.length);
        assertEquals("Smith Center Library", shown[0].text);
        assertEquals(new GeoPoint(-98781900, 39780200), shown[0].point);

        // Removed from the favourites list that key 2 filled, which no longer lists it.
        BaseScreen.resultList.setSelectedIndex(0, true);
        Settings.bookmarks.commandAction(CommandRegistry.removeFavoriteCommand, BaseScreen.resultList);
        assertEquals(0, Settings.bookmarks.placeStore.size());
        assertEquals(0, BaseScreen.resultList.size());
        Emulator.restart();
        assertEquals(0, Settings.bookmarks.placeStore.size());
    }

    @Test
    public void key2HidesThePlacesThenShowsTheFavouritesWhateverMenuPlaceListHeld() throws Exception {
        nearLebanon();
        search("cafe");
        shows(BaseScreen.resultList);
        app.showMainScreen();
        assertEquals(2, Settings.bookmarks.getPlaces().length);
        // The route layer's menu leaves three rows in the shared placeList.
        app.layers[2].show();
        shows(BaseScreen.placeList);
        assertEquals(3, BaseScreen.placeList.size());
        app.showMainScreen();

        app.mapView.keyPressed('2');
        assertEquals(0, Settings.bookmarks.getPlaces().length);
        assertFalse(Settings.bookmarks.hasResults());
        app.mapView.keyPressed('2');
        assertTrue(Settings.bookmarks.showPlaces);
    }

    @Test
    public void keys1And3SelectThePlacesWhoseMarkersFireOpensAndKey6ListsThem() throws Exception {
        nearLebanon();
        search("cafe");
        shows(BaseScreen.resultList);
        final BaseForm[] cafes = Settings.bookmarks.getPlaces();
        // Open shows the second cafe in the middle of the map, where its marker is painted.
        BaseScreen.resultList.setSelectedIndex(1, true);
        Settings.bookmarks.commandAction(CommandRegistry.openCommand, BaseScreen.resultList);
        shows(app.mapView);
        assertSame(cafes[1], BaseForm.selectedScreen);
        BaseForm.selectedScreen = null;
        waitFor(() -> Arrays.asList(app.getOverlays()).contains(cafes[1]));
        app.mapView.keyPressed('3');
        assertSame(cafes[0], BaseForm.selectedScreen);
        app.mapView.keyPressed('3');
        assertSame(cafes[1], BaseForm.selectedScreen);
        app.mapView.keyPressed('1');
        assertSame(cafes[0], BaseForm.selectedScreen);

        // A paint of the map finds the marker of the cafe at the centre (a paint while that cafe
        // was the selected one skipped it).
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Settings.screenWidth,
                Settings.screenHeight);
        app.mapView.paint(screen.getGraphics());
        assertSame(cafes[1], BaseForm.pendingScreen);

        // FIRE: the selected cafe is off the screen, so the marker at the centre shows its details.
        app.mapView.keyPressed(10);
        shows(BaseForm.mainForm);
        assertEquals("Main Street Cafe", BaseForm.mainForm.getTitle());
        showMap();
        app.mapView.keyPressed('6');
        shows(BaseScreen.resultList);
    }
}
