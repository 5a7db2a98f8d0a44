package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The map canvas: its keys, pointer and touch controls, soft-key command, redraw timer,
 * and the tiles it requests and keeps in the memory cache. Each test starts at START, zoom 10, map
 * type 0 and puts back the view and the settings it changes.
 */
public class MapViewTest {
    private static final GeoPoint START = new GeoPoint(13400000, 52500000);

    private MapCanvas map;
    private GeoPoint centre;
    private int zoom, layer, page, rotation;
    private boolean fullScreen;
    private Map<Field, Object> saved;

    @Before
    public void startAtAKnownView() throws Exception {
        Emulator.start();
        showMap();
        map = app.mapView;
        zoomDone();
        if (!map.menuStack.empty()) {
            map.toggleMenu();
        }
        centre = map.currentPoint();
        zoom = map.view.zoom;
        layer = map.view.layer;
        page = map.menuPage;
        rotation = Settings.rotation;
        fullScreen = Settings.fullScreen;
        saved = settings();
        map.moveTo(START, 10, 0, true, false);
    }

    @After
    public void restoreTheView() throws Exception {
        map.scrollThread.setDelta(0, 0);
        zoomDone();
        showMap();
        if (!map.menuStack.empty()) {
            map.toggleMenu();
        }
        map.menuPage = page;
        if (Settings.rotation != rotation) {
            Settings.rotation = rotation;
            Settings.fullScreen = !Settings.fullScreen;
            map.toggleFullScreenMode();
        }
        if (Settings.fullScreen != fullScreen) {
            map.toggleFullScreenMode();
        }
        map.moveTo(centre, zoom, layer, true, false);
        restore(saved);
    }

    private void zoomDone() throws Exception {
        waitFor(() -> !map.zoomThread.isPending());
    }

    private int key(int gameAction) {
        return map.getKeyCode(gameAction);
    }

    private void tap(int x, int y) {
        map.pointerPressed(x, y);
        map.pointerReleased(x, y);
    }

    /** Two custom map types, layers 4 and 5 after the four built-in ones. */
    private void addCustomTypes() {
        // The registry has no entry for these, so the map-type name is not drawn.
        Settings.showCoordinates = false;
        Settings.customServerCount = 2;
        Settings.customServerNames = new String[] {"A", "B"};
        Settings.customServerUrls = new String[] {"http://custom.example/a?x={x}&y={y}&z={z}",
                "http://custom.example/b?x={x}&y={y}&z={z}"};
        Settings.customServerEnabled = new boolean[] {true, true};
    }

    @Test
    public void zoomKeysAddUpAndApplyOnceAfterTheDebounce() throws Exception {
        // A place no other test loads tiles of.
        map.moveTo(new GeoPoint(12500000, 41900000), 10, 0, true, false);
        int x = map.view.x, y = map.view.y;
        map.keyPressed('#');
        map.keyPressed('#');
        assertTrue(map.zoomThread.isPending());
        assertEquals(8, map.zoomThread.targetZoom);
        assertEquals(10, map.view.zoom);
        zoomDone();
        assertEquals(8, map.view.zoom);
        // Same centre, four times the pixels.
        assertEquals(x * 4, map.view.x, 4);
        assertEquals(y * 4, map.view.y, 4);
        loaded(tile(0, 0));
        assertFalse(map.cache.contains(new CacheEntry(x * 2, y * 2, 9, 0)));
        map.keyPressed('*');
        assertEquals(9, map.zoomThread.targetZoom);
        zoomDone();
        assertEquals(9, map.view.zoom);
    }

