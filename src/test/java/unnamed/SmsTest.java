package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SMS through the stand-ins of stubs/: sent messages land in the outbox, received ones come from the inbox. */
public class SmsTest {
    static final File OUTBOX = new File("target/sms/outbox"), INBOX = new File("target/sms/inbox/4627");

    private int format, actions;
    private boolean receive, autostart;
    private String filter;

    @Before
    public void emptyFoldersAndKeepSettings() throws Exception {
        Emulator.start();
        format = Settings.mapRotation;
        receive = Settings.followUser;
        autostart = Settings.showHeading;
        filter = Settings.serverFilter;
        actions = Settings.accuracyLevel;
        for (File dir : new File[] {OUTBOX, INBOX}) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    @After
    public void restoreSettings() throws Exception {
        smsSettings(Emulator.start(), format, receive, autostart, filter, actions);
    }

    @Test
    public void sendsTheTextToTheNumberOfThePhoneNumberField() throws Exception {
        MapApp app = Emulator.start();
        final Form form = openSmsForm(app);
        field(form, 132).setString("Meet at the station");
        app.commandAction(CommandRegistry.aboutCommand, form);
        dismiss(121);
        Emulator.waitFor(() -> Emulator.current() == form);
        field(form, 82).setString("+4930111222");
        app.commandAction(CommandRegistry.aboutCommand, form);
        assertEquals("sms://+4930111222\n" + Localization.getMessage(124) + " Meet at the station", sent());
        dismiss(122);
        app.showMainScreen();
    }

    @Test
    public void sendsAPlacePositionInTheSendFormatOfTheSmsSettings() throws Exception {
        MapApp app = Emulator.start();
        LocationMessage place = new LocationMessage("Station", new GeoPoint(13405000, 52520000), 16, 0);
        for (int format = 0; format < 2; format++) {
            smsSettings(app, format, false, false, "*", 3);
            place.commandAction(CommandRegistry.resetCommand, BaseForm.mainForm);
            assertEquals("Station", BaseForm.smsBodyField.getString());
            BaseForm.smsRecipientField.setString("+4930111222");
            place.commandAction(CommandRegistry.zoomInCommand, BaseForm.smsForm);
            assertEquals(format == 0 ? "sms://+4930111222:4627\n52.520000 13.405000 \"Station\""
                    : "sms://+4930111222\nName: \"Station\" " + Localization.getMessage(18) + " 52.520000\n"
                            + Localization.getMessage(19) + " 13.405000\n", sent());
            dismiss(486);
        }
    }

    @Test
    public void receivedPositionsFromAllowedSendersBecomeWaypointsAndCentreTheMap() throws Exception {
        final MapApp app = Emulator.start();
        GeoPoint before = app.mapView.currentPoint();
        final GeoPoint station = new GeoPoint(13405000, 52520000);
        assertFalse(app.mapView.view.equals(GeoPoint.toPixel(station, app.mapView.view.zoom, app.mapView.view.layer)));
        smsSettings(app, 0, true, false, "+4930*", 3);
        deliver("1.txt", "sms://+15551234:4627\n40.4 -3.7 \"Madrid\"");
        deliver("2.txt", "sms://+4930111222:4627\n52.520000 13.405000 \"Station\"");
        Emulator.waitFor(() -> waypoint("Station") > 0 && app.mapView.view.equals(GeoPoint.toPixel(station, app.mapView.view.zoom, app.mapView.view.layer)));
        assertEquals(-1, waypoint("Madrid"));
        Settings.routeStore.removeAt(waypoint("Station"));
        app.mapView.moveTo(before, true, false);
        // Receiving switched off: the next message stays in the inbox.
        smsSettings(app, 0, false, false, "*", 3);
        Thread.sleep(500);
        deliver("3.txt", "sms://+4930111222:4627\n1 2 \"Again\"");
        Thread.sleep(500);
        assertTrue(new File(INBOX, "3.txt").exists());
    }

    @Test
    public void contactPickerListsTheNumbersSortedAndFillsThePhoneNumberField() throws Exception {
        MapApp app = Emulator.start();
        final Form form = openSmsForm(app);
        app.commandAction(CommandRegistry.exitCommand, form);
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        List list = (List) Emulator.current();
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        assertArrayEquals(new String[] {"+4420700001", "Anna Berg", "bob (home)", "bob (mobile)", "Carla Diaz (default)",
                "Carla Diaz (fax)", "Carla Diaz (SMS)", "City Taxi"}, labels);
        list.setSelectedIndex(6, true);
        ((CommandListener) app.inputHelper).commandAction(CommandRegistry.settingsCommand, list);
        Emulator.waitFor(() -> Emulator.current() == form);
        assertEquals("+34911000113", field(form, 82).getString());
        app.showMainScreen();
    }

    /** The on-canvas menu's Send SMS entry (8 in the default menu). */
    static Form openSmsForm(MapApp app) throws Exception {
        app.mapView.keyPressed('m');
        app.mapView.keyPressed('8');
        Emulator.waitFor(() -> Emulator.current() instanceof Form
                && Localization.getMessage(80).equals(((Form) Emulator.current()).getTitle()));
        return (Form) Emulator.current();
    }

    /** Page 5 of the settings: send format, receive, autostart, sender filter, actions (1 centre, 2 waypoint). */
    static void smsSettings(MapApp app, int format, boolean receive, boolean autostart, String filter, int actions)
            throws Exception {
        app.showSettingsPage(5, false);
        Emulator.waitFor(() -> Emulator.current() instanceof Form && ((Form) Emulator.current()).size() > 0
                && ((Form) Emulator.current()).get(0) instanceof ChoiceGroup
                && Localization.getMessage(277).equals(((Form) Emulator.current()).getTitle()));
        Form page = (Form) Emulator.current();
        ((ChoiceGroup) page.get(0)).setSelectedIndex(format, true);
        ((ChoiceGroup) page.get(1)).setSelectedFlags(new boolean[] {receive, autostart});
        ((TextField) page.get(2)).setString(filter);
        ((ChoiceGroup) page.get(3)).setSelectedFlags(new boolean[] {(actions & 1) != 0, (actions & 2) != 0});
        app.commandAction(CommandRegistry.okCommand, page);
        dismiss(142);
        app.showMainScreen();
    }

    static TextField field(Form form, int label) {
        for (int i = 0; i < form.size(); i++) {
            if (Localization.getMessage(label).equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Waits for the message screen with this text and dismisses it as the user would, stopping its timer. */
    static void dismiss(final int message) throws Exception {
        Emulator.waitFor(() -> {
            Displayable d = Emulator.current();
            for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item instanceof StringItem && ((StringItem) item).getText().contains(Localization.getMessage(message))) {
                    return true;
                }
            }
            return false;
        });
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Displayable d = Emulator.current();
        ((CommandListener) listener.invoke(d)).commandAction(TimedForm.dismissCommand, d);
    }

    /** Waits for the one message in the outbox and takes it out. */
    static String sent() throws Exception {
        Emulator.waitFor(() -> OUTBOX.list((d, n) -> !n.endsWith(".part")) != null
                && OUTBOX.list((d, n) -> !n.endsWith(".part")).length > 0);
        File[] files = OUTBOX.listFiles((d, n) -> !n.endsWith(".part"));
        assertEquals(1, files.length);
        String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        files[0].delete();
        return content;
    }

    /** Puts a message file into the inbox of port 4627 whole, as the stand-in expects. */
    static void deliver(String name, String content) throws Exception {
        INBOX.mkdirs();
        File part = new File(INBOX, name + ".part");
        Files.write(part.toPath(), content.getBytes(StandardCharsets.UTF_8));
        assertTrue(part.renameTo(new File(INBOX, name)));
    }

    static int waypoint(String name) {
        BaseForm[] places = Settings.routeStore.getPlaces();
        for (int i = 1; i < places.length; i++) {
            if (name.equals(places[i].text)) {
                return i;
            }
        }
        return -1;
    }
}
