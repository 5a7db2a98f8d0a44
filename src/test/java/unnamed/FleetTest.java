package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Fleet tracking (MapLayer): key 9 on the map with the accounts of stubs/fleet-users.txt. */
public class FleetTest {
    private Map<Field, Object> saved;

    @Before
    public void saveSettings() throws Exception {
        Emulator.start();
        saved = settings();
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
        waitFor(() -> Settings.mapLoader.queue.isEmpty() && !Settings.mapLoader.busy);
        restore(saved);
        showMap();
    }

    @Test
    public void key9StartsTrackingThatShowsTheOtherUserAndStopsIt() throws Exception {
        // Ben's phone reports his position to the fleet service.
        get("http://www.fleet-service.example/web/tracking?user=ben&tid=5678&name=Ben&lat=52.5&lon=-13.25");
        Settings.backupUser = "anna";
        Settings.backupTid = "1234";
        Settings.backupHost = "Anna";
        key('9');
        // This device's marker first, then Ben's from the reply.
        waitFor(() -> app.mapLayer.getPlaces().length == 2);
        BaseForm ben = app.mapLayer.getPlaces()[1];
        assertEquals("Ben", ben.text);
        assertEquals(52500000, ben.point.lat);
        assertEquals(-13250000, ben.point.lon);
        assertTrue(((TextInputForm) ben).text.endsWith("UTC"));
        assertTrue(Settings.backupEnabled);

        key('9');
        assertEquals(0, app.mapLayer.getPlaces().length);
    }

    @Test
    public void anUnknownAccountStopsTrackingAndDisablesIt() throws Exception {
        Settings.backupUser = "carl";
        Settings.backupTid = "1";
        key('9');
        waitFor(() -> !Settings.backupEnabled);
        assertEquals(0, app.mapLayer.getPlaces().length);
        // The layer's screen opens at its account entry.
        shows(BaseScreen.placeList);
        assertEquals(5, BaseScreen.placeList.getSelectedIndex());
    }
}
