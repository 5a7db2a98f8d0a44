package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsOnTheMapAndLoadsTheTilesAroundTheStartPosition() throws Exception {
        MapApp app = Emulator.start();
        assertTrue(Emulator.current() instanceof MapCanvas);
        // The first start shows the waypoint list's start point: zoom 16, first map type.
        assertEquals(16, Emulator.startView.zoom);
        assertEquals(0, Emulator.startView.layer);
        assertNotNull(Emulator.startTile.data[0]);
        assertNotNull(app.gpsTracker);
        assertEquals(8, app.layers.length);
    }
}
