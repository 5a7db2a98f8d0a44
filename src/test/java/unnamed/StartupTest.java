package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsOnTheMapAndLoadsTheTilesAroundTheStartPosition() throws Exception {
        MapApp app = Emulator.start();
        // The first start (Emulator.start waits for the map) shows the waypoint list's start point: zoom 16, first map type.
        assertEquals(16, Emulator.startView.zoom);
        assertEquals(0, Emulator.startView.layer);
        assertNotNull(Emulator.startTile.data[0]);
        assertNotNull(app.gpsTracker);
        assertEquals(8, app.layers.length);
    }
}
