package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.regex.Pattern;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import stubs.AppServer;

/**
 * The help menu (about, help texts, traffic, memory and logs, update check, problem report,
 * network test), the language page and the map versions fetched at map start, against the
 * stand-in application server.
 */
public class HelpTest {
    @Before
    public void onTheMap() throws Exception {
        Emulator.start();
        showMap();
    }

    @After
    public void backToTheMap() throws Exception {
        System.clearProperty("daltalio.latest");
        System.clearProperty("daltalio.reports");
        System.clearProperty("daltalio.mapversion");
        AppServer.register(Emulator.web);
        showMap();
    }

    @Test
    public void aboutHelpTextsTrafficMemoryAndClearingTheLogs() throws Exception {
        help(0);
        String about = text(showing(114), 0);
        assertTrue(about, about.matches("[^\n]* " + Pattern.quote(Settings.appVersion) + "\n"));
        help(5);
        assertTrue(text(showing(116), 0).contains("http://www.mapviewer.example/doc.php"));
        help(6);
        assertEquals(msg(91), text(showing(117), 0));
        help(2);
        String requests = text(showing(118), 1);
        assertTrue(requests, requests.matches("[1-9][0-9]* " + msg(138)));

        // '#' with the on-canvas menu open gives memory and logs; its command clears the logs.
        Log.logError("help test error");
        showMap();
        key(' ');
        key('#');
        Form logs = (Form) showing(119);
        assertTrue(text(logs, 2).contains("help test error"));
        press(CommandRegistry.clearLogsCommand);
        assertEquals("", Log.getErrorBuffer());
        shows(app.mapView);
    }

    @Test
    public void languageIsDownloadedKeptAcrossRestartsAndEnglishComesBack() throws Exception {
        Emulator.jad().putValue("MIDlet-Version", AppServer.VERSION);
        try {
            Emulator.restart();
            // mv.txt at map start: its newer versions are applied (and saved), an older one is not.
            waitFor(() -> Settings.mapVersion == 63);
            assertEquals("map.63", Settings.mapVersions[0]);
            ChoiceGroup languages = languageForm();
            assertEquals(Arrays.asList(msg(6), "English (US)", "Marked English"), strings(languages));

            // A language whose file cannot be downloaded gives its message and keeps English.
            Emulator.web.register("www.app-server.example/lang/" + AppServer.VERSION + "/xx_xx.lng", (u, q, b) -> null);
            languages.setSelectedIndex(2, true);
            press(CommandRegistry.okCommand);
            message(msg(130), msg(331));
            assertEquals("en_us", Settings.locale);
            AppServer.register(Emulator.web);

            languages = languageForm();
            languages.setSelectedIndex(2, true);
            press(CommandRegistry.okCommand);
            // Its texts are the new language's.
            waitFor(() -> isMessage(msg(141), msg(142) + "\n" + msg(287)));
            assertEquals("xx_xx", Settings.locale);
            assertEquals(AppServer.MARK + "Settings saved.", msg(142));

            System.setProperty("daltalio.mapversion", "60");
            Emulator.restart();
            assertEquals(AppServer.MARK + "Settings saved.", msg(142));
            // Also the texts the screens were built with at start.
            key(' ');
            key('9');
            assertEquals(AppServer.MARK + "Help", showing(113).getTitle());
            assertEquals(63, Settings.mapVersion);

            // English needs no download.
            languages = languageForm();
            assertEquals(2, languages.getSelectedIndex());
            languages.setSelectedIndex(1, true);
            press(CommandRegistry.okCommand);
            message(msg(141), msg(142) + "\n" + msg(287) + "\n");
            assertEquals("Settings saved.", msg(142));
            Emulator.restart();
            assertEquals("en_us", Settings.locale);
            assertEquals("Settings saved.", msg(142));
        } finally {
            Emulator.jad().remove(new Attributes.Name("MIDlet-Version"));
        }
    }