    @Test
    public void zoomStaysInTheMapTypesLevelsAndANewTypeClampsItWithItsTiles() throws Exception {
        map.moveTo(START, 1, 0, true, false);
        map.keyPressed('#');
        map.keyPressed('#');
        assertEquals(0, map.zoomThread.targetZoom);
        zoomDone();
        assertEquals(0, map.view.zoom);
        // Custom type B (layer 5) has two more levels.
        addCustomTypes();
        for (int i = 0; i < 4; i++) {
            map.keyPressed('0');
        }
        assertEquals(5, map.view.layer);
        map.keyPressed('#');
        map.keyPressed('#');
        map.keyPressed('#');
        assertEquals(-2, map.zoomThread.targetZoom);
        zoomDone();
        assertEquals(-2, map.view.zoom);
        GeoPoint deep = map.currentPoint();
        map.keyPressed('0');
        assertEquals(0, map.view.layer);
        assertEquals(0, map.view.zoom);
        assertEquals(deep.lon, map.currentPoint().lon, 100);
        loaded(tile(0, 0));
    }

    @Test
    public void gameKeysPanSixteenPixelsAStep() {
        Settings.acceleratedScrolling = false;
        int x = map.view.x, y = map.view.y;
        map.keyPressed(key(Canvas.UP));
        map.keyPressed(key(Canvas.LEFT));
        map.keyRepeated(key(Canvas.LEFT));
        assertEquals(x - 32, map.view.x);
        assertEquals(y - 16, map.view.y);
    }

    @Test
    public void aHeldKeyScrollsFasterUntilReleased() throws Exception {
        Settings.acceleratedScrolling = true;
        int right = key(Canvas.RIGHT), x = map.view.x;
        map.keyPressed(right);
        Thread.sleep(100);
        int slow = map.view.x - x;
        map.keyRepeated(right);
        Thread.sleep(600);
        x = map.view.x;
        Thread.sleep(300);
        int fast = map.view.x - x;
        map.keyReleased(right);
        Thread.sleep(100);
        x = map.view.x;
        Thread.sleep(200);
        assertTrue("slow " + slow + " fast " + fast, fast > 0 && fast > 6 * slow);
        assertEquals(x, map.view.x);
    }

    @Test
    public void key5SwitchesToTheDigitsThatPan() {
        Settings.acceleratedScrolling = false;
        int x = map.view.x, y = map.view.y;
        map.keyPressed('5');
        assertEquals(1, map.menuPage);
        map.keyPressed('1');
        map.keyPressed('6');
        map.keyPressed('6');
        map.keyPressed('8');
        assertEquals(x + 16, map.view.x);
        assertEquals(y, map.view.y);
        map.keyPressed('5');
        assertEquals(0, map.menuPage);
    }

    @Test
    public void aPointerDragMovesTheMapWithTheFingerAndLoadsNewTiles() throws Exception {
        int x = map.view.x, y = map.view.y;
        map.pointerPressed(100, 150);
        map.pointerDragged(60, 130);
        assertEquals(x + 40, map.view.x);
        assertEquals(y + 20, map.view.y);
        map.pointerDragged(0, 0);
        map.pointerReleased(0, 0);
        assertEquals(x + 100, map.view.x);
        assertEquals(y + 150, map.view.y);
        int w = Settings.halfScreenWidth - 1, h = Settings.halfScreenHeight - 1;
        loaded(tile(-w, -h));
        loaded(tile(w, h));
    }

    @Test
    public void touchArrowsScrollWhileHeld() throws Exception {
        int y = map.view.y;
        map.pointerPressed(18, 25);
        waitFor(() -> map.view.y < y);
        map.pointerReleased(18, 25);
        Thread.sleep(100);
        int released = map.view.y;
        Thread.sleep(150);
        assertEquals(released, map.view.y);
    }

    @Test
    public void touchZoomButtonsStepTheTargetLikeTheKeys() throws Exception {
        // The upper button adds detail, the lower one takes it away.
        tap(18, 80);
        tap(18, 80);
        assertEquals(8, map.zoomThread.targetZoom);
        tap(18, 100);
        assertEquals(9, map.zoomThread.targetZoom);
        zoomDone();
        assertEquals(9, map.view.zoom);
    }

