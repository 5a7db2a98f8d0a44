package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Fleet tracking (MapLayer): key 9 on the map with the accounts of stubs/fleet-users.txt. */
public class FleetTest {
    private MapApp app;
    private boolean enabled;
    private String user, tid, host;
    private int mode;
    private boolean customTiles;

    @Before
    public void saveSettings() throws Exception {
        app = Emulator.start();
        enabled = Settings.backupEnabled;
        user = Settings.backupUser;
        tid = Settings.backupTid;
        host = Settings.backupHost;
        mode = Settings.backupMode;
        customTiles = Settings.useCustomTiles;
        Settings.backupEnabled = true;
        // Key 9 switches fleet tracking.
        Settings.backupMode = 1;
    }

    @After
    public void restoreSettings() throws Exception {
        if (app.mapLayer.getPlaces().length > 0) {
            app.mapLayer.toggle();
        }
        // Replies still on their way would act on the next test's account.
        Emulator.waitFor(() -> Settings.mapLoader.queue.isEmpty() && !Settings.mapLoader.busy);
        Settings.backupEnabled = enabled;
        Settings.backupUser = user;
        Settings.backupTid = tid;
        Settings.backupHost = host;
        Settings.backupMode = mode;
        Settings.useCustomTiles = customTiles;
        app.showMainScreen();
    }

    @Test
    public void key9StartsTrackingThatShowsTheOtherUserAndStopsIt() throws Exception {
        // Ben's phone reports his position to the fleet service.
        InputStream in = new URL("http://www.fleet-service.example/web/tracking"
                + "?user=ben&tid=5678&name=Ben&lat=52.5&lon=-13.25").openStream();
        in.close();
        Settings.backupUser = "anna";
        Settings.backupTid = "1234";
        Settings.backupHost = "Anna";
        app.mapView.keyPressed('9');
        // This device's marker first, then Ben's from the reply.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return app.mapLayer.getPlaces().length == 2;
            }
        });
        BaseForm ben = app.mapLayer.getPlaces()[1];
        assertEquals("Ben", ben.text);
        assertEquals(52500000, ben.point.lat);
        assertEquals(-13250000, ben.point.lon);
        assertTrue(((TextInputForm) ben).text.endsWith("UTC"));
        assertTrue(Settings.backupEnabled);

        app.mapView.keyPressed('9');
        assertEquals(0, app.mapLayer.getPlaces().length);
    }

    @Test
    public void anUnknownAccountStopsTrackingAndDisablesIt() throws Exception {
        Settings.backupUser = "carl";
        Settings.backupTid = "1";
        app.mapView.keyPressed('9');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !Settings.backupEnabled;
            }
        });
        assertEquals(0, app.mapLayer.getPlaces().length);
        // The layer's screen opens at its account entry.
        Emulator.waitFor(() -> Emulator.current() == BaseScreen.placeList);
        assertEquals(5, BaseScreen.placeList.getSelectedIndex());
        app.showMainScreen();
    }
}
