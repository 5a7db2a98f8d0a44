package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Web tracking and the friends layer, with the accounts of stubs/tracking-users.txt and
 * the friends of stubs/tracking-friends.txt: Anna's friends are Ben and Carl; Dora's positions are
 * public.
 */
public class FriendsTest {
    static final GeoPoint VIENNA = new GeoPoint(16373800, 48208200), HAMBURG = new GeoPoint(9993700, 53551100);
    static final String API = "http://www.gmap-track.com/api?v=1.05&out=xml";
    private Rect start;
    private Map<Field, Object> saved;

    @Before
    public void keepTheSettings() throws Exception {
        Emulator.start();
        showMap();
        start = app.mapView.view;
        saved = settings();
    }

    @After
    public void restoreThem() throws Exception {
        restore(saved);
        Settings.clearLoginState();
        Settings.friends.refresh();
        Settings.friends.places = BaseScreen.emptyItems;
        showMap(start);
    }

    /** Another user's phone logs in and reports a position; returns its session id. */
    static String phone(String user, String pin, GeoPoint p) throws Exception {
        String sid = get(API + "&m=login&user=" + user + "&tid=" + pin).replaceAll("(?s).*<text>(.*)</text>.*", "$1");
        get(String.format(Locale.ROOT, "%s&m=location.set&sid=%s&lon=%.6f&lat=%.6f&spd=12.5&hd=90&alt=170.0", API,
                sid, p.lon / 1e6, p.lat / 1e6));
        return sid;
    }

    /** The map around p, some 60 km across. */
    void mapAt(GeoPoint p) {
        app.mapView.moveTo(p, 8, 0, true, true);
    }

    /** Tools, Web tracking (settings page 22): the account, tracking on or off, and OK. */
    void account(String user, String pin, boolean track, int seconds) throws Exception {
        app.showSettingsPage(22, false);
        Form page = accountPage();
        ((ChoiceGroup) page.get(1)).setSelectedIndex(0, track);
        ((TextField) page.get(3)).setString(user);
        ((TextField) page.get(4)).setString(pin);
        ((TextField) page.get(5)).setString(String.valueOf(seconds));
        app.commandAction(CommandRegistry.okCommand, page);
    }

    /** Settings page 22, once shown. */
    static Form accountPage() throws Exception {
        waitFor(() -> current() instanceof Form && ((Form) current()).size() == 6
                && msg(297).equals(((Form) current()).get(3).getLabel()));
        return (Form) current();
    }

    /** The friends layer's menu, from the layers list (map menu entry 3). */
    List friendsMenu() throws Exception {
        showMap();
        app.handleKey(3);
        waitFor(() -> current() instanceof List);
        select((List) current(), 0);
        shows(BaseScreen.placeList);
        assertEquals(msg(407), BaseScreen.placeList.getTitle());
        return BaseScreen.placeList;
    }

    /** Chooses entry i of a list of the friends layer. */
    void choose(List list, int i) {
        list.setSelectedIndex(i, true);
        Settings.friends.commandAction(CommandRegistry.selectItemCommand, list);
    }

    /** The users whose markers the friends layer has. */
    static java.util.List<String> shown() {
        java.util.List<String> names = new ArrayList<String>();
        for (BaseForm f : Settings.friends.getPlaces()) {
            names.add(f.text.substring(0, f.text.indexOf(" (")));
        }
        return names;
    }