    @Test
    public void key0AndTheBadgeStepThroughTheEnabledMapTypes() throws Exception {
        map.keyPressed('0');
        assertEquals(1, map.view.layer);
        tap(15, 120);
        assertEquals(2, map.view.layer);
        loaded(tile(0, 0));
        // Terrain (3) is off, so the next type is the first one again, until it is enabled.
        map.keyPressed('0');
        assertEquals(0, map.view.layer);
        Settings.mapTypeEnabled[3] = true;
        map.setMapType(2);
        map.keyPressed('0');
        assertEquals(3, map.view.layer);
        addCustomTypes();
        map.keyPressed('0');
        assertEquals(4, map.view.layer);
        assertTrue(loaded(tile(0, 0)).getText().startsWith("http://custom.example/a?"));
        // No badge is drawn for a custom type, so a tap there does not switch.
        tap(15, 120);
        assertEquals(4, map.view.layer);
    }

    @Test
    public void key8TogglesFullScreenKeepingTheTopEdge() {
        int height = map.getHeight(), top = map.view.y - Settings.halfScreenHeight;
        map.keyPressed('8');
        assertEquals(!fullScreen, Settings.fullScreen);
        assertNotEquals(height, map.getHeight());
        assertEquals(map.getHeight(), Settings.screenHeight);
        assertEquals(top, map.view.y - Settings.halfScreenHeight);
        map.keyPressed('8');
        assertEquals(fullScreen, Settings.fullScreen);
        assertEquals(height, map.getHeight());
    }

    @Test
    public void withoutMidp2ANewCanvasSizeResizesTheBuffersAndKeepsTheFullScreenFlag() {
        Settings.customItemSupported = false;
        Settings.screenHeight = map.getHeight() - 20;
        map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
        assertEquals(fullScreen, Settings.fullScreen);
        assertEquals(map.getHeight(), Settings.screenHeight);
    }

    @Test
    public void aNewFontMeasuresTheOpenMenuAgain() throws Exception {
        Field width = MapOverlay.class.getDeclaredField("listWidth");
        width.setAccessible(true);
        map.keyPressed(' ');
        map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
        int before = width.getInt(map.overlay);
        // The font size of settings page 1, as its OK applies it
        Settings.tileMode = 1 - Settings.tileMode;
        try {
            map.overlay.refreshFont();
            map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
            assertNotEquals(before, width.getInt(map.overlay));
        } finally {
            Settings.tileMode = 1 - Settings.tileMode;
            map.overlay.refreshFont();
        }
    }

    @Test
    public void key7TurnsTheDisplayAQuarterAndTheKeysWithIt() {
        Settings.acceleratedScrolling = false;
        map.keyPressed('7');
        assertEquals((rotation + 1) & 3, Settings.rotation);
        assertEquals(map.getHeight(), Settings.screenWidth);
        assertEquals(map.getWidth(), Settings.screenHeight);
        // Up on the turned display is west on the map.
        int x = map.view.x, y = map.view.y;
        map.keyPressed(key(Canvas.UP));
        assertEquals(x - 16, map.view.x);
        assertEquals(y, map.view.y);
        map.keyPressed('7');
        map.keyPressed('7');
        map.keyPressed('7');
        assertEquals(rotation, Settings.rotation);
        assertEquals(map.getWidth(), Settings.screenWidth);
    }

    @Test
    public void command180AndTheInfoBarOpenAndCloseTheMenu() {
        app.commandAction(CommandRegistry.menuCommand, map);
        assertFalse(map.menuStack.empty());
        assertEquals(10, map.menu.count);
        app.commandAction(CommandRegistry.menuCommand, map);
        assertTrue(map.menuStack.empty());
        tap(2, map.getHeight() - 2);
        assertFalse(map.menuStack.empty());
        tap(2, map.getHeight() - 2);
        assertTrue(map.menuStack.empty());
    }

    @Test
    public void backClosesTheMenuFirstThenGoesBack() throws Exception {
        map.keyPressed(' ');
        map.keyPressed(8);
        assertTrue(map.menuStack.empty());
        assertSame(map, current());
        final Form previous = new Form("previous");
        app.screenStack.push(previous);
        map.keyPressed(8);
        waitFor(() -> current() == previous);
    }

