package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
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
        format = Settings.smsFormat;
        receive = Settings.smsReceive;
        autostart = Settings.smsAutostart;
        filter = Settings.smsFilter;
        actions = Settings.smsActions;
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
        app.commandAction(CommandRegistry.sendSmsCommand, form);
        dismiss(80, msg(121));
        shows(form);
        field(form, 82).setString("+4930111222");
        app.commandAction(CommandRegistry.sendSmsCommand, form);
        assertEquals("sms://+4930111222\n" + msg(124) + " Meet at the station", sent());
        dismiss(80, msg(122) + " +4930111222.");
        app.showMainScreen();
    }

    @Test
    public void sendsAPlacePositionInTheSendFormatOfTheSmsSettings() throws Exception {
        MapApp app = Emulator.start();
        LocationMessage place = new LocationMessage("Station", new GeoPoint(13405000, 52520000), 16, 0);
        for (int format = 0; format < 2; format++) {
            smsSettings(app, format, false, false, "*", 3);
            place.commandAction(CommandRegistry.sendBySmsCommand, BaseForm.mainForm);
            assertEquals("Station", BaseForm.smsBodyField.getString());
            BaseForm.smsRecipientField.setString("+4930111222");
            place.commandAction(CommandRegistry.sendLocationCommand, BaseForm.smsForm);
            assertEquals(format == 0 ? "sms://+4930111222:4627\n52.520000 13.405000 \"Station\""
                    : "sms://+4930111222\nName: \"Station\" " + msg(18) + " 52.520000\n"
                            + msg(19) + " 13.405000\n", sent());
            dismiss(277, msg(486) + " +4930111222.");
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
        waitFor(() -> waypoint("Station") > 0 && app.mapView.view.equals(GeoPoint.toPixel(station, app.mapView.view.zoom, app.mapView.view.layer)));
        assertEquals(-1, waypoint("Madrid"));
        Settings.waypoints.removeAt(waypoint("Station"));
        app.mapView.moveTo(before, true, false);
        // Receiving switched off: the next message stays in the inbox.
        smsSettings(app, 0, false, false, "*", 3);
        // The receiver is switched off by a task on the tile loader: once the tasks queued so far
        // have run, it no longer listens.
        CountDownLatch switched = new CountDownLatch(1);
        Settings.tileLoader.enqueue(switched::countDown);
        assertTrue(switched.await(10, TimeUnit.SECONDS));
        deliver("3.txt", "sms://+4930111222:4627\n1 2 \"Again\"");
        // Five times the stand-in's look at the inbox.
        Thread.sleep(500);
        assertTrue(new File(INBOX, "3.txt").exists());
    }

    @Test
    public void contactPickerListsTheNumbersSortedAndFillsThePhoneNumberField() throws Exception {
        MapApp app = Emulator.start();
        final Form form = openSmsForm(app);
        app.commandAction(CommandRegistry.contactsCommand, form);
        waitFor(() -> current() instanceof List);
        List list = (List) current();
        assertEquals(Arrays.asList("+4420700001", "Anna Berg", "bob (home)", "bob (mobile)", "Carla Diaz (default)",
                "Carla Diaz (fax)", "Carla Diaz (SMS)", "City Taxi"), strings(list));
        list.setSelectedIndex(6, true);
        press(CommandRegistry.selectItemCommand);
        shows(form);
        assertEquals("+34911000113", field(form, 82).getString());
        app.showMainScreen();
    }

    /** The on-canvas menu's Send SMS entry (8 in the default menu). */
    static Form openSmsForm(MapApp app) throws Exception {
        app.mapView.keyPressed('m');
        app.mapView.keyPressed('8');
        waitFor(() -> current() instanceof Form
                && msg(80).equals(((Form) current()).getTitle()));
        return (Form) current();
    }

    /** Page 5 of the settings: send format, receive, autostart, sender filter, actions (1 centre, 2 waypoint). */
    static void smsSettings(MapApp app, int format, boolean receive, boolean autostart, String filter, int actions)
            throws Exception {
        app.showSettingsPage(5, false);
        waitFor(() -> current() instanceof Form && ((Form) current()).size() > 0
                && ((Form) current()).get(0) instanceof ChoiceGroup
                && msg(277).equals(((Form) current()).getTitle()));
        Form page = (Form) current();
        ((ChoiceGroup) page.get(0)).setSelectedIndex(format, true);
        ((ChoiceGroup) page.get(1)).setSelectedFlags(new boolean[] {receive, autostart});
        ((TextField) page.get(2)).setString(filter);
        ((ChoiceGroup) page.get(3)).setSelectedFlags(new boolean[] {(actions & 1) != 0, (actions & 2) != 0});
        app.commandAction(CommandRegistry.okCommand, page);
        dismiss(141, msg(142));
        showMap();
    }

    static TextField field(Form form, int label) {
        for (int i = 0; i < form.size(); i++) {
            if (msg(label).equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Waits for the message screen and dismisses it as the user would, stopping its timer. */
    static void dismiss(int title, String text) throws Exception {
        message(msg(title), text);
        press(TimedForm.dismissCommand);
    }

    /** Waits for the one message in the outbox and takes it out. */
    static String sent() throws Exception {
        waitFor(() -> OUTBOX.list((d, n) -> !n.endsWith(".part")) != null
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
        return Settings.waypoints.indexOfName(name, -1);
    }
}