    static BaseForm marker(String name) {
        for (BaseForm f : Settings.friends.getPlaces()) {
            if (f.text.startsWith(name + " (")) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void theAccountLogsInForTheFriendsAndARefusedLoginOpensItsPage() throws Exception {
        phone("ben", "5678", VIENNA);
        phone("carl", "2468", HAMBURG);
        mapAt(VIENNA);
        account("anna", "1234", false, 30);
        // Friends, Show friends: the app logs in and shows the friends inside the map's bounds.
        choose(friendsMenu(), 0);
        message(msg(358), msg(142));
        waitFor(() -> shown().equals(Arrays.asList("ben")));
        assertNotNull(Settings.trackingSessionId);
        BaseForm ben = marker("ben");
        assertEquals(VIENNA, ben.point);
        // Its details: the speed, heading and altitude Ben's phone sent
        ben.showDetailsForm();
        shows(BaseForm.mainForm);
        assertEquals(Arrays.asList("ben", "12.5 km/h", "90\u00b0", "170 m"), Arrays.asList(BaseForm.userNameItem.getText(),
                BaseForm.speedItem.getText(), BaseForm.headingItem.getText(), BaseForm.gpsAltitudeItem.getText()));

        // A wrong PIN: the login is refused, and the account page opens with its message.
        account("anna", "4321", false, 30);
        message(msg(300), msg(301));
        assertEquals("anna", ((TextField) accountPage().get(3)).getString());
        assertNull(Settings.trackingSessionId);
    }

    /** Friends, Show friends (the account must be set). */
    void showFriends() throws Exception {
        choose(friendsMenu(), 0);
        message(msg(358), msg(142));
        assertTrue(Settings.friendsEnabled);
    }

    /** Friends, Settings: the interval and whether public positions are shown, then OK. */
    void friendsSettings(String seconds, boolean publicToo) throws Exception {
        choose(friendsMenu(), 4);
        waitFor(() -> current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 2);
        Form f = BaseScreen.screenForm;
        ((TextField) f.get(0)).setString(seconds);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(publicToo ? 0 : 1, true);
        Settings.friends.commandAction(CommandRegistry.okCommand, f);
    }

    @Test
    public void theFriendsInsideTheMapAreShownAndRefreshedOnTheirInterval() throws Exception {
        GeoPoint nearVienna = new GeoPoint(16450000, 48180000);
        phone("ben", "5678", VIENNA);
        phone("carl", "2468", HAMBURG);
        phone("dora", "1357", nearVienna);
        account("anna", "1234", false, 30);
        // Friends' positions every second, friends only
        friendsSettings("1", false);
        message(msg(141), msg(142));
        assertEquals(1, Settings.friendsInterval);
        mapAt(VIENNA);
        showFriends();
        showMap();
        waitFor(() -> shown().equals(Arrays.asList("ben")));
        waitFor(() -> Arrays.asList(app.getOverlays()).contains(marker("ben")));

        // Carl is in Hamburg: shown once the map is there, and Ben no longer.
        mapAt(HAMBURG);
        waitFor(() -> shown().equals(Arrays.asList("carl")));
        // He moves: his marker follows on the next refresh.
        GeoPoint moved = new GeoPoint(10000000, 53560000);
        phone("carl", "2468", moved);
        waitFor(() -> moved.equals(marker("carl").point));
        // Anna logs in on another phone, which ends the app's session: the next refresh is
        // refused, and the app logs in again.
        String session = Settings.trackingSessionId;
        get(API + "&m=login&user=anna&tid=1234");
        waitFor(() -> Settings.trackingSessionId != null && !session.equals(Settings.trackingSessionId)
                && shown().equals(Arrays.asList("carl")));

        // With public positions, Dora too, who is no friend.
        friendsSettings("1", true);
        showMap();
        mapAt(VIENNA);
        waitFor(() -> shown().equals(Arrays.asList("ben", "dora")));
        // Hide friends: no markers.
        BaseForm ben = marker("ben");
        choose(friendsMenu(), 0);
        message(msg(359), msg(142));
        showMap();
        assertEquals(0, shown().size());
        waitFor(() -> !Arrays.asList(app.getOverlays()).contains(ben));
        // An interval below 1 s is refused.
        friendsSettings("0", false);
        assertEquals(msg(145), alert(145));
        assertTrue(Settings.showPublic);
    }

    @Test
    public void theFriendListTheDetailsAndFindingAFriend() throws Exception {
        phone("ben", "5678", VIENNA);
        phone("dora", "1357", VIENNA);
        account("anna", "1234", false, 30);
        mapAt(HAMBURG);
        showFriends();
        // The friend list, and Carl's details
        choose(friendsMenu(), 2);
        waitFor(() -> current() instanceof List
                && current() != BaseScreen.placeList);
        List list = (List) current();
        assertEquals(Arrays.asList("ben", "carl"), strings(list));
        list.setSelectedIndex(1, true);
        Settings.friends.commandAction(CommandRegistry.detailsCommand, list);
        waitFor(() -> current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 3);
        Form details = BaseScreen.screenForm;
        assertEquals(Arrays.asList("carl", "Carl Dahl", "carl@mail.example"), Arrays.asList(
                ((StringItem) details.get(0)).getText(), ((StringItem) details.get(1)).getText(),
                ((StringItem) details.get(2)).getText()));
        Settings.friends.commandAction(CommandRegistry.cancelCommand, details);
        shows(list);

        // Choosing Ben, who is not on the map: the map moves to him and his marker is the selected
        // one (matched by name: a later reply may already have replaced the markers). The next
        // reply, without him asked for, still has him.
        choose(list, 0);
        waitFor(() -> current() == app.mapView && BaseForm.selectedScreen != null
                && BaseForm.selectedScreen.text.startsWith("ben ("));
        BaseForm ben = BaseForm.selectedScreen;
        assertEquals(VIENNA, ben.point);
        waitFor(() -> ben.containsPoint(app.mapView.view));
        Settings.friends.refresh();
        waitFor(() -> marker("ben") != null && marker("ben") != ben);

        // Find friend: Dora is no friend of Anna's.
        choose(friendsMenu(), 3);
        waitFor(() -> current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 1);
        Form search = BaseScreen.screenForm;
        ((TextField) search.get(0)).setString(" Dora");
        Settings.friends.commandAction(CommandRegistry.searchCommand, search);
        message(msg(407), msg(433) + "dora" + msg(434));
    }

    @Test
    public void withFriendsHiddenFindingMeWithoutGpsSaysSo() throws Exception {
        Settings.friendsEnabled = false;
        GpsMenu gps = app.gpsTracker;
        app.gpsTracker = null;
        try {
            choose(friendsMenu(), 1);
            message(msg(311), msg(93));
        } finally {
            app.gpsTracker = gps;
        }
    }

    /** Where Ben's phone sees Anna. */
    static GeoPoint annaSeenBy(String ben) throws Exception {
        String points = get(API + "&m=location.get.friends&sid=" + ben + "&add=anna&BBOX=0,0,1,1");
        if (!points.contains("user=\"anna\"")) {
            return null;
        }
        return new GeoPoint((int) Math.round(Double.parseDouble(points.replaceAll("(?s).* lon=\"([^\"]*)\".*", "$1")) * 1e6),
                (int) Math.round(Double.parseDouble(points.replaceAll("(?s).* lat=\"([^\"]*)\".*", "$1")) * 1e6));
    }

    @Test
    public void trackingUploadsThePositionEveryIntervalAndARejectedUploadLogsInAgain() throws Exception {
        String ben = phone("ben", "5678", VIENNA);
        useSerialGps();
        try {
            account("anna", "1234", true, 1);
            // Ben sees Anna on the GPS track, moving on it from second to second.
            waitFor(() -> annaSeenBy(ben) != null);
            GeoPoint first = annaSeenBy(ben);
            onTheTrack(first);
            waitFor(() -> !first.equals(annaSeenBy(ben)));
            onTheTrack(annaSeenBy(ben));

            // Anna logs in on another phone, which ends the app's session: its next upload is
            // refused, and the app logs in again.
            String session = Settings.trackingSessionId;
            assertNotNull(session);
            get(API + "&m=login&user=anna&tid=1234");
            waitFor(() -> Settings.trackingSessionId != null && !session.equals(Settings.trackingSessionId));
        } finally {
            Settings.trackingEnabled = false;
            noGps();
        }
    }
}
