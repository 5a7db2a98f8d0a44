package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Web tracking and the friends layer (issue 14), with the accounts of stubs/tracking-users.txt and
 * the friends of stubs/tracking-friends.txt: Anna's friends are Ben and Carl; Dora's positions are
 * public.
 */
public class FriendsTest {
    static final GeoPoint VIENNA = new GeoPoint(16373800, 48208200), HAMBURG = new GeoPoint(9993700, 53551100);
    static final String API = "http://www.gmap-track.com/api?v=1.05&out=xml";
    private MapApp app;
    private Rect start;
    private String user, pin;
    private boolean tracking, friends, showPublic;
    private int refresh, interval;

    @Before
    public void keepTheSettings() throws Exception {
        app = Emulator.start();
        app.showMainScreen();
        start = app.mapView.view;
        user = Settings.loginUser;
        pin = Settings.trackerId;
        tracking = Settings.trackingEnabled;
        refresh = Settings.refreshSeconds;
        friends = Settings.friendsEnabled;
        interval = Settings.friendsInterval;
        showPublic = Settings.showPublic;
    }

    @After
    public void restoreThem() throws Exception {
        Settings.loginUser = user;
        Settings.trackerId = pin;
        Settings.trackingEnabled = tracking;
        Settings.refreshSeconds = refresh;
        Settings.friendsEnabled = friends;
        Settings.friendsInterval = interval;
        Settings.showPublic = showPublic;
        Settings.clearLoginState();
        Settings.defaultTarget.refresh();
        Settings.defaultTarget.places = BaseScreen.emptyItems;
        app.showMainScreen();
        app.mapView.moveTo(GeoPoint.fromTile(start), start.zoom, start.layer, true, true);
    }

    static String m(int n) {
        return Localization.getMessage(n);
    }

