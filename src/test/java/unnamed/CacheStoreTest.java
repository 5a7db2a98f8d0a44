package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.*;

import java.io.File;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystemFileConnection;

import stubs.MotorolaFiles;
import stubs.SampleCache;

public class CacheStoreTest {
    static final String TILES = "version=3\ntiles_per_file=1\nhash_size=97\n";
    /** The test's folder under root e/ of the emulator's file system, as the app names it. */
    static final String DIR = "e/CacheStoreTest";
    static File dir;

    @BeforeClass
    public static void writeSampleCaches() throws Exception {
        Emulator.start();
        dir = new File(FileSystemFileConnection.getRoot(null), DIR);
        SampleCache.write(new File(dir, "tiles"), TILES, "map", 2);
        SampleCache.write(new File(dir, "blocks"), "version=3\ntiles_per_file=32\n", "map", 2);
        SampleCache.write(new File(dir, "mapcruncher"), "format=MapCruncher\nmapcrunchext=png\n", "map", 2);
    }

    private String savedDir;
    private boolean savedUse;

    @Before
    public void saveSettings() {
        savedDir = Settings.cacheDirectory;
        savedUse = Settings.useStorageCache;
    }

    @After
    public void restoreSettings() {
        Settings.cacheDirectory = savedDir;
        Settings.useStorageCache = savedUse;
    }

    /** The store as the map start makes it, over the app's file API, for a folder of DIR. */
    static CacheStore open(String folder) throws Exception {
        Settings.useStorageCache = true;
        Settings.cacheDirectory = DIR + "/" + folder;
        CacheStore store = new CacheStore(Emulator.start().fileHandler);
        store.initialize();
        return store;
    }

    /** The request string of the tile at user zoom z, tile indexes x and y, of map type 0. */
    static String url(int z, int x, int y) {
        return new CacheEntry(x << 8, y << 8, 17 - z, 0).getCacheUrl();
    }

    @Test
    public void readsATileInEachLayout() throws Exception {
        // Tile 3,1 is the 14th of its block, so its data starts where the 13th ends.
        for (String layout : new String[] {"tiles", "blocks", "mapcruncher"}) {
            assertArrayEquals(layout, SampleCache.tile("map", 2, 3, 1), open(layout).readTile(url(2, 3, 1)));
        }
    }