    @Test
    public void theRedrawTimerMovesTheKeyHintsOnWithin15Seconds() throws Exception {
        int before = map.overlay.labelIndex;
        waitFor(16000, () -> map.overlay.labelIndex > before);
        map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
        // The row for GPS tracking is empty without a fix and is skipped.
        assertTrue(map.overlay.labels[map.overlay.labelIndex % 3].length > 0);
    }

    @Test
    public void tilesAroundTheViewAreLoadedWithTheirOverlayComposited() throws Exception {
        // The traffic layer of the first provider over the base map.
        Settings.showTraffic = true;
        Settings.trafficService = true;
        Settings.trafficProvider = 0;
        map.moveTo(new GeoPoint(2350000, 48850000), 9, 0, true, false);
        int w = Settings.halfScreenWidth - 1, h = Settings.halfScreenHeight - 1;
        int[][] corners = {{-w, -h}, {w, -h}, {-w, h}, {w, h}};
        for (int i = 0; i < corners.length; i++) {
            assertEquals(2, loaded(tile(corners[i][0], corners[i][1])).data.length);
        }
        CacheEntry centreTile = loaded(tile(0, 0));
        int index = map.tileImages.indexOf(centreTile);
        assertTrue(index >= 0);
        Image drawn = Image.createImage(256, 256);
        // Drawn with its top-left corner at 0, 0.
        map.tileImages.draw(drawn.getGraphics(), index, new Rect((centreTile.x << 8)
                + Settings.halfScreenWidth, (centreTile.y << 8) + Settings.halfScreenHeight, 9, 0));
        Image base = Image.createImage(centreTile.data[0], 0, centreTile.data[0].length);
        int[] a = new int[256 * 256], b = new int[256 * 256];
        drawn.getRGB(a, 0, 256, 0, 0, 256, 256);
        base.getRGB(b, 0, 256, 0, 0, 256, 256);
        int differing = 0;
        for (int i = 0; i < a.length; i++) {
            differing += a[i] != b[i] ? 1 : 0;
        }
        assertTrue(differing > 0);
    }

    @Test
    public void theExpThatTileLatitudesRestOnHoldsFarFromZeroToo() {
        assertEquals(1, Trig.exp(40) / Math.exp(40), 1e-12);
        assertEquals(1, Trig.exp(-40) / Math.exp(-40), 1e-12);
    }

    @Test
    public void tilesWestOfTheDateLineAreFetchedFromTheEasternEnd() throws Exception {
        map.moveTo(new GeoPoint(-179900000, 0), 10, 0, true, false);
        CacheEntry west = loaded(tile(-Settings.halfScreenWidth + 1, 0));
        assertEquals(-1, west.x);
        // 128 columns at zoom 10: column -1 is column 127.
        assertTrue(west.getText(), west.getText().indexOf("&x=127&") > 0);
    }

    @Test
    public void theMemoryCacheDropsTheOldestTilesBeyondItsSize() throws Exception {
        RecordCache memory = (RecordCache) map.cache.memoryCache;
        int part = (int) (memory.capacity * 2 / 5);
        CacheEntry[] far = new CacheEntry[3];
        try {
            for (int i = 0; i < far.length; i++) {
                // Terrain tiles far from the view, as the downloader delivers them.
                far[i] = new CacheEntry((100 + i) << 8, 100 << 8, 10, 3);
                far[i].setData(new byte[][] {new byte[part]});
            }
            assertFalse(map.cache.contains(far[0]));
            assertTrue(map.cache.contains(far[1]));
            assertTrue(map.cache.contains(far[2]));
            assertNotNull(map.cache.get(far[2]));
            assertTrue(memory.size <= memory.capacity);
        } finally {
            map.clearTiles();
            map.refreshTiles();
        }
    }
}