    /** Another user's phone logs in and reports a position; returns its session id. */
    static String phone(String user, String pin, GeoPoint p) throws Exception {
        String sid = get(API + "&m=login&user=" + user + "&tid=" + pin).replaceAll("(?s).*<text>(.*)</text>.*", "$1");
        get(String.format(Locale.ROOT, "%s&m=location.set&sid=%s&lon=%.6f&lat=%.6f&spd=12.5&hd=90&alt=170.0", API,
                sid, p.lon / 1e6, p.lat / 1e6));
        return sid;
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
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

    void onTheMap() throws Exception {
        app.showMainScreen();
        Emulator.waitFor(() -> Emulator.current() == app.mapView);
    }

    /** Settings page 22, once shown. */
    static Form accountPage() throws Exception {
        Emulator.waitFor(() -> Emulator.current() instanceof Form && ((Form) Emulator.current()).size() == 6
                && m(297).equals(((Form) Emulator.current()).get(3).getLabel()));
        return (Form) Emulator.current();
    }

    /** The friends layer's menu, from the layers list (map menu entry 3). */
    List friendsMenu() throws Exception {
        onTheMap();
        app.handleKey(3);
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        List layers = (List) Emulator.current();
        layers.setSelectedIndex(0, true);
        app.commandAction(List.SELECT_COMMAND, layers);
        Emulator.waitFor(() -> Emulator.current() == BaseScreen.placeList);
        assertEquals(m(407), BaseScreen.placeList.getTitle());
        return BaseScreen.placeList;
    }

    void select(List list, int i) {
        list.setSelectedIndex(i, true);
        Settings.defaultTarget.commandAction(CommandRegistry.settingsCommand, list);
    }

    /** The message screen with the given title and text. */
    static void message(String title, String text) throws Exception {
        Emulator.waitFor(() -> Emulator.current() instanceof Form
                && ((Form) Emulator.current()).size() > 1
                && (title + "\n").equals(((Form) Emulator.current()).get(0).getLabel())
                && ("\n" + text).equals(((StringItem) ((Form) Emulator.current()).get(1)).getText()));
    }

    /** The users whose markers the friends layer has. */
    static java.util.List<String> shown() {
        java.util.List<String> names = new ArrayList<String>();
        for (BaseForm f : Settings.defaultTarget.getPlaces()) {
            names.add(f.text.substring(0, f.text.indexOf(" (")));
        }
        return names;
    }

    static BaseForm marker(String name) {
        for (BaseForm f : Settings.defaultTarget.getPlaces()) {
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
        select(friendsMenu(), 0);
        message(m(358), m(142));
        Emulator.waitFor(() -> shown().equals(Arrays.asList("ben")));
        assertNotNull(Settings.loginError);
        BaseForm ben = marker("ben");
        assertEquals(VIENNA, ben.point);
        // Its details: the speed, heading and altitude Ben's phone sent
        ben.showDetailsForm();
        Emulator.waitFor(() -> Emulator.current() == BaseForm.mainForm);
        assertEquals(Arrays.asList("ben", "12.5 km/h", "90\u00b0", "170 m"), Arrays.asList(BaseForm.addressItem.getText(),
                BaseForm.satellitesItem.getText(), BaseForm.hdopItem.getText(), BaseForm.fixItem.getText()));

        // A wrong PIN: the login is refused, and the account page opens with its message.
        account("anna", "4321", false, 30);
        message(m(300), m(301));
        assertEquals("anna", ((TextField) accountPage().get(3)).getString());
        assertNull(Settings.loginError);
    }

    /** Friends, Show friends (the account must be set). */
    void showFriends() throws Exception {
        select(friendsMenu(), 0);
        message(m(358), m(142));
        assertTrue(Settings.friendsEnabled);
    }

    /** Friends, Settings: the interval and whether public positions are shown, then OK. */
    void friendsSettings(String seconds, boolean publicToo) throws Exception {
        select(friendsMenu(), 4);
        Emulator.waitFor(() -> Emulator.current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 2);
        Form f = BaseScreen.screenForm;
        ((TextField) f.get(0)).setString(seconds);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(publicToo ? 0 : 1, true);
        Settings.defaultTarget.commandAction(CommandRegistry.okCommand, f);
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
        message(m(141), m(142));
        assertEquals(1, Settings.friendsInterval);
        mapAt(VIENNA);
        showFriends();
        onTheMap();
        Emulator.waitFor(() -> shown().equals(Arrays.asList("ben")));
        Emulator.waitFor(() -> Arrays.asList(app.getOverlays()).contains(marker("ben")));

        // Carl is in Hamburg: shown once the map is there, and Ben no longer.
        mapAt(HAMBURG);
        Emulator.waitFor(() -> shown().equals(Arrays.asList("carl")));
        // He moves: his marker follows on the next refresh.
        GeoPoint moved = new GeoPoint(10000000, 53560000);
        phone("carl", "2468", moved);
        Emulator.waitFor(() -> moved.equals(marker("carl").point));
        // Anna logs in on another phone, which ends the app's session: the next refresh is
        // refused, and the app logs in again.
        String session = Settings.loginError;
        get(API + "&m=login&user=anna&tid=1234");
        Emulator.waitFor(() -> Settings.loginError != null && !session.equals(Settings.loginError)
                && shown().equals(Arrays.asList("carl")));

        // With public positions, Dora too, who is no friend.
        friendsSettings("1", true);
        onTheMap();
        mapAt(VIENNA);
        Emulator.waitFor(() -> shown().equals(Arrays.asList("ben", "dora")));
        // Hide friends: no markers.
        BaseForm ben = marker("ben");
        select(friendsMenu(), 0);
        message(m(359), m(142));
        onTheMap();
        assertEquals(0, shown().size());
        Emulator.waitFor(() -> !Arrays.asList(app.getOverlays()).contains(ben));
        // An interval below 1 s is refused.
        friendsSettings("0", false);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        assertEquals(m(145), ((Alert) Emulator.current()).getString());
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
        select(friendsMenu(), 2);
        Emulator.waitFor(() -> Emulator.current() instanceof List
                && Emulator.current() != BaseScreen.placeList);
        List list = (List) Emulator.current();
        assertEquals(Arrays.asList("ben", "carl"), Arrays.asList(list.getString(0), list.getString(1)));
        list.setSelectedIndex(1, true);
        Settings.defaultTarget.commandAction(CommandRegistry.activateCommand, list);
        Emulator.waitFor(() -> Emulator.current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 3);
        Form details = BaseScreen.screenForm;
        assertEquals(Arrays.asList("carl", "Carl Dahl", "carl@mail.example"), Arrays.asList(
                ((StringItem) details.get(0)).getText(), ((StringItem) details.get(1)).getText(),
                ((StringItem) details.get(2)).getText()));
        Settings.defaultTarget.commandAction(CommandRegistry.cancelCommand, details);
        Emulator.waitFor(() -> Emulator.current() == list);

        // Choosing Ben, who is not on the map: his marker is the selected one.
        select(list, 0);
        Emulator.waitFor(() -> Emulator.current() == app.mapView && marker("ben") != null
                && BaseForm.selectedScreen == marker("ben"));
        assertEquals(VIENNA, marker("ben").point);

        // Find friend: Dora is no friend of Anna's.
        select(friendsMenu(), 3);
        Emulator.waitFor(() -> Emulator.current() == BaseScreen.screenForm && BaseScreen.screenForm.size() == 1);
        Form search = BaseScreen.screenForm;
        ((TextField) search.get(0)).setString(" Dora");
        Settings.defaultTarget.commandAction(CommandRegistry.renameCommand, search);
        message(m(407), m(433) + "dora" + m(434));
    }


    /** GPS tools, GPS device (page 20): the serial receiver on COM1 (stubs/gps-track.nmea), or none. */
    void serialGps(boolean on) throws Exception {
        app.showSettingsPage(20, false);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && ((Form) Emulator.current()).size() == 1
                && ((Form) Emulator.current()).get(0) instanceof ChoiceGroup);
        Form page = (Form) Emulator.current();
        ChoiceGroup sources = (ChoiceGroup) page.get(0);
        sources.setSelectedIndex(on ? 2 : 0, true);
        app.itemStateChanged(sources);
        if (on) {
            Emulator.waitFor(() -> Emulator.current() instanceof List);
            List ports = (List) Emulator.current();
            ports.setSelectedIndex(1, true);
            Emulator.press(CommandRegistry.settingsCommand);
            Emulator.waitFor(() -> Emulator.current() == page);
        }
        app.commandAction(CommandRegistry.okCommand, page);
        onTheMap();
    }

    /** On the track of stubs/gps-track.nmea: 48.1373-48.1374 N, 11.5755-11.5761 E. */
    static void onTheTrack(GeoPoint p) {
        assertTrue(p.toString(), p.lat >= 48137200 && p.lat <= 48137450 && p.lon >= 11575350 && p.lon <= 11576250);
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
        serialGps(true);
        try {
            account("anna", "1234", true, 1);
            // Ben sees Anna on the GPS track, moving on it from second to second.
            Emulator.waitFor(() -> annaSeenBy(ben) != null);
            GeoPoint first = annaSeenBy(ben);
            onTheTrack(first);
            Emulator.waitFor(() -> !first.equals(annaSeenBy(ben)));
            onTheTrack(annaSeenBy(ben));

            // Anna logs in on another phone, which ends the app's session: its next upload is
            // refused, and the app logs in again.
            String session = Settings.loginError;
            assertNotNull(session);
            get(API + "&m=login&user=anna&tid=1234");
            Emulator.waitFor(() -> Settings.loginError != null && !session.equals(Settings.loginError));
        } finally {
            Settings.trackingEnabled = false;
            serialGps(false);
            Emulator.waitFor(() -> Arrays.stream(app.gpsTracker.receivers).noneMatch(r -> r != null && r.isConnected()));
        }
    }
}