    @Test
    public void parsesGoodLinesAndRejectsBadOnes() throws Exception {
        // Keys ignore case and spaces; a line without '=', an empty value, a tiles_per_file that
        // is no power of two and a hash_size out of range are skipped.
        SampleCache.write(new File(dir, "conf"), "Version = 3\nno equals sign\nmapcrunchext=\nTILES_PER_FILE=1\n"
                + "tiles_per_file=24\nhash_size=100\ncenter= 48.2,16.37,5,Sat\n", "map", -1);
        Hashtable props = open("conf").toProperties();
        assertEquals("3", props.get("version"));
        assertEquals("0", props.get("format"));
        assertEquals("1", props.get("tiles"));
        assertEquals("97", props.get("hashsize"));
        assertEquals("48.200000,16.370000, 12, 1", props.get("center"));
        // Without a center line the store still lists its settings (for the problem report).
        assertEquals("null, 0, 0", open("tiles").toProperties().get("center"));

        String[][] bad = {{"badkey", "center=48.2,16.37,5,nowhere\n"}, {"short", "center=48.2,16.37\n"},
                {"number", "version=three\n"}};
        for (String[] conf : bad) {
            SampleCache.write(new File(dir, conf[0]), conf[1], "map", -1);
        }
        for (String folder : new String[] {"badkey", "short", "number", "none"}) {
            try {
                open(folder);
                fail(folder);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void takesStoredTilesBeforeTheNetworkAndOfflineOnlyStoredOnes() throws Exception {
        SampleCache.write(new File(dir, "store"), TILES + "center=48.208,16.373,2,Sat\n", "map", 2);
        // Tile 2,1 of zoom 2 is missing from the store.
        assertTrue(new File(dir, "store/map_2/" + ((2 << 8) + 1) % 97 + "/2_1.mgm").delete());
        MapApp app = Emulator.start();
        GeoPoint home = Settings.homeLocation;
        int homeZoom = Settings.homeZoom, homeLayer = Settings.homeLayer;
        try {
            setCachePage(app, true, false, DIR + "/store");
            app = Emulator.restart();
            assertFalse(app.mapView.cache.store.disabled);
            assertArrayEquals(SampleCache.tile("map", 2, 3, 1), load(app, 2, 3, 1));
            byte[] network = load(app, 2, 2, 1);
            assertNotNull(network);
            assertFalse(java.util.Arrays.equals(SampleCache.tile("map", 2, 2, 1), network));

            setCachePage(app, true, true, DIR + "/store");
            assertArrayEquals(SampleCache.tile("map", 2, 3, 1), load(app, 2, 3, 1));
            assertNull(load(app, 2, 2, 1));
            // Offline, a new start opens at the store's centre, in its zoom and map type.
            app = Emulator.restart();
            assertEquals(17 - 2, app.mapView.view.zoom);
            assertEquals(1, app.mapView.view.layer);
        } finally {
            Settings.homeLocation = home;
            Settings.homeZoom = homeZoom;
            Settings.homeLayer = homeLayer;
            setCachePage(app, false, false, savedDir);
            Emulator.restart().showMainScreen();
        }
    }

    static Form showCachePage(MapApp app) throws Exception {
        app.showSettingsPage(2, false);
        waitFor(() -> current() instanceof Form && ((Form) current()).size() == 3);
        return (Form) current();
    }

    /** Page 2 of the settings as the user fills it: memory card cache, offline and folder. */
    static void setCachePage(MapApp app, boolean card, boolean offline, String folder) throws Exception {
        Form page = showCachePage(app);
        ((ChoiceGroup) page.get(0)).setSelectedIndex(4, card);
        ((ChoiceGroup) page.get(0)).setSelectedIndex(5, offline);
        ((TextField) page.get(1)).setString(folder);
        app.commandAction(CommandRegistry.okCommand, page);
        app.showMainScreen();
    }

    /** Asks the map's downloader for a tile of map type 0 at user zoom z; null when it failed. */
    static byte[] load(MapApp app, int z, int x, int y) throws Exception {
        final CacheEntry tile = new CacheEntry(x << 8, y << 8, 17 - z, 0);
        final MapCanvas map = app.mapView;
        map.cache.remove(tile);
        map.downloader.enqueue(tile);
        waitFor(() -> map.cache.get(tile) == tile);
        return tile.data == null ? null : tile.data[0];
    }

    @Test
    public void browsersPickTheFolderHoldingCacheConf() throws Exception {
        MapApp app = Emulator.start();
        // Through FileBrowser, from the Browse command of settings page 2.
        final Form page = showCachePage(app);
        app.commandAction(CommandRegistry.browseCommand, page);
        browse(app.fileHandler, "e/", "CacheStoreTest/", "tiles/");
        assertEquals(DIR + "/tiles", ((TextField) page.get(1)).getString());
        // The browser closes back onto the page.
        shows(page);

        // Through the Motorola variant on its stand-in.
        new MotorolaFiles().registerImplementation(null);
        BaseFileBrowser moto = new FileBrowser2();
        moto.init(app);
        TextField field = new TextField("", "", 200, TextField.ANY);
        moto.configure(field, 3, "cache.conf", null);
        Settings.tileLoader.enqueue(moto);
        browse(moto, "e/", "CacheStoreTest/", "blocks/");
        assertEquals(DIR + "/blocks", field.getString());
        app.showMainScreen();
    }

    /** Selects each folder in turn in the browser's list, once the list shows it. */
    static void browse(final BaseFileBrowser browser, String... folders) throws Exception {
        for (final String folder : folders) {
            waitFor(() -> current() == browser.list && strings(browser.list).contains(folder));
            browser.list.setSelectedIndex(strings(browser.list).indexOf(folder), true);
            browser.commandAction(List.SELECT_COMMAND, browser.list);
        }
        waitFor(() -> browser.done);
    }
}
