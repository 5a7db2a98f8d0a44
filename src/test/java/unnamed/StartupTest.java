package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsOnTheMapAndLoadsTheTilesAroundTheStartPosition() throws Exception {
        final MapApp app = Emulator.start();
        assertSame(app.mapView, Emulator.current());
        final Rect view = app.mapView.view;
        // The start point of the waypoint list: zoom 16, first map type.
        assertEquals(16, view.zoom);
        assertEquals(0, view.layer);
        final CacheEntry centre = new CacheEntry(view.x, view.y, view.zoom, view.layer);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                CacheEntry tile = (CacheEntry) app.mapView.cache.get(centre);
                return tile != null && tile.data != null;
            }
        });
        CacheEntry tile = (CacheEntry) app.mapView.cache.get(centre);
        assertNotNull(tile.data[0]);
    }
}