    @Test
    public void updateCheckGivesNewVersionUpToDateOrAbout() throws Exception {
        List<String> requests = new ArrayList<String>();
        Message.addListener((level, title, text, e) -> requests.add(text));
        System.setProperty("daltalio.latest", Settings.appVersion + ".1");
        Form form = update();
        assertTrue(text(form, 0), text(form, 0).matches("(?s)" + Pattern.quote(msg(8)) + "\n[^\n]* " + Pattern.quote(Settings.appVersion + ".1, " + msg(9) + " ") + ".*"
                + Pattern.quote("http://wap.mapviewer.example/daltalio.jad")));
        press(CommandRegistry.downloadUpdateCommand);
        waitFor(() -> requests.contains(
                "MIDlet requests that the device handle the following URL: http://wap.mapviewer.example/daltalio.jad"));

        System.setProperty("daltalio.latest", Settings.appVersion);
        assertEquals(msg(7), text(update(), 0));
        press(CommandRegistry.cancelCommand);
        showing(113);

        // A reply without version and date: the about text instead.
        Emulator.web.register("www.app-server.example/update.php", (u, q, b) -> "down for maintenance".getBytes());
        assertEquals(msg(5), text(update(), 0));
    }

    @Test
    public void reportCarriesThePartsItsChoicesAskFor() throws Exception {
        File reports = Files.createTempDirectory("reports").toFile();
        System.setProperty("daltalio.reports", reports.getPath());
        // All parts, the message from the text box.
        help(3);
        Form form = (Form) showing(338);
        ((TextField) form.get(1)).setString("Tester");
        press(CommandRegistry.sendCommand);
        TextBox box = (TextBox) showing(345);
        box.setString("The map is blank");
        press(CommandRegistry.sendCommand);
        message(msg(338), msg(424));
        File[] sent = reports.listFiles();
        assertEquals(Arrays.asList("daltalio_options", "debug_log", "email", "error_log", "message", "name", "sys_options"), parts(sent[0]));
        assertEquals("The map is blank", read(sent[0], "message"));
        assertEquals("Tester", read(sent[0], "name"));
        assertTrue(read(sent[0], "sys_options").contains("\nsys.microedition.profiles = MIDP-2.0\n"));
        assertTrue(read(sent[0], "daltalio_options").contains("\napp.language = en_us\n"));

        // Only the system information; a server that cannot keep it gives the failure message.
        help(3);
        form = (Form) showing(338);
        ((ChoiceGroup) form.get(3)).setSelectedFlags(new boolean[] {false, false, true, false});
        press(CommandRegistry.sendCommand);
        message(msg(338), msg(424));
        File second = reports.listFiles((d, n) -> !n.equals(sent[0].getName()))[0];
        assertEquals(Arrays.asList("email", "name", "sys_options"), parts(second));

        System.setProperty("daltalio.reports", new File(second, "name").getPath());
        help(3);
        showing(338);
        press(CommandRegistry.sendCommand);
        showing(345);
        press(CommandRegistry.sendCommand);
        message(msg(338), msg(426));
    }

    @Test
    public void networkTestChecksTheThreeFiles() throws Exception {
        help(4);
        assertEquals(msg(348) + " " + msg(400) + " " + msg(403) + " " + msg(404) + " " + msg(406), result());

        // A damaged photo, then no connection at all.
        Emulator.web.register("www.app-server.example/testnet.jpg", (u, q, b) -> new byte[9000]);
        help(4);
        assertEquals(msg(348) + " " + msg(400) + " " + msg(405) + " " + msg(406), result());
        Emulator.web.register("www.app-server.example/testnet.txt", (u, q, b) -> null);
        help(4);
        assertEquals(msg(347) + " " + msg(406), result());
        press(CommandRegistry.cancelCommand);
        showing(113);
    }

    private String result() throws Exception {
        return text(showing(114), 0);
    }

    private Form update() throws Exception {
        help(1);
        waitFor(() -> current() instanceof Form && ((Form) current()).size() > 0
                && msg(6).equals(current().getTitle()) && current() != BaseScreen.detailForm);
        return (Form) current();
    }

    /** Settings entry 0: the language list is downloaded and its form shown. */
    private ChoiceGroup languageForm() throws Exception {
        SettingsTest.open(0);
        waitFor(() -> current() instanceof Form && ((Form) current()).size() == 1
                && ((Form) current()).get(0) instanceof ChoiceGroup);
        return (ChoiceGroup) ((Form) current()).get(0);
    }

    /** Opens entry i of the help menu from the on-canvas menu. */
    private void help(int i) throws Exception {
        showMap();
        key(' ');
        key('9');
        select((javax.microedition.lcdui.List) showing(113), i);
    }

    private static String text(Displayable form, int item) {
        return ((StringItem) ((Form) form).get(item)).getText();
    }

    private static List<String> parts(File report) {
        List<String> names = Arrays.asList(report.list());
        names.sort(null);
        return names;
    }

    private static String read(File report, String part) throws Exception {
        return new String(Files.readAllBytes(new File(report, part).toPath()), "UTF-8");
    }
}
