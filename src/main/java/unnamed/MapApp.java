/*
 * Runs the map application's user interface on a MIDP device. start() loads Settings, creates the
 * optional device helpers, builds the fixed forms and lists, and starts the map canvas. After
 * that, commandAction and itemStateChanged send each user command to a handler that either writes
 * form values into Settings or opens another screen. Screens are kept in screenStack: pushScreen
 * adds to it, goBack unwinds it, and showMainScreen empties it and returns to the map. Work for
 * the UI event thread goes through runStep, which reuses one StartupTask. Overlay lists are
 * rebuilt from bookmarks, waypoints, GPS layers and eight layer slots, and the rebuild is deferred
 * through flags while another screen covers the map.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the command listener and item state listener for nearly every screen it builds, so one
 * commandAction and one itemStateChanged dispatch all user input by comparing the screen and
 * command objects.
 */
public class MapApp extends Localization implements TrackingEndpoints, CommandListener, ItemStateListener {

    /**
     * System property names that sendReport writes under "sys." keys when the system-details
     * option of the report form is ticked. Each value is read through Settings.getSystemProperty,
     * so one line is sent per entry.
     */
    private static final String[] PROPERTY_KEYS = {
        "microedition.platform",
        "microedition.configuration",
        "microedition.profiles",
        "microedition.encoding",
        "microedition.encodingClass",
        "microedition.locale",
        "microedition.io.file.FileConnection.version",
        "microedition.pim.version",
        "file.separator",
        "fileconn.dir.memorycard",
        "fileconn.dir.memorycard.name",
        "microedition.commports",
        "microedition.hostname",
        "microedition.http_proxy",
        "wireless.messaging.sms.smsc",
        "wireless.messaging.mms.mmsc",
        "microedition.smartcardslots",
        "microedition.location.version",
        "microedition.sip.version",
        "microedition.m3g.version",
        "microedition.jtwi.version"
    };

    /**
     * Set by pause(). When it is true, a later start() skips the whole build and only returns to
     * the map, because the screens and threads from the first start still exist.
     */
    private boolean loaded;
    /**
     * True only while the body of start() runs. It goes back to false once the main screen has
     * been chosen.
     */
    private boolean starting;
    /**
     * Screens to return to, newest on top. pushScreen adds to it, goBack pops it, and
     * showMainScreen empties it. It is created in start(), so it exists only after the first
     * start.
     */
    public Stack screenStack;
    public Display display;
    public MIDlet midlet;
    public MapCanvas mapView;
    /**
     * Raised by rebuildOverlays when a refresh is asked for while another screen covers the map.
     * Step 4 of StartupTask passes both this flag and needsReload to updateOverlays and then
     * clears them.
     */
    public boolean needsRefresh;
    public boolean needsReload;
    public BackgroundTask bluetoothHelper;
    /**
     * connectBluetooth and finishBluetooth copy or reselect the chosen URL only while this is 0.
     * onGpsSourceChanged sets it to 0 before each Bluetooth or serial selection.
     */
    private int bluetoothState; /* used during bluetooth connects */
    /**
     * applyGpsUrl copies this into Settings.connectionMode when page 20 is applied. Choice 0 of
     * the source list sets it to the empty string, and the other choices set a comm:, Internal or
     * TCP value or take the Bluetooth result.
     */
    private String gpsUrl; /* temporarily holds gps url during bluetooth connects */
    public BaseFileBrowser fileHandler;
    public FormListener inputHelper;
    public GpsMenu gpsTracker;
    public MapLayer mapLayer;
    /**
     * Eight fixed slots filled by buildLayers. layerList shows them in slot order, so a list index
     * is also the slot index that showLayer uses.
     */
    public BaseScreen[] layers;
    public MapUpdateThread layerUpdater;
    /**
     * Overlays whose containsPoint accepts the current view, as built by the last rebuildOverlays.
     * Overlay menu entries from index 2 onward map to this array at index minus 2. The array is
     * replaced as a whole and is read by synchronized methods.
     */
    private BaseForm[] activeOverlays;
    /**
     * Bookmarks plus the places of all eight layer slots, rebuilt by updateOverlays.
     * selectNextOverlay and selectPrevOverlay walk it in order to move the selection.
     */
    private BaseForm[] overlayList;
    private final Form loadingForm;
    private Form coordForm;
    private TextField latitudeField;
    private TextField longitudeField;
    private TextField zoomField;
    private ChoiceGroup mapTypeChoice;
    private Form settingsForm;
    private Form serialForm;
    /**
     * The page last opened by showSettingsPage. applySettings uses it to decide which form's
     * fields to read when OK arrives. Pages 0 to 8 follow the settings menu and pages 20 to 22
     * follow the tools menu.
     */
    private int settingsPage;
    private ChoiceGroup languageChoice;
    private ChoiceGroup displayChoice;
    private ChoiceGroup alertsChoice;
    private TextField tileSizeField;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup rotationChoice;
    private ChoiceGroup coordFormatChoice;
    private ChoiceGroup placeLabelsChoice;
    private ChoiceGroup mapContentChoice;
    private ChoiceGroup withGpsChoice;
    private ChoiceGroup diskChoice;
    private TextField diskPathField;
    private TextField diskSizeField;
    private List mapTypeList;
    private ChoiceGroup gpsSourceChoice;
    private StringItem gpsInfoItem;
    private ChoiceGroup gpsOptionsChoice;
    private TextField intervalField;
    private TextField cacheSizeField;
    private StringItem trackingInfoItem;
    private ChoiceGroup webTrackChoice;
    private StringItem trackingNoteItem;
    private TextField usernameField;
    private TextField pinField;
    private TextField timeoutField;
    private TextField serialPathField;
    private ChoiceGroup smsFormatChoice;
    private ChoiceGroup smsReceiveChoice;
    private TextField smsFilterField;
    private ChoiceGroup smsActionsChoice;
    /**
     * Created on demand by updateSmsReceiver and then kept, so later switches reuse the same
     * object. shutdown deactivates it and queues it before the threads stop.
     */
    private Task smsReceiver;
    private StringItem proxyInfoItem;
    private ChoiceGroup proxyChoice;
    private TextField proxyServerField;
    private TextField proxyPortField;
    private TextField proxyUserField;
    private TextField proxyPassField;
    private ChoiceGroup customItemsChoice;
    private ChoiceGroup gpsModeChoice;
    private ChoiceGroup userAgentChoice;
    private TextField userAgentField;
    private ChoiceGroup advancedChoice;
    private Form smsForm;
    private StringItem smsHintItem;
    private TextField smsNameField;
    private TextField smsPhoneField;
    private Form infoForm;
    private final StringItem aboutItem;
    private StringItem aboutTextItem;
    public final StringItem infoText;
    private StringItem manualItem;
    private StringItem keysItem;
    private StringItem downloadedItem;
    private StringItem requestsItem;
    private StringItem receivedItem;
    private StringItem sentItem;
    private StringItem reportItem;
    private TextField reportNameField;
    private TextField reportEmailField;
    private ChoiceGroup reportOptionsChoice;
    private TextBox reportMessageBox;
    private StringItem updateStatusItem;
    private StringItem runtimeTotalItem;
    private StringItem runtimeFreeItem;
    private StringItem errorLogItem;
    private StringItem debugLogItem;
    private final Form exitForm;
    /**
     * The answer to this dialog comes back through onConfirmed, using the id stored by
     * showConfirmDialog.
     */
    private ConfirmDialog confirmDialog;
    private Alert errorAlert;
    private Alert infoAlert;
    /**
     * One message screen shared by every showMessage variant, so only one message can be shown at
     * a time. Each call overwrites its label and text.
     */
    private TimedForm progressScreen;
    /**
     * The single task instance that runStep reuses for every deferred step.
     */
    private StartupTask startupTask;
    /**
     * True when showMainScreen found the stack already empty. goBack sets it to false when it
     * returns to the map. Step 4 forces serviceRepaints only while it is false.
     */
    public boolean isRootScreen;
    /**
     * Carries the backlight task and the periodic redraw task scheduled in start(). shutdown
     * cancels it, which stops both tasks.
     */
    private final Timer timer;
    private List layerList;
    private List overlayMenu;
    private List settingsMenu;
    private List toolsMenu;
    private List helpMenu;
    private List serialPortMenu;

    /**
     * Sets only the fields that need neither the Display nor Settings. The rest waits for start(),
     * which first gets the MIDlet's Display. Both overlay arrays start as the shared empty array,
     * so the overlay menu and overlay stepping work before the first rebuild.
     */
    public MapApp(MIDlet midlet) {
        this.activeOverlays = BaseScreen.emptyItems;
        this.overlayList = BaseScreen.emptyItems;
        this.loadingForm = new Form("DaltaLio");
        this.aboutItem = new StringItem("", "");
        this.infoText = new StringItem("", "");
        this.exitForm = new Form("DaltaLio");
        this.timer = new Timer();
        this.midlet = midlet;
        this.loaded = false;
        this.gpsUrl = "";
    }

    /* Runs deferred UI work on the event thread, selected by step. */
    private class StartupTask implements Runnable {
        /**
         * Set by runStep just before the task is queued on the event thread. Values outside 1 to 5
         * do nothing.
         */
        public int step;
        public final MapApp app;

        {
            app = MapApp.this;
        }

        public void run() {
            switch (step) {
                case 1:
                    // Step 1 follows every applied setting and every confirmed waypoint or
                    // defaults action. It resets the store with the default name on the event
                    // thread, after the change has been made.
                    Settings.resetStore("");
                    break;
                case 2:
                    // Exit app
                    try {
                        // Any exception from shutdown is swallowed, so notifyDestroyed is still
                        // reached and the application ends.
                        app.shutdown();
                    } catch (Exception ex) {
                    }
                    app.midlet.notifyDestroyed();
                    break;
                case 3:
                    // Step 3 opens the web tracking page (22) in deferred mode, so it appears
                    // behind a notice that returns to the form.
                    app.showSettingsPage(22, true);
                    break;
                case 4:
                    // Redraw map
                    app.updateOverlays(app.needsRefresh, app.needsReload);
                    app.needsRefresh = false;
                    app.needsReload = false;
                    if (!app.isRootScreen) {
                        // The pending paint is forced only when the map was reached through
                        // goBack. When showMainScreen found an empty stack, the normal repaint is
                        // left to run.
                        app.mapView.serviceRepaints();
                    }
                    break;
                case 5:
                    // Selects entry 5 of the shared place list between prepare and present, so the
                    // map layer is presented with that entry chosen.
                    app.mapLayer.prepare();
                    BaseScreen.placeList.setSelectedIndex(5, true);
                    app.mapLayer.present();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On the first call, builds everything in a fixed order: Settings and messages, the saved
     * profile, the optional device helpers, the dialogs and forms, the lists, the layers, and then
     * the map. Later calls only show the map. The Display is fetched on every call, because the
     * other methods use it.
     */
    public void start() throws MIDletStateChangeException {
        display = Display.getDisplay(midlet);
        // Only the first start builds the UI. Once pause has set loaded, the else branch just
        // returns to the map.
        if (!loaded) {
            screenStack = new Stack();

            loadingForm.append("Application loading, please wait...");
            // The loading form covers the screen until the map is ready. The check near the end of
            // the try block replaces it only if nothing else has taken the screen meanwhile.
            display.setCurrent(loadingForm);
            startupTask = new StartupTask();

            // Keep the backlight on, refreshed every 5 seconds.
            timer.schedule(new TimerTask() {
                public final MapApp app;

                {
                    app = MapApp.this;
                }

                public void run() {
                    // Runs every 5 seconds from the start, and acts only on MIDP 2 devices with
                    // backlight keeping on. Each vendor probe first loads the vendor class. A
                    // missing class throws, so the next probe is tried, and the display's own
                    // flashBacklight call is the last resort.
                    if (Settings.customItemSupported && Settings.backlightEnabled) {
                        boolean success = false;
                        // Try the Nokia way
                        try {
                            Class.forName("com.nokia.mid.ui.DeviceControl");
                            ((IndexListener) Class.forName("v").newInstance()).onIndexSelected(1);
                            success = true;
                        } catch (Exception ex) {
                        }
                        if (!success) {
                            // Try the Samsung way
                            try {
                                Class.forName("com.samsung.util.LCDLight");
                                ((IndexListener) Class.forName("v").newInstance()).onIndexSelected(3);
                                success = true;
                            } catch (Exception ex) {
                            }
                        }
                        if (!success) {
                            // Try the Motorola way
                            try {
                                Class.forName("com.motorola.multimedia.Lighting");
                                ((IndexListener) Class.forName("v").newInstance()).onIndexSelected(4);
                                success = true;
                            } catch (Exception ex) {
                            }
                        }
                        if (!success) {
                            // Fall back to the generic backlight flash.
                            app.display.flashBacklight(0);
                        }
                    }
                }
            }, 0, 5000);
            // Then redraw the screen every 15 seconds
            timer.schedule(new TimerTask() {
                public final MapApp app;

                {
                    app = MapApp.this;
                }

                // Runs every 15 seconds from the start. labelIndex counts the runs, and tick fires
                // when it reaches 1, 4, 7 and so on, which is every third run or about every 45
                // seconds. The map repaints on every run once the canvas and its overlay exist.
                // System.gc runs even before the map exists.
                public void run() {
                    if (app.mapView != null) {
                        MapOverlay overlay = app.mapView.overlay;
                        if (overlay != null) {
                            overlay.labelIndex++;
                            if (overlay.labelIndex % 3 == 1) {
                                app.mapView.tick();
                            }
                            app.mapView.repaint();
                        }
                    }
                    System.gc();
                }
            }, 0, 15000);
            // Log is set up before the first logDebug and before any Settings call, which may log
            // exceptions.
            Log.init(this);
            Log.logDebug("Starting DaltaLio");
            // While starting is true, repaintMap, getMaxZoomLevel/getMinZoomLevel, reload and
            // shutdown's cache save act in their start-up way.
            this.starting = true;
            try {
                // Settings must be initialised and its store opened before initMessages and before
                // any getMessage call below.
                Settings.initialize();
                Settings.mapLoader.listener = new NetworkListener(this);
                Settings.openStore("");
                initMessages();
                // English is the default. The Language attribute of the application descriptor
                // replaces it only when indexOfLanguage knows the code, so an unknown code leaves
                // en_us in place.
                Settings.locale = "en_us";
                String appProperty = midlet.getAppProperty("Language");
                if (appProperty != null) {
                    Log.logDebug("Setting language to " + appProperty);
                    if (indexOfLanguage(appProperty) >= 0) {
                        Settings.locale = appProperty;
                    }
                }
                // loadSettings reports whether a saved profile exists. The commands, screens and
                // map type form are built before readSettings fills them. Without a profile,
                // resetSettings supplies the defaults instead.
                boolean currentProfileExists = Settings.loadSettings(false);
                CommandRegistry.initCommands();
                BaseScreen.initScreens(this);
                Settings.mapTypeRegistry.buildForm();
                Settings.initDefaultState();
                if (currentProfileExists) {
                    Settings.openStore("");
                    // When readSettings returns true, the store named BK is also reset.
                    if (Settings.readSettings(false)) {
                        Settings.resetStore("BK");
                    }
                } else {
                    Settings.resetSettings(false);
                }
                // Device mode is applied only after the profile or the defaults are loaded, so it
                // sees the stored choices.
                Settings.applyDeviceMode();
                if (Settings.hasBluetooth) {
                    try {
                        // Bluetooth support is optional. If instantiation fails, bluetoothHelper
                        // stays null and GPS-source choice 1 says that Bluetooth is missing.
                        bluetoothHelper = (BackgroundTask) Class.forName("unnamed.BluetoothDeviceSearch").newInstance();
                        bluetoothHelper.displayManager = this;
                    } catch (Exception ex) {
                        Log.logException(ex, false, "Error instantiating BlueToolsImpl");
                        bluetoothHelper = null;
                    }
                }
                // One file connection implementation per supported API
                if (Settings.hasFileConnection) {
                    fileHandler = (BaseFileBrowser) Class.forName("unnamed.FileBrowser").newInstance();
                } else if (Settings.hasMotorolaFileConnection) {
                    fileHandler = (BaseFileBrowser) Class.forName("unnamed.StorageHelperMoto").newInstance();
                } else if (Settings.hasAltFileApi) {
                    fileHandler = (BaseFileBrowser) Class.forName("unnamed.FileBrowser2").newInstance();
                } else if (Settings.hasSiemensFileConnection) {
                    fileHandler = (BaseFileBrowser) Class.forName("com.daltalio.utils.SieFileUtils").newInstance();
                }
                // fileHandler.init runs only when Settings reports file storage. Each file API
                // flag above picks its own implementation.
                if (Settings.hasFileStorage) {
                    fileHandler.init(this);
                }

                if (Settings.hasPimApi) {
                    // The contact picker is created only with PIM support. pickPhoneNumber relies
                    // on it, and contactsCommand is added to forms only in the same case.
                    inputHelper = (FormListener) Class.forName("unnamed.ContactPicker").newInstance();
                    inputHelper.init(this);
                }
                // The DaltaLio-Version attribute takes priority. MIDlet-Version is the fallback,
                // and the value stays version-unknown when neither attribute exists.
                Settings.appVersion = readAppProperty("DaltaLio-Version", "version-unknown");
                if (Settings.appVersion.equals("version-unknown")) {
                    Settings.appVersion = readAppProperty("MIDlet-Version", "version-unknown");
                }
                Settings.branch = readAppProperty("Branch", "daltalio_main");
                // signed is true when the JAR signature attribute is present and non-empty after
                // trimming.
                Settings.signed = readAppProperty("MIDlet-Jar-RSA-SHA1", "").length() > 0;
                confirmDialog = new ConfirmDialog(getMessage(98));
                confirmDialog.listener = this;
                // errorAlert is the one alert behind showAlert, and each call replaces its text.
                // infoAlert is created with a fixed title and text.
                errorAlert = new Alert(getMessage(1));
                infoAlert = new Alert(getMessage(2), getMessage(3), null, AlertType.ERROR);
                // Both alerts stay until the user dismisses them.
                infoAlert.setTimeout(Alert.FOREVER);
                errorAlert.setTimeout(Alert.FOREVER);
                errorAlert.setType(AlertType.ERROR);
                // The shared message form is set up here with a timeout of 2500 and this object as
                // its navigator, before any showMessage call can use it.
                progressScreen = new TimedForm("DaltaLio");
                progressScreen.timeout = 2500;
                progressScreen.navigator = this;
                // init runs right after the canvas is created. startMap waits until every list and
                // layer below exists.
                mapView = new MapCanvas(this);
                mapView.init();
                mapTypeList = new List(getMessage(52), Choice.IMPLICIT);
                // MIDP 2 lets selectItemCommand act as the list's select action. MIDP 1 can
                // only add it as an ordinary command. The same pattern is used for the other lists
                // below.
                if (Settings.customItemSupported) {
                    mapTypeList.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    mapTypeList.addCommand(CommandRegistry.selectItemCommand);
                }
                // checkAllCommand ticks every map type, and editCommand clears every tick. Both
                // are routed in commandAction.
                mapTypeList.addCommand(CommandRegistry.checkAllCommand);
                mapTypeList.addCommand(CommandRegistry.editCommand);
                // Opens the custom map type editor for a new user tile server.
                mapTypeList.addCommand(CommandRegistry.addCommand);
                // Opens the selected custom map type in the editor.
                mapTypeList.addCommand(CommandRegistry.detailsCommand);
                mapTypeList.addCommand(CommandRegistry.okCommand);
                mapTypeList.addCommand(CommandRegistry.backCommand);
                mapTypeList.setCommandListener(this);
                // The registry keeps this list, so commandAction can recognise selections on it as
                // Settings.mapTypeRegistry.list.
                Settings.mapTypeRegistry.list = mapTypeList;

                // handleSmsScreen checks the name and phone fields before sending. The contacts
                // command is added only with PIM support, matching pickPhoneNumber.
                smsForm = new Form(getMessage(80));
                smsHintItem = new StringItem("", getMessage(81));
                smsNameField = new TextField(getMessage(132), "", 20, TextField.ANY);
                smsPhoneField = new TextField(getMessage(82), "", 30, TextField.PHONENUMBER);
                smsForm.append(smsHintItem);
                smsForm.append(smsNameField);
                smsForm.append(smsPhoneField);
                smsForm.addCommand(CommandRegistry.sendSmsCommand);
                if (Settings.hasPimApi) {
                    smsForm.addCommand(CommandRegistry.contactsCommand);
                }
                smsForm.addCommand(CommandRegistry.backCommand);
                smsForm.setCommandListener(this);

                // Shows the version and, when the branch is not the main one, a second line naming
                // the branch.
                aboutItem.setText(new StringBuffer("Mobile GMaps ").append(Settings.appVersion).append("\n").append(Settings.branch.equals("daltalio_main") ? "" : getMessage(14) + ": " + Settings.branch + "\n").toString());
                // The about and manual texts are built once at start-up. Message 84 adds a line
                // only when it is non-empty.
                aboutTextItem = new StringItem("", new StringBuffer("http://www.mapviewer.example\n").append(getMessage(15)).append(' ').append(Localization.formatDateString("03.03.2009")).append("\n\n").append("The Mobile GMaps application is copyright (C) 2005-2009 by Alex Sample.\n").append(getMessage(84).length() > 0 ? getMessage(84) + "\n" : "").append("\nUses the floating-point library copyright (C) 2002-2005 by Sam Placeholder, http://floatlib.example. All the map tiles and satellite images displayed by this software are copyright \ufffd by Google, Yahoo, Microsoft, Ask.com and their partners. All searches are performed using Google Maps search features.\n\nThis program is NOT officially supported by Google, Yahoo, Microsoft, Ask.com or any third party. Use it at your own risk!\n").toString());
                manualItem = new StringItem(getMessage(87), new StringBuffer(String.valueOf(getMessage(88))).append(' ').append("http://www.mapviewer.example").append("/doc.php").append(getMessage(89)).append(" http://forum.mapviewer.example\n").toString());
                keysItem = new StringItem(getMessage(90), getMessage(91));
                downloadedItem = new StringItem(getMessage(94), "");
                requestsItem = new StringItem(getMessage(95), "");
                receivedItem = new StringItem(getMessage(96), "");
                sentItem = new StringItem(getMessage(97), "");
                // Holds a free-text report of up to 500 characters. sendReport reads it only when
                // Send is pressed on this box.
                reportMessageBox = new TextBox(getMessage(345), "", 500, TextField.ANY);
                reportMessageBox.addCommand(CommandRegistry.sendCommand);
                reportMessageBox.addCommand(CommandRegistry.cancelCommand);
                reportMessageBox.setCommandListener(this);
                updateStatusItem = new StringItem("", "");
                runtimeTotalItem = new StringItem(getMessage(139), "");
                runtimeFreeItem = new StringItem(getMessage(149), "");
                errorLogItem = new StringItem(getMessage(150), "");
                debugLogItem = new StringItem(getMessage(152), "");
                // onConfirmed(4) shows this form while step 2 shuts the application down.
                exitForm.append(getMessage(85));
                exitForm.addCommand(CommandRegistry.exitCommand);
                exitForm.setCommandListener(this);

                layerList = new List(getMessage(99), Choice.IMPLICIT);
                // The two fixed entries are the zoom actions of handleOverlayMenu. showMainMenu
                // later rebuilds the list with the overlay entries after them.
                overlayMenu = new List(getMessage(100), Choice.IMPLICIT, new String[]{getMessage(101), getMessage(102)}, null);
                // Entry order gives the page numbers 0 to 8 that showSettingsPage receives from
                // onSettingsSelected.
                settingsMenu = new List(getMessage(103), Choice.IMPLICIT, new String[]{getMessage(288), getMessage(104), getMessage(105), getMessage(52), getMessage(106), getMessage(277), getMessage(107), getMessage(108), getMessage(147)}, null);
                // Entries 0 to 2 become pages 20, 21 and 22 through onToolSelected.
                toolsMenu = new List(getMessage(109), Choice.IMPLICIT, new String[]{getMessage(110), getMessage(111), getMessage(299)}, null);
                // Eight entries, matched by index in onHelpSelected. showHelpStats relies on entry
                // 7 being the memory and log page.
                helpMenu = new List(getMessage(113), Choice.IMPLICIT, new String[]{getMessage(114), getMessage(6), getMessage(118), getMessage(338), getMessage(339), getMessage(116), getMessage(117), getMessage(119)}, null);
                serialPortMenu = new List(getMessage(120), Choice.IMPLICIT);
                if (Settings.customItemSupported) {
                    overlayMenu.setSelectCommand(CommandRegistry.detailsCommand);
                } else {
                    overlayMenu.addCommand(CommandRegistry.detailsCommand);
                }
                overlayMenu.addCommand(CommandRegistry.selectPlaceCommand);
                overlayMenu.addCommand(CommandRegistry.addFavoriteCommand);
                overlayMenu.addCommand(CommandRegistry.removeFavoriteCommand);
                overlayMenu.addCommand(CommandRegistry.sendBySmsCommand);
                overlayMenu.addCommand(CommandRegistry.cancelCommand);
                overlayMenu.setCommandListener(this);
                // buildLayers must run before the loop below, which reads each slot's title and
                // icon.
                buildLayers();
                int i = 0;
                while (i < layers.length) {
                    layerList.append(layers[i].getTitle(), layers[i].getIcon());
                    i++;
                }
                if (Settings.customItemSupported) {
                    layerList.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    layerList.addCommand(CommandRegistry.selectItemCommand);
                }
                layerList.addCommand(CommandRegistry.cancelCommand);
                layerList.setCommandListener(this);
                if (Settings.customItemSupported) {
                    settingsMenu.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    settingsMenu.addCommand(CommandRegistry.selectItemCommand);
                }
                settingsMenu.addCommand(CommandRegistry.cancelCommand);
                settingsMenu.setCommandListener(this);
                if (Settings.customItemSupported) {
                    toolsMenu.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    toolsMenu.addCommand(CommandRegistry.selectItemCommand);
                }
                toolsMenu.addCommand(CommandRegistry.cancelCommand);
                toolsMenu.setCommandListener(this);
                // The first port name is appended unchanged and the others in upper case.
                // onSerialPortSelected treats entry 0 as the manual path entry and the others as
                // ports.
                if (Settings.hasCommPorts) {
                    serialPortMenu.append(Settings.commPortNames[0], null);
                    i = 1;
                    while (i < Settings.commPortNames.length) {
                        serialPortMenu.append(Settings.commPortNames[i].toUpperCase(), null);
                        i++;
                    }
                }
                if (Settings.customItemSupported) {
                    serialPortMenu.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    serialPortMenu.addCommand(CommandRegistry.selectItemCommand);
                }
                serialPortMenu.addCommand(CommandRegistry.backCommand);
                serialPortMenu.setCommandListener(this);
                if (Settings.customItemSupported) {
                    helpMenu.setSelectCommand(CommandRegistry.selectItemCommand);
                } else {
                    helpMenu.addCommand(CommandRegistry.selectItemCommand);
                }
                helpMenu.addCommand(CommandRegistry.cancelCommand);
                helpMenu.setCommandListener(this);
                // The map starts only after all lists and layers exist.
                mapView.startMap();
                Displayable current = display.getCurrent();
                // The main screen is shown only if nothing else took the screen during start-up,
                // for example an alert.
                if (current == loadingForm || current == mapView || current == null) {
                    showMainScreen();
                }
                this.starting = false;
                return;
            } catch (Exception ex) {
                Log.logException(ex, true, "Exception while starting application");
                ex.printStackTrace();
            }
        } else {
            showMainScreen();
            return;
        }
    }

    /**
     * Fills the eight slots in fixed positions: 0 friends, 1 local search, 2 route, 3 map layer, 4
     * places, 5 trackers, 6 scale, 7 settings screen. The GPS menu is created here only when the
     * location API is reported.
     */
    private void buildLayers() {
        layers = new BaseScreen[8];
        if (Settings.hasLocationApi) {
            gpsTracker = new GpsMenu();
            // The GPS menu picks its receiver from the stored connection mode. Most later uses
            // check gpsTracker for null, because it is absent without the location API.
            gpsTracker.setActiveReceiver(Settings.getConnectionType(Settings.connectionMode));
        }
        layers[4] = new PlacesLayer();
        layers[5] = Settings.trackers;
        layers[2] = new RouteLayer();
        layers[6] = new ScaleLayer();
        layers[7] = new SettingsScreen();
        layers[1] = new LocalSearchLayer();
        mapLayer = new MapLayer();
        layers[3] = mapLayer;
        layers[0] = Settings.friends;
        Settings.friends.initialize();
        // The updater thread is given the friends, trackers, route and scale slots and is started
        // at once. shutdown asks it to stop.
        layerUpdater = new MapUpdateThread(new BaseScreen[]{layers[0], layers[5], layers[2], layers[6]});
        layerUpdater.start();
    }

    /**
     * Only marks the UI as built, so the next start shows the map without rebuilding. Nothing is
     * torn down here.
     */
    public void pause() {
        loaded = true;
        System.gc();
    }

    /**
     * Deactivates SMS, captures the tile list, resets the store and stops the helper threads, the
     * timers and the GPS. Backlight restore comes last.
     */
    public void shutdown() throws MIDletStateChangeException {
        if (smsReceiver != null) {
            smsReceiver.setActive(false);
            Settings.tileLoader.enqueue(smsReceiver);
        }
        // The tile list is captured only when caching is on and start-up has finished. If
        // collecting the valid tiles throws, an empty list is stored instead.
        if (Settings.useCache && !starting) {
            Settings.waypoints.setStartFrom(0);
            try {
                Settings.tiles = mapView.tileImages.validTiles();
            } catch (Exception e) {
                Settings.tiles = new CacheEntry[0];
            }
        }
        Settings.resetStore("");
        Settings.stopThreads();
        if (mapView != null) {
            mapView.save();
        }
        BaseScreen.stopAllThreads();
        if (layerUpdater != null) {
            layerUpdater.requestStop();
        }
        if (gpsTracker != null) {
            gpsTracker.shutdown();
        }
        if (progressScreen != null) {
            progressScreen.cancelTimer();
        }
        // Cancelling the timer stops both the backlight task and the redraw task.
        if (timer != null) {
            timer.cancel();
        }
        // Runs only when backlight keeping and restore are both on. Each vendor probe returns
        // after the first one that succeeds, and when all three fail the method returns quietly.
        if (Settings.backlightEnabled && Settings.lightRestore) {
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                ((IndexListener) Class.forName("v").newInstance()).onIndexChanged(1);
                return;
            } catch (Exception e3) {
                try {
                    Class.forName("com.samsung.util.LCDLight");
                    ((IndexListener) Class.forName("v").newInstance()).onIndexChanged(3);
                    return;
                } catch (Exception e4) {
                    try {
                        Class.forName("com.motorola.multimedia.Lighting");
                        ((IndexListener) Class.forName("v").newInstance()).onIndexChanged(4);
                        return;
                    } catch (Exception e5) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Pops the previous screen, or falls back to the map when the stack is empty.
     */
    public void goBack() {
        if (screenStack.size() == 0) {
            showMainScreen();
            return;
        }
        try {
            Displayable previous = (Displayable) screenStack.pop();
            display.setCurrent(previous);
            // A popped map canvas gets isRootScreen false and a step-4 redraw, so overlays
            // deferred while it was covered are rebuilt. Any other screen is just shown.
            if (previous == mapView) {
                isRootScreen = false;
                runStep(4);
            }
        } catch (EmptyStackException ex) {
            showMainScreen();
        }
    }

    /**
     * isRootScreen must be computed before the stack is cleared. Step 4 then rebuilds the overlays
     * on the event thread. updateOverlays acts only while the map is the current screen.
     */
    public void showMainScreen() {
        isRootScreen = screenStack.size() == 0;
        screenStack.removeAllElements();
        display.setCurrent(mapView);
        runStep(4);
    }

    /**
     * The current screen goes on the stack even when next is null, so the caller can show the next
     * screen itself.
     */
    public void pushScreen(Displayable current, Displayable next) {
        screenStack.push(current);
        if (next != null) {
            display.setCurrent(next);
        }
    }

    public void pushCurrent(Displayable next) {
        pushScreen(display.getCurrent(), next);
    }

    /**
     * Reads the zoom first and then the position. Only the coordinate form is handled. Any
     * rejected input shows an alert and leaves the form open.
     */
    private void handleCoordsEdit(Displayable screen) {
        if (screen == coordForm) {
            int zoom = 0;
            try {
                int maxZoom = getMaxZoomLevel();
                int minZoom = getMinZoomLevel();
                // The accepted range is 17 - getMinZoomLevel() to 17 - getMaxZoomLevel(), as shown to
                // the user.
                // During start-up these are 1 and 17.
                if (StringUtil.isInRange(zoomField, 17 - minZoom, 17 - maxZoom, true)) {
                    // Zoom is stored inverted: typing 12 gives view zoom 5, matching the 17 minus
                    // zoom that showCoordEditor displays.
                    zoom = 17 - Integer.parseInt(zoomField.getString());
                } else {
                    showAlert(getMessage(126));
                    return;
                }
            } catch (NumberFormatException ex) {
                showAlert(new StringBuffer(String.valueOf(getMessage(127))).append(' ').append(17 - getMinZoomLevel()).append(' ').append(getMessage(128)).append(' ').append(17 - getMaxZoomLevel()).toString());
                return;
            }
            try {
                // Either field may hold a NAC code, and latitude is tried first. Any parse failure
                // falls through to the decimal parsing below.
                String nacText = null;
                if (NacCodec.isValid(latitudeField.getString())) {
                    nacText = latitudeField.getString();
                } else if (NacCodec.isValid(longitudeField.getString())) {
                    nacText = longitudeField.getString();
                }
                if (nacText != null) {
                    try {
                        GeoPoint center = NacCodec.parsePoint(nacText);
                        mapView.moveTo(center, zoom, mapTypeChoice.getSelectedIndex(), true, true);
                        showMainScreen();
                        return;
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception e) {
            }
            GeoPoint center;
            try {
                // The longitude goes first in the GeoPoint constructor. An unparsable value in
                // either field shows an alert and keeps the form open.
                center = new GeoPoint(StringUtil.parseCoordValue(longitudeField.getString()), StringUtil.parseCoordValue(latitudeField.getString()));
            } catch (Exception ex) {
                showAlert(getMessage(125));
                return;
            }
            mapView.moveTo(center, zoom, mapTypeChoice.getSelectedIndex(), true, true);
            showMainScreen();
            return;
        }
    }

    /**
     * Pre-fills the coordinate form from the current view. Coordinates use the chosen format, and
     * the zoom is shown as 17 minus zoom, so view zoom 5 shows 12. The map type is preselected at
     * view.layer. The form is then pushed over the current screen.
     */
    private void showCoordEditor() {
        GeoPoint currentPoint = GeoPoint.fromTile(mapView.view);
        // Formats 0 and 1 have their own unit labels. Any other value uses the label of the third
        // format.
        String unitsSuffix = new StringBuffer(" (").append(getMessage(Settings.coordinateFormat == 0 ? 309 : Settings.coordinateFormat == 1 ? 310 : 292)).append(')').toString();
        coordForm = new Form(getMessage(17));
        latitudeField = new TextField(new StringBuffer(String.valueOf(getMessage(18))).append(unitsSuffix).toString(), StringUtil.formatCoordValue(currentPoint.lat), 25, TextField.ANY);
        longitudeField = new TextField(new StringBuffer(String.valueOf(getMessage(19))).append(unitsSuffix).toString(), StringUtil.formatCoordValue(currentPoint.lon), 25, TextField.ANY);
        zoomField = new TextField(getMessage(20), Integer.toString(17 - mapView.view.zoom), 2, TextField.NUMERIC);
        mapTypeChoice = new ChoiceGroup(getMessage(21), Settings.customItemSupported ? Choice.POPUP : Choice.EXCLUSIVE);
        // Map types are the base maps followed by the custom maps, matching the indices used for
        // view.layer.
        for (int i = 0; i < Settings.mapTypeCount + Settings.customServerCount; i++) {
            mapTypeChoice.append(Settings.mapTypeRegistry.getMapTypeName(i), null);
        }
        mapTypeChoice.setSelectedIndex(mapView.view.layer, true);
        if (Settings.customItemSupported) {
            // Latin-digit input mode is requested only on MIDP 2, where setInitialInputMode
            // exists.
            latitudeField.setInitialInputMode("IS_LATIN_DIGITS");
            longitudeField.setInitialInputMode("IS_LATIN_DIGITS");
        }
        coordForm = StringUtil.buildForm(coordForm, getMessage(17), new Item[]{latitudeField, longitudeField, zoomField, mapTypeChoice}, new Command[]{CommandRegistry.gotoCommand, CommandRegistry.backCommand}, this);
        pushCurrent(coordForm);
    }

    /**
     * Entry 0 lowers the view zoom by one and entry 1 raises it, and both return to the map. Any
     * later entry opens the details of activeOverlays at index minus 2, so entry 3 is the second
     * overlay.
     */
    private synchronized void handleOverlayMenu() {
        int selectedIndex = overlayMenu.getSelectedIndex();

        switch (selectedIndex) {
            case 0:
                mapView.setZoom(mapView.view.zoom - 1);
                mapView.redraw();
                showMainScreen();
                break;
            case 1:
                mapView.setZoom(mapView.view.zoom + 1);
                mapView.redraw();
                showMainScreen();
                break;
            default:
                activeOverlays[selectedIndex - 2].showDetailsForm();
                break;
        }
    }

    private void onLayerSelected() {
        showLayer(layerList.getSelectedIndex());
    }

    /**
     * Entries above 0 connect to the named port at once. Entry 0 opens a form where a port path
     * can be typed.
     */
    private void onSerialPortSelected() {
        int index = serialPortMenu.getSelectedIndex();
        if (index > 0) {
            connectSerial(Settings.commPortNames[index]);
        } else {
            serialPathField = new TextField(getMessage(66), "", 200, TextField.ANY);
            serialForm = StringUtil.buildForm(serialForm, getMessage(129), new Item[]{serialPathField}, new Command[]{CommandRegistry.selectItemCommand, CommandRegistry.backCommand}, this);
            // A current serial source pre-fills the path without its comm: prefix, so comm:COM1
            // shows COM1.
            if (Settings.connectionMode.startsWith("comm:")) {
                serialPathField.setString(Settings.connectionMode.substring(5));
            }
            pushCurrent(serialForm);
        }
    }

    /**
     * Only records the URL as "comm:<port>". It is written to Settings.connectionMode when the GPS
     * page is applied.
     */
    private void connectSerial(String port) {
        // Only builds the comm: URL for gpsUrl. The active receiver is stopped before returning to
        // the previous screen.
        String url = new StringBuffer("comm:").append(port).toString();
        Log.logDebug(new StringBuffer("Serial URL is ").append(url).toString());
        gpsUrl = url;
        if (gpsTracker != null) {
            gpsTracker.stopActive();
        }
        goBack();
    }

    private void onSerialPathEntered() {
        connectSerial(serialPathField.getString());
        // Entry 0 is selected again, so the manual path entry stays highlighted in the port list.
        serialPortMenu.setSelectedIndex(0, true);
        goBack();
    }

    /**
     * Returns the array itself, so callers see the set built by the last rebuildOverlays.
     */
    public synchronized BaseForm[] getOverlays() {
        return activeOverlays;
    }

    /**
     * Entries 0 and 1 are the zoom actions, so only index 2 and above names an overlay. The three
     * methods below use the same index shift.
     */
    private synchronized void selectOverlay() {
        int selectedIndex = overlayMenu.getSelectedIndex();
        if (selectedIndex >= 2) {
            activeOverlays[selectedIndex - 2].showSelected();
        }
    }

    private synchronized void addOverlayFavorite() {
        int selectedIndex = overlayMenu.getSelectedIndex();
        if (selectedIndex >= 2) {
            activeOverlays[selectedIndex - 2].addFavorite();
        }
    }

    private synchronized void removeOverlayFavorite() {
        int selectedIndex = overlayMenu.getSelectedIndex();
        if (selectedIndex >= 2) {
            activeOverlays[selectedIndex - 2].removeFavorite();
        }
    }

    private synchronized void showOverlaySmsForm() {
        int selectedIndex = overlayMenu.getSelectedIndex();
        if (selectedIndex >= 2) {
            activeOverlays[selectedIndex - 2].showSmsForm();
        }
    }

    public void showLayer(int index) {
        layers[index].show();
    }

    /**
     * Entry 0 is an extra first entry, and each language follows at its index plus one. Picking
     * entry 0 applies at once through itemStateChanged. OK goes to applySettings, which calls
     * applyLanguage only while settingsPage is 0, as showSettingsPage(0, ...) sets.
     */
    public void showLanguageForm() {
        int i = 0;
        languageChoice = new ChoiceGroup(getMessage(83), Choice.EXCLUSIVE);
        languageChoice.append(getMessage(6), null);
        while (i < languageNames.length) {
            languageChoice.append(languageNames[i], null);
            i++;
        }
        settingsForm = StringUtil.buildForm(settingsForm, getMessage(103), new Item[]{languageChoice}, new Command[]{CommandRegistry.okCommand, CommandRegistry.backCommand}, this);
        settingsForm.setItemStateListener(this);
        // The stored language index is shifted by one for the extra entry, so language 2 selects
        // entry 3.
        languageChoice.setSelectedIndex(indexOfLanguage(Settings.locale) + 1, true);
        display.setCurrent(settingsForm);
    }

    /**
     * Builds the form for a page with the current Settings values loaded and stores the page for
     * applySettings. Pages that only start a request or open another screen return early. The rest
     * are pushed directly or, when deferred, shown behind a notice.
     */
    public void showSettingsPage(int page, boolean deferred) {
        settingsPage = page;
        Command[] defaultCmds = {CommandRegistry.okCommand, CommandRegistry.backCommand};
        switch (settingsPage) {
            case 0: {
                // Page 0 only requests the language list and pushes the settings menu beneath the
                // notice. The reply is not handled in this method.
                String url = new StringBuffer("http://www.app-server.example/lang/").append(Settings.appVersion).append("/languages.txt").toString();
                screenStack.push(settingsMenu);
                BaseScreen.showDetail(this, getMessage(288), getMessage(330));
                // Requested after the notice is shown, so a quick reply is not covered by it.
                Settings.mapLoader.enqueueUrl(url);
                return;
            }
            case 1:
                displayChoice = new ChoiceGroup(getMessage(22), Choice.MULTIPLE, new String[]{getMessage(23), getMessage(24), getMessage(25), getMessage(26)}, null);
                alertsChoice = new ChoiceGroup(getMessage(337), Choice.MULTIPLE, new String[]{getMessage(328), getMessage(335), getMessage(336)}, null);
                tileSizeField = new TextField(getMessage(325), Integer.toString(Settings.gridSize), 4, TextField.NUMERIC);
                backlightChoice = new ChoiceGroup(getMessage(326), Choice.MULTIPLE, new String[]{getMessage(59)}, null);
                rotationChoice = new ChoiceGroup(getMessage(61), Choice.EXCLUSIVE, new String[]{getMessage(181), getMessage(323), getMessage(304), getMessage(324)}, null);
                coordFormatChoice = new ChoiceGroup(getMessage(65), Choice.EXCLUSIVE, new String[]{getMessage(290), getMessage(291), getMessage(292)}, null);
                placeLabelsChoice = new ChoiceGroup(getMessage(27), Choice.EXCLUSIVE, new String[]{getMessage(28), getMessage(29), getMessage(30), getMessage(31), getMessage(32)}, null);
                mapContentChoice = new ChoiceGroup(getMessage(33), Choice.MULTIPLE, new String[]{getMessage(34), getMessage(35), getMessage(36), getMessage(420), getMessage(332), getMessage(38), getMessage(39), getMessage(40), getMessage(41)}, null);
                withGpsChoice = new ChoiceGroup(getMessage(42), Choice.MULTIPLE, new String[]{getMessage(40), getMessage(44), getMessage(45)}, null);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(103), new Item[]{displayChoice, alertsChoice, tileSizeField, backlightChoice, rotationChoice, coordFormatChoice, placeLabelsChoice, mapContentChoice, withGpsChoice}, defaultCmds, this);
                // Entry 3 is ticked when tileMode is 0. applyMapSettings maps a tick back to 0 and
                // no tick to 1.
                displayChoice.setSelectedFlags(new boolean[]{Settings.fullScreen, Settings.backlightEnabled, Settings.showScale, Settings.tileMode == 0});
                alertsChoice.setSelectedIndex(0, Settings.alertSound);
                alertsChoice.setSelectedIndex(1, Settings.alertVibrate);
                alertsChoice.setSelectedIndex(2, Settings.alertLight);
                backlightChoice.setSelectedIndex(0, Settings.lightRestore);
                rotationChoice.setSelectedIndex(Settings.rotation, true);
                coordFormatChoice.setSelectedIndex(Settings.coordinateFormat, true);
                placeLabelsChoice.setSelectedIndex(Settings.placeLabels, true);
                mapContentChoice.setSelectedIndex(0, Settings.metricUnits);
                mapContentChoice.setSelectedIndex(1, Settings.showRoads);
                mapContentChoice.setSelectedIndex(2, Settings.showLabels);
                mapContentChoice.setSelectedIndex(3, Settings.showTraffic);
                mapContentChoice.setSelectedIndex(4, Settings.showPoi);
                // Overlay flags start at choice index 5, after the five fixed entries. mapContentChoice
                // has nine entries, so at most four flags fit.
                for (int idx = 0; idx < Settings.layerEnabled.length; idx++) {
                    mapContentChoice.setSelectedIndex(idx + 5, Settings.layerEnabled[idx]);
                }
                for (int idx = 0; idx < Settings.overlayEnabled.length; idx++) {
                    withGpsChoice.setSelectedIndex(idx, Settings.overlayEnabled[idx]);
                }
                // The entry after the last layer flag holds extraOverlay. withGpsChoice has three
                // entries, so at most two layer flags fit.
                withGpsChoice.setSelectedIndex(Settings.overlayEnabled.length, Settings.extraOverlay);
                break;
            case 2:
                diskChoice = new ChoiceGroup(getMessage(46), Choice.MULTIPLE, new String[]{getMessage(47), getMessage(48), getMessage(49), getMessage(50), getMessage(182), getMessage(319)}, null);
                diskPathField = new TextField(getMessage(320), Settings.cacheDirectory, 200, TextField.ANY);
                diskSizeField = new TextField(getMessage(51), Integer.toString(Settings.cacheSize), 5, TextField.NUMERIC);
                // Browse is offered only with file storage. browseCacheFolder hands diskPathField
                // to the file helper.
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(103), new Item[]{diskChoice, diskPathField, diskSizeField}, Settings.hasFileStorage ? new Command[]{CommandRegistry.okCommand, CommandRegistry.browseCommand, CommandRegistry.backCommand} : defaultCmds, this);
                diskChoice.setSelectedFlags(new boolean[]{Settings.useCache, Settings.acceleratedScrolling, Settings.lowMemory, Settings.preloadTiles, Settings.useStorageCache, Settings.offline});
                break;
            case 3: {
                // Map types use the registry's own list, not settingsForm. The ticks are loaded
                // here, and applyTreeSettings reads them back when OK arrives on that list.
                StyledSpec[] specs = Settings.mapTypeRegistry.getMapTypes();
                for (int idx = 0; idx < specs.length; idx++) {
                    // Specs list base maps first, then custom maps offset by mapTypeCount.
                    specs[idx].setChecked(idx < Settings.mapTypeCount ? Settings.mapTypeEnabled[idx] : Settings.customServerEnabled[idx - Settings.mapTypeCount]);
                }
                Settings.mapTypeRegistry.refresh();
                return;
            }
            case 4:
                // Page 4 opens the tools menu only when a GPS menu exists. Otherwise it shows the
                // GPS message.
                if (gpsTracker != null) {
                    pushCurrent(toolsMenu);
                } else {
                    showMessage(getMessage(311), getMessage(93), false);
                }
                return;
            case 5:
                if (!Settings.hasWirelessMessaging) {
                    showMessage(getMessage(277), getMessage(131), false);
                    return;
                }
                smsFormatChoice = new ChoiceGroup(new StringBuffer(String.valueOf(getMessage(483))).append(':').toString(), Settings.customItemSupported ? Choice.POPUP : Choice.EXCLUSIVE, new String[]{getMessage(484), getMessage(485)}, null);
                smsReceiveChoice = new ChoiceGroup(new StringBuffer(String.valueOf(getMessage(482))).append(':').toString(), Choice.MULTIPLE, new String[]{getMessage(473), getMessage(476)}, null);
                smsFilterField = new TextField(getMessage(479), Settings.smsFilter, 30, TextField.PHONENUMBER);
                smsActionsChoice = new ChoiceGroup(getMessage(480), Choice.MULTIPLE, new String[]{getMessage(63), getMessage(481)}, null);
                // With PIM support, the SMS page swaps Back for Cancel and adds Contacts.
                // pickPhoneNumber then fills the filter field.
                if (Settings.hasPimApi) {
                    defaultCmds = new Command[]{CommandRegistry.okCommand, CommandRegistry.contactsCommand, CommandRegistry.cancelCommand};
                }
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(277), new Item[]{smsFormatChoice, smsReceiveChoice, smsFilterField, smsActionsChoice}, defaultCmds, this);
                smsFormatChoice.setSelectedIndex(Settings.smsFormat, true);
                smsReceiveChoice.setSelectedFlags(new boolean[]{Settings.smsReceive, Settings.smsAutostart});
                // smsActions is a two-bit mask: value 1 ticks the first entry and value 2 the
                // second, so 3 ticks both.
                smsActionsChoice.setSelectedFlags(new boolean[]{(Settings.smsActions & 1) != 0, (Settings.smsActions & 2) != 0});
                break;
            case 6:
                proxyInfoItem = new StringItem("", getMessage(67));
                proxyChoice = new ChoiceGroup(getMessage(68), Choice.MULTIPLE, new String[]{getMessage(60)}, null);
                proxyServerField = new TextField(getMessage(69), Settings.proxy.host, 40, TextField.ANY);
                proxyPortField = new TextField(getMessage(70), Integer.toString(Settings.proxy.port), 5, TextField.NUMERIC);
                proxyUserField = new TextField(getMessage(71), Settings.proxy.user, 20, TextField.ANY);
                proxyPassField = new TextField(getMessage(72), Settings.proxy.password, 20, TextField.PASSWORD);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(103), new Item[]{proxyInfoItem, proxyChoice, proxyServerField, proxyPortField, proxyUserField, proxyPassField}, defaultCmds, this);
                proxyChoice.setSelectedIndex(0, Settings.useProxy);
                break;
            case 7:
                advancedChoice = new ChoiceGroup(getMessage(73), Choice.MULTIPLE, new String[]{getMessage(75), getMessage(356), getMessage(37)}, null);
                gpsModeChoice = new ChoiceGroup(getMessage(305), Choice.EXCLUSIVE, new String[]{getMessage(306), getMessage(307), getMessage(74)}, null);
                customItemsChoice = new ChoiceGroup(getMessage(76), Choice.EXCLUSIVE, new String[]{getMessage(60), getMessage(77), getMessage(78)}, null);
                // The last preset is the free-text entry. applyHttpSettings takes userAgentField
                // when that entry is picked.
                userAgentChoice = new ChoiceGroup("Append to HTTP requests:", Choice.EXCLUSIVE, Settings.proxyPresets, null);
                userAgentField = new TextField("", Settings.proxyPreset, 200, TextField.ANY);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(103), new Item[]{advancedChoice, userAgentChoice, userAgentField, gpsModeChoice, customItemsChoice}, defaultCmds, this);
                advancedChoice.setSelectedFlags(new boolean[]{Settings.saveOnExit, Settings.sendEmptyBody, Settings.userAgentEnabled});
                // Selects the preset equal to the stored value, or the last entry when none
                // matches. Example: with presets A, B and a last entry, a stored value of xyz
                // matches neither A nor B, so the last entry is selected and xyz stays in the text
                // field.
                for (int idx = 0; idx < Settings.proxyPresets.length; idx++) {
                    if (idx == Settings.proxyPresets.length - 1 || Settings.proxyPreset.equals(Settings.proxyPresets[idx])) {
                        userAgentChoice.setSelectedIndex(idx, true);
                        break;
                    }
                }
                gpsModeChoice.setSelectedIndex(Settings.gpsReadLine, true);
                customItemsChoice.setSelectedIndex(Settings.customItemMode, true);
                break;
            case 8:
                // Restoring defaults goes through the confirm dialog with id 3, and onConfirmed
                // does the reset.
                showConfirmDialog(3, getMessage(147), getMessage(148));
                return;
            case 20:
                // The entry order matches onGpsSourceChanged: 0 clears the URL, 1 starts a
                // Bluetooth search, 2 opens the serial port list, 3 picks Internal and 4 picks
                // TCP.
                gpsSourceChoice = new ChoiceGroup(getMessage(53), Choice.EXCLUSIVE, new String[]{getMessage(54), getMessage(55), getMessage(56), getMessage(57), "GPSGate"}, null);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(136), new Item[]{gpsSourceChoice}, defaultCmds, this);
                settingsForm.setItemStateListener(this);
                // Programmatic selection does not call itemStateChanged, so loading the current
                // source starts no search. gpsUrl starts from the stored mode, so OK without a
                // change keeps it.
                selectGpsUrl(Settings.connectionMode);
                gpsUrl = Settings.connectionMode;
                break;
            case 21:
                gpsInfoItem = new StringItem("", getMessage(58));
                gpsOptionsChoice = new ChoiceGroup(getMessage(302), Choice.MULTIPLE, new String[]{getMessage(62), getMessage(63), getMessage(308), getMessage(493)}, null);
                intervalField = new TextField(getMessage(64), Integer.toString(Settings.gpsInterval), 5, TextField.NUMERIC);
                // This field edits the same Settings.cacheSize as the size field on the disk page.
                cacheSizeField = new TextField(getMessage(418), Integer.toString(Settings.cacheSize), 5, TextField.NUMERIC);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(136), new Item[]{gpsInfoItem, gpsOptionsChoice, intervalField, cacheSizeField}, defaultCmds, this);
                gpsOptionsChoice.setSelectedIndex(0, Settings.gpsMoveMarker);
                gpsOptionsChoice.setSelectedIndex(1, Settings.gpsCenterMap);
                gpsOptionsChoice.setSelectedIndex(2, Settings.keepOnPosition);
                gpsOptionsChoice.setSelectedIndex(3, Settings.debugEnabled);
                break;
            case 22:
                trackingInfoItem = new StringItem("", getMessage(296));
                webTrackChoice = new ChoiceGroup(getMessage(303), Choice.MULTIPLE, new String[]{getMessage(60)}, null);
                trackingNoteItem = new StringItem("", getMessage(294));
                usernameField = new TextField(getMessage(297), Settings.loginUser, 100, TextField.ANY);
                pinField = new TextField(getMessage(298), Settings.trackerId, 100, TextField.ANY);
                if (Settings.customItemSupported) {
                    usernameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                    pinField.setInitialInputMode("IS_LATIN_DIGITS");
                }
                timeoutField = new TextField(getMessage(64), Integer.toString(Settings.refreshSeconds), 7, TextField.NUMERIC);
                settingsForm = StringUtil.buildForm(settingsForm, getMessage(136), new Item[]{trackingInfoItem, webTrackChoice, trackingNoteItem, usernameField, pinField, timeoutField}, defaultCmds, this);
                webTrackChoice.setSelectedIndex(0, Settings.trackingEnabled);
                break;
            default:
                break;
        }
        // In deferred mode settingsForm is pushed beneath the notice, so going back from the
        // notice reaches the form. Otherwise the current screen is pushed and the form is shown.
        if (deferred) {
            showMessageAndReturn(getMessage(300), getMessage(301), settingsForm);
        } else {
            pushCurrent(settingsForm);
        }
    }

    private void onSettingsSelected() {
        showSettingsPage(settingsMenu.getSelectedIndex(), false);
    }

    /**
     * Tools entries 0 to 2 become pages 20 to 22.
     */
    private void onToolSelected() {
        showSettingsPage(toolsMenu.getSelectedIndex() + 20, false);
    }

    /**
     * Each entry builds or refreshes infoForm and pushes it, except the update check and the
     * network test. Those two show a notice, push the help menu and queue a request.
     */
    private void onHelpSelected() {
        switch (helpMenu.getSelectedIndex()) {
            case 0:
                infoForm = StringUtil.buildForm(infoForm, getMessage(114), new Item[]{aboutItem, aboutTextItem}, new Command[]{CommandRegistry.cancelCommand}, this);
                break;
            case 1:
                BaseScreen.showDetail(this, getMessage(6), getMessage(86));
                // The notice takes the screen. The help menu is pushed so Cancel on the result
                // returns there.
                screenStack.push(helpMenu);
                Settings.mapLoader.enqueueUrl(new StringBuffer("http://www.app-server.example/update.php?branch=").append(Settings.branch).append("&version=").append(Settings.appVersion).append("&language=").append(Settings.locale).toString());
                return;
            case 2:
                // Received and sent add an estimated overhead of 1200 and 750 bytes per request.
                // For example, 100000 bytes over 10 requests shows (100000 + 12000) / 1024 = 109.
                downloadedItem.setText(new StringBuffer().append(Downloader.totalBytesDownloaded / 1024).append(" ").append(getMessage(137)).toString());
                requestsItem.setText(new StringBuffer().append(Downloader.requestCount).append(" ").append(getMessage(138)).toString());
                receivedItem.setText(new StringBuffer().append((Downloader.totalBytesDownloaded + Downloader.requestCount * 1200) / 1024).append(" ").append(getMessage(137)).toString());
                sentItem.setText(new StringBuffer().append((Downloader.totalBytesUploaded + Downloader.requestCount * 750) / 1024).append(" ").append(getMessage(137)).toString());
                infoForm = StringUtil.buildForm(infoForm, getMessage(118), new Item[]{downloadedItem, requestsItem, receivedItem, sentItem}, new Command[]{CommandRegistry.cancelCommand}, this);
                break;
            case 3:
                reportItem = new StringItem(getMessage(340), "");
                reportNameField = new TextField(getMessage(132), "", 50, TextField.ANY);
                reportEmailField = new TextField(getMessage(341), "", 100, TextField.EMAILADDR);
                reportOptionsChoice = new ChoiceGroup(getMessage(342), Choice.MULTIPLE, new String[]{getMessage(345), getMessage(343), getMessage(344), getMessage(423)}, null);
                // Every report option starts ticked, and the message box is emptied so an old text
                // is not sent again.
                reportOptionsChoice.setSelectedFlags(new boolean[]{true, true, true, true});
                infoForm = StringUtil.buildForm(infoForm, getMessage(338), new Item[]{reportItem, reportNameField, reportEmailField, reportOptionsChoice}, new Command[]{CommandRegistry.sendCommand, CommandRegistry.cancelCommand}, this);
                reportMessageBox.setString("");
                break;
            case 4: {
                String url1 = "http://www.app-server.example/testnet.txt";
                String url2 = "http://www.app-server.example/testnet.png";
                String url3 = "http://www.app-server.example/testnet.jpg";
                // The help menu is pushed first. commandAction also sends Back on a notice titled
                // with message 339 to the help menu.
                screenStack.push(helpMenu);
                BaseScreen.showDetail(this, getMessage(339), getMessage(346));
                // The three test addresses are joined with | into one request string for the map
                // loader.
                Settings.mapLoader.enqueueUrl(new StringBuffer(String.valueOf(url1)).append('|').append(url2).append('|').append(url3).toString());
                return;
            }
            case 5:
                infoForm = StringUtil.buildForm(infoForm, getMessage(116), new Item[]{manualItem}, new Command[]{CommandRegistry.cancelCommand}, this);
                break;
            case 6:
                infoForm = StringUtil.buildForm(infoForm, getMessage(117), new Item[]{keysItem}, new Command[]{CommandRegistry.cancelCommand}, this);
                break;
            case 7: {
                Runtime runtime = Runtime.getRuntime();
                // Total and free heap are shown in kilobytes, using integer division by 1024.
                runtimeTotalItem.setText(new StringBuffer().append(runtime.totalMemory() / 1024L).append(" ").append(getMessage(137)).toString());
                runtimeFreeItem.setText(new StringBuffer().append(runtime.freeMemory() / 1024L).append(" ").append(getMessage(137)).toString());
                errorLogItem.setText(Log.getErrorBuffer());
                debugLogItem.setText(Log.getDebugBuffer());
                infoForm = StringUtil.buildForm(infoForm, getMessage(119), new Item[]{runtimeTotalItem, runtimeFreeItem, errorLogItem, debugLogItem}, new Command[]{CommandRegistry.clearLogsCommand, CommandRegistry.cancelCommand}, this);
                break;
            }
            default:
                break;
        }
        // Every case that reaches here shows infoForm on top of the help menu.
        pushCurrent(infoForm);
    }

    /**
     * With ask false the exit runs straight away, as if the dialog had been confirmed.
     */
    public void confirmExit(boolean ask) {
        if (ask) {
            showConfirmDialog(4, getMessage(13), getMessage(140));
        } else {
            onConfirmed(4);
        }
    }

    /**
     * Ends the MIDlet without calling shutdown, unlike exiting through step 2.
     */
    public void quit() {
        midlet.notifyDestroyed();
    }

    private void toggleMapMenu() {
        if (mapView != null) {
            mapView.toggleMenu();
        }
    }

    public void handleKey(int keyCode) {
        // Key 5 in style 1 toggles the menu page and repaints on its own, so the general repaint
        // is skipped for it.
        if (keyCode != 5 || Settings.viewMode != 1) {
            mapView.repaint();
        }
        // Two key layouts exist. Style 1 has ten entries, and any other style has six that start
        // with GPS.
        // Without GPS the GPS entries give the message of the GPS settings page.
        if (gpsTracker == null && (Settings.viewMode == 1 ? keyCode == 6 : keyCode == 1 || keyCode == 2)) {
            showMessage(getMessage(311), getMessage(93), false);
            return;
        }
        if (Settings.viewMode == 1) {
            switch (keyCode) {
                case 1:
                    Settings.bookmarks.show();
                    break;
                case 2:
                    Settings.waypoints.show();
                    break;
                case 3:
                    pushCurrent(layerList);
                    break;
                case 4:
                    showCoordEditor();
                    break;
                case 5:
                    // menuPage toggles between 1 and 0. Any value other than 1 becomes 1.
                    if (mapView.menuPage != 1) {
                        mapView.menuPage = 1;
                    } else {
                        mapView.menuPage = 0;
                    }
                    mapView.repaint();
                    break;
                case 6:
                    gpsTracker.show();
                    break;
                case 7:
                    pushCurrent(settingsMenu);
                    break;
                case 8:
                    handleSmsScreen(mapView);
                    break;
                case 9:
                    pushCurrent(helpMenu);
                    break;
                case 10:
                    confirmExit(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case 1:
                    gpsTracker.showPosition();
                    break;
                case 2:
                    gpsTracker.show();
                    break;
                case 3:
                    pushCurrent(settingsMenu);
                    break;
                case 4:
                    handleSmsScreen(mapView);
                    break;
                case 5:
                    pushCurrent(helpMenu);
                    break;
                case 6:
                    confirmExit(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds only the forms whose containsPoint accepts the current view. start skips leading
     * entries, as the waypoint call does with 1.
     */
    private void addOverlays(Vector vector, BaseForm[] forms, int start) {
        for (int idx = start; idx < forms.length; idx++) {
            if (forms[idx].containsPoint(mapView.view)) {
                vector.addElement(forms[idx]);
            }
        }
    }

    /**
     * Moves the selection to the next removable form after the selected one. Example: with A
     * removable, B selected, C fixed and D removable, D is chosen. If the selected form is not
     * found, the first removable form is chosen. If nothing removable follows the selected form,
     * nothing changes.
     */
    public synchronized void selectNextOverlay() {
        boolean afterCurrent = false;
        for (int idx = 0; idx < overlayList.length; idx++) {
            if (!afterCurrent && overlayList[idx] == BaseForm.selectedScreen) {
                afterCurrent = true;
            } else if (afterCurrent && overlayList[idx].removable) {
                overlayList[idx].showSelected();
                return;
            }
        }
        if (!afterCurrent) {
            for (int idx = 0; idx < overlayList.length; idx++) {
                if (overlayList[idx].removable) {
                    overlayList[idx].showSelected();
                    return;
                }
            }
        }
    }

    /**
     * The mirror of selectNextOverlay: it scans from the end, so it picks the previous removable
     * form. With no selection found, it picks the last removable form.
     */
    public synchronized void selectPrevOverlay() {
        boolean afterCurrent = false;
        for (int idx = overlayList.length - 1; idx >= 0; idx--) {
            if (!afterCurrent && overlayList[idx] == BaseForm.selectedScreen) {
                afterCurrent = true;
            } else if (afterCurrent && overlayList[idx].removable) {
                overlayList[idx].showSelected();
                return;
            }
        }
        if (!afterCurrent) {
            for (int idx = overlayList.length - 1; idx >= 0; idx--) {
                if (overlayList[idx].removable) {
                    overlayList[idx].showSelected();
                    return;
                }
            }
        }
    }

    /**
     * Runs only while the map is current. It gathers the bookmarks and the places of all eight
     * slots into overlayList. BaseForm.selectedScreen is cleared when it is no longer among them.
     * Then the visible overlays are rebuilt.
     */
    public synchronized void updateOverlays(boolean refresh, boolean rebuild) {
        if (display.getCurrent() != mapView) {
            return;
        }
        boolean foundCurrent = false;
        Vector all = new Vector();
        StringUtil.appendAll(all, Settings.bookmarks.getPlaces());
        for (int idx = 0; idx < 8; idx++) {
            StringUtil.appendAll(all, layers[idx].getPlaces());
        }
        int count = all.size();
        BaseForm[] overlays = new BaseForm[count];
        for (int k = 0; k < count; k++) {
            BaseForm form = (BaseForm) all.elementAt(k);
            if (form == BaseForm.selectedScreen) {
                foundCurrent = true;
            }
            overlays[k] = form;
        }
        all = null;
        overlayList = overlays;
        if (!foundCurrent) {
            BaseForm.selectedScreen = null;
        }
        rebuildOverlays(refresh, rebuild);
    }

    public void rebuildOverlays(boolean needRefresh, boolean needRebuild) {
        // While another screen is shown, only the flags are raised, and step 4 replays them when
        // the map returns. They are never cleared here, so an earlier request is kept.
        if (display.getCurrent() != mapView) {
            if (needRebuild) {
                needsReload = true;
            }
            if (needRefresh) {
                needsRefresh = true;
            }
            return;
        }
        Vector pending = null;
        // The lock guards activeOverlays against the synchronized menu methods. On any exception
        // the partial list is dropped and the previous activeOverlays stays.
        synchronized (this) {
            try {
                pending = new Vector();
                if (gpsTracker != null) {
                    addOverlays(pending, gpsTracker.getLayers(), 0);
                }
                addOverlays(pending, Settings.bookmarks.getPlaces(), 0);
                // Waypoints start at index 1, so the start point is never offered as an overlay.
                addOverlays(pending, Settings.waypoints.getPlaces(), 1);
                for (int idx = 0; idx < 8; idx++) {
                    addOverlays(pending, layers[idx].getPlaces(), 0);
                }
                BaseForm[] result = new BaseForm[pending.size()];
                pending.copyInto(result);
                activeOverlays = result;
                pending.removeAllElements();
                pending = null;
            } catch (Exception e) {
                if (pending != null) {
                    pending.removeAllElements();
                    pending = null;
                }
            }
        }
        // A rebuild asks the updater thread to reload, passing the refresh flag. repaintMap does
        // nothing during start-up.
        if (needRebuild) {
            layerUpdater.requestUpdate(needRefresh);
        }
        repaintMap();
    }

    /**
     * From the map, opens the SMS form with an empty phone number. From the SMS form, checks both
     * fields and queues the send.
     */
    private void handleSmsScreen(Displayable current) {
        String phone;
        String senderName;
        if (current == mapView) {
            if (!Settings.hasWirelessMessaging) {
                showMessage(getMessage(80), getMessage(131), false);
                return;
            }
            smsPhoneField.setString("");
            pushCurrent(smsForm);
        } else if (current == smsForm) {
            phone = smsPhoneField.getString().trim();
            if (phone.length() == 0) {
                showMessage(getMessage(80), getMessage(121), false);
                return;
            }
            senderName = smsNameField.getString().trim();
            if (senderName.length() == 0) {
                showMessage(getMessage(80), getMessage(133), false);
                return;
            }
            // The sending notice is shown before the sender is queued. The sender is configured
            // with the phone field and the SMS form.
            BaseScreen.showDetail(this, getMessage(80), getMessage(135));
            try {
                SmsSender sender = (SmsSender) Class.forName("unnamed.SmsSender2").newInstance();
                sender.configure(this, -1, phone, senderName, smsPhoneField, smsForm);
                Settings.tileLoader.enqueue(sender);
            } catch (Exception e) {
                Log.logException(e, false, "Error sending SMS.");
            }
        }
    }

    /**
     * The step is stored on the shared task. callSerially runs it on the event thread after the
     * events already waiting.
     */
    public void runStep(int step) {
        startupTask.step = step;
        display.callSerially(startupTask);
    }

    /**
     * Rebuilds the overlay menu: first the two zoom entries, with the overlay's button icons when
     * an overlay exists, then one entry per active overlay. The first entry is selected and the
     * menu is pushed.
     */
    public synchronized void showMainMenu() {
        StringUtil.clearList(overlayMenu);
        overlayMenu.append(getMessage(101), mapView.overlay == null ? null : mapView.overlay.buttonIcon);
        overlayMenu.append(getMessage(102), mapView.overlay == null ? null : mapView.overlay.buttonIconAlt);
        for (int idx = 0; idx < activeOverlays.length; idx++) {
            overlayMenu.append(activeOverlays[idx].text, activeOverlays[idx].markerImage);
        }
        if (overlayMenu.size() > 0) {
            overlayMenu.setSelectedIndex(0, true);
        }
        pushCurrent(overlayMenu);
    }

    /**
     * Selects entry 7, the memory and log page, and opens it as if chosen from the help menu.
     */
    public void showHelpStats() {
        helpMenu.setSelectedIndex(7, true);
        onHelpSelected();
    }

    private void browseCacheFolder() {
        if (Settings.hasFileStorage) {
            // Hands the path field to the file helper and queues it on the tile loader instead of
            // browsing on this thread.
            fileHandler.configure(diskPathField, 3, "cache.conf", null);
            Settings.tileLoader.enqueue(fileHandler);
        }
    }

    private void checkAllMapTypes() {
        Settings.mapTypeRegistry.setAllChecked(true);
    }

    private void uncheckAllMapTypes() {
        Settings.mapTypeRegistry.setAllChecked(false);
    }

    /**
     * From the SMS form this fills the phone field, and from the SMS settings page the filter
     * field. inputHelper exists only with PIM, matching where contactsCommand is added.
     */
    private void pickPhoneNumber(Displayable current) {
        if (current == smsForm) {
            inputHelper.pickNumber(smsPhoneField, getMessage(79));
        } else if (current == settingsForm) {
            inputHelper.pickNumber(smsFilterField, getMessage(79));
        }
    }

    /**
     * Reads the form of settingsPage into Settings. When the page accepts its values, the map
     * reloads unless start-up is still running, a confirmation is shown and step 1 runs. Page 0
     * shows its own messages. Pages without a case still confirm.
     */
    private void applySettings() {
        boolean ok = true;
        switch (settingsPage) {
            case 0:
                applyLanguage();
                return;
            case 1:
                ok = applyMapSettings();
                break;
            case 2:
                ok = applyCacheSettings();
                break;
            case 3:
                applyTreeSettings();
                break;
            case 5:
                applySmsSettings();
                break;
            case 6:
                ok = applyProxyValues();
                break;
            case 7:
                applyHttpSettings();
                break;
            case 20:
                applyGpsUrl();
                break;
            case 21:
                ok = applyGpsSettings();
                break;
            case 22:
                ok = applyTrackingSettings();
                break;
            default:
                break;
        }
        if (ok) {
            if (!starting) {
                mapView.reload();
            }
            // Page 2 adds the note of message 321 to the confirmation.
            showMessageAndReturn(getMessage(141), new StringBuffer(String.valueOf(getMessage(142))).append(settingsPage == 2 ? new StringBuffer(String.valueOf(' ')).append(getMessage(321)).toString() : "").toString(), null);
            runStep(1);
        }
    }

    private void applyLanguage() {
        int selectedLanguage = languageChoice.getSelectedIndex();
        int currentLanguage = indexOfLanguage(Settings.locale);
        // Entry 0 while the first language is current leaves nothing to change, so the method only
        // confirms.
        if (selectedLanguage == 0 && currentLanguage == 0) {
            showMessageAndReturn(getMessage(141), new StringBuffer(String.valueOf(getMessage(142))).append('\n').append(getMessage(287)).append('\n').toString(), null);
        } else if (selectedLanguage == 1 || selectedLanguage == currentLanguage + 1) {
            Settings.locale = languageCodes[selectedLanguage - 1];
            // The first listed language is English, which is built in: its texts replace the
            // current ones at once.
            if (selectedLanguage == 1) {
                loadEnglish();
            }
            showMessageAndReturn(getMessage(141), new StringBuffer(String.valueOf(getMessage(142))).append('\n').append(getMessage(287)).append('\n').toString(), null);
            runStep(1);
        } else {
            // Entry 0 otherwise means fetch the current language again. For example, current index
            // 2 becomes entry 3, and languageCodes[2] is requested.
            if (selectedLanguage == 0) {
                selectedLanguage = currentLanguage + 1;
            }
            String url = new StringBuffer("http://www.app-server.example/lang/").append(Settings.appVersion).append('/').append(languageCodes[selectedLanguage - 1]).append(".lng").toString();
            BaseScreen.showDetail(this, getMessage(288), getMessage(330));
            Settings.mapLoader.enqueueUrl(url);
        }
    }

    private boolean applyMapSettings() {
        // The grid size must be 0 to 100 before any field is copied. Out of range, nothing is
        // changed and an alert is shown.
        if (StringUtil.isInRange(tileSizeField, 0, 100, false)) {
            Settings.fullScreen = displayChoice.isSelected(0);
            Settings.backlightEnabled = displayChoice.isSelected(1);
            Settings.showScale = displayChoice.isSelected(2);
            Settings.tileMode = displayChoice.isSelected(3) ? 0 : 1;
            Settings.alertSound = alertsChoice.isSelected(0);
            Settings.alertVibrate = alertsChoice.isSelected(1);
            Settings.alertLight = alertsChoice.isSelected(2);
            Settings.gridSize = Integer.parseInt(tileSizeField.getString());
            Settings.lightRestore = backlightChoice.isSelected(0);
            Settings.rotation = rotationChoice.getSelectedIndex();
            Settings.coordinateFormat = coordFormatChoice.getSelectedIndex();
            Settings.placeLabels = placeLabelsChoice.getSelectedIndex();
            Settings.metricUnits = mapContentChoice.isSelected(0);
            Settings.showRoads = mapContentChoice.isSelected(1);
            Settings.showLabels = mapContentChoice.isSelected(2);
            Settings.showTraffic = mapContentChoice.isSelected(3);
            Settings.showPoi = mapContentChoice.isSelected(4);
            for (int idx = 0; idx < Settings.layerEnabled.length; idx++) {
                Settings.layerEnabled[idx] = mapContentChoice.isSelected(idx + 5);
            }
            for (int idx = 0; idx < Settings.overlayEnabled.length; idx++) {
                Settings.overlayEnabled[idx] = withGpsChoice.isSelected(idx);
            }
            Settings.extraOverlay = withGpsChoice.isSelected(Settings.overlayEnabled.length);
            // Full screen is accepted only on MIDP 2. Otherwise it is switched off in Settings and
            // in the form, and false is returned so no confirmation follows.
            if (Settings.customItemSupported || !Settings.fullScreen) {
                applyDisplaySettings();
                return true;
            }
            // Full screen needs MIDP 2
            Settings.fullScreen = false;
            displayChoice.setSelectedIndex(0, false);
            showAlert(getMessage(215));
            return false;
        }
        showAlert(getMessage(327));
        return false;
    }

    /**
     * Gives the map view the full-screen flag and the font of Settings, once started on MIDP 2.
     */
    private void applyDisplaySettings() {
        // Skipped during start-up and on MIDP 1. After the mode change, the overlay font is
        // refreshed and the canvas is laid out again.
        if (Settings.customItemSupported && !starting) {
            // toggleFullScreenMode flips the flag back
            Settings.fullScreen = !Settings.fullScreen;
            mapView.toggleFullScreenMode();
            if (mapView.overlay != null) {
                mapView.overlay.refreshFont();
            }
            mapView.relayout();
        }
    }

    private boolean applyCacheSettings() {
        try {
            // The heap cache size must be 128 to 65536. The tile cache is reset with false only
            // when the size actually changes.
            if (StringUtil.isInRange(diskSizeField, 128, 65536, false)) {
                int oldHeapSize = Settings.cacheSize;
                Settings.cacheSize = Integer.parseInt(diskSizeField.getString());
                if (oldHeapSize != Settings.cacheSize) {
                    mapView.resetTileCache(false);
                }
            } else {
                showAlert(new StringBuffer(String.valueOf(getMessage(143))).append(' ').append(128).append(' ').append(getMessage(128)).append(' ').append(65536).toString());
                return false;
            }
        } catch (NumberFormatException ex) {
            showAlert(getMessage(144));
            return false;
        }
        Settings.useCache = diskChoice.isSelected(0);
        Settings.acceleratedScrolling = diskChoice.isSelected(1);
        boolean oldLowMem = Settings.lowMemory;
        Settings.lowMemory = diskChoice.isSelected(2);
        // A change of low-memory mode resets the tile cache again, this time with true.
        if (oldLowMem != Settings.lowMemory) {
            mapView.resetTileCache(true);
        }
        Settings.preloadTiles = diskChoice.isSelected(3);
        Settings.useStorageCache = diskChoice.isSelected(4);
        Settings.offline = diskChoice.isSelected(5);
        Settings.cacheDirectory = diskPathField.getString();
        // Leading slashes are stripped, so //e/cache/ becomes e/cache/.
        while (Settings.cacheDirectory.startsWith("/")) {
            Settings.cacheDirectory = Settings.cacheDirectory.substring(1);
        }
        // Low-memory mode always turns accelerated scrolling off.
        if (Settings.lowMemory) {
            Settings.acceleratedScrolling = false;
        }
        if (Settings.offline) {
            Settings.diskPathOverride = null;
        }
        // The values above are already stored when the disk cache is refused for lack of file
        // storage. Only that one flag is undone.
        if (Settings.hasFileStorage || !Settings.useStorageCache) {
            return true;
        }
        // Disk cache needs file connection support
        Settings.useStorageCache = false;
        diskChoice.setSelectedIndex(4, false);
        showAlert(getMessage(322));
        return false;
    }

    /**
     * Copies each map type tick back to the enabled arrays. The map switches to the selected type
     * only while that type is still ticked, so unticking the selected type switches nothing.
     */
    private void applyTreeSettings() {
        StyledSpec[] specs = Settings.mapTypeRegistry.getMapTypes();
        TreeNode selected = Settings.mapTypeRegistry.getSelected();
        if (selected != null && !selected.checked) {
            selected = null;
        }
        for (int idx = 0; idx < specs.length; idx++) {
            // Every spec maps to the visibility arrays. Base maps come first, then custom
            // maps offset by mapTypeCount.
                if (idx < Settings.mapTypeCount) {
                    Settings.mapTypeEnabled[idx] = specs[idx].checked;
                } else {
                    Settings.customServerEnabled[idx - Settings.mapTypeCount] = specs[idx].checked;
                }
            if (specs[idx] == selected && specs[idx].checked) {
                mapView.setMapType(idx);
            }
        }
    }

    private boolean applyGpsSettings() {
        // Both fields are checked before any value is stored. The interval must be 1 to 9999999
        // and the size 0 to 9999999, and each has its own alert.
        if (StringUtil.isInRange(intervalField, 1, 9999999, false)) {
            if (StringUtil.isInRange(cacheSizeField, 0, 9999999, false)) {
                Settings.gpsInterval = Integer.parseInt(intervalField.getString());
                Settings.cacheSize = Integer.parseInt(cacheSizeField.getString());
                Settings.gpsMoveMarker = gpsOptionsChoice.isSelected(0);
                Settings.gpsCenterMap = gpsOptionsChoice.isSelected(1);
                Settings.keepOnPosition = gpsOptionsChoice.isSelected(2);
                Settings.debugEnabled = gpsOptionsChoice.isSelected(3);
                if (gpsTracker != null) {
                    gpsTracker.updateGpsScreenItem();
                }
                return true;
            }
            showAlert(getMessage(417));
            return false;
        }
        showAlert(getMessage(145));
        return false;
    }

    private boolean applyTrackingSettings() {
        if (StringUtil.isInRange(timeoutField, 1, 9999999, false)) {
            Settings.refreshSeconds = Integer.parseInt(timeoutField.getString());
            Settings.trackingEnabled = webTrackChoice.isSelected(0);
            // The user name is trimmed and lower-cased, so "  Bob " becomes "bob".
            Settings.loginUser = usernameField.getString().trim().toLowerCase();
            Settings.trackerId = pinField.getString().trim();
            if (gpsTracker != null) {
                gpsTracker.restartTracking();
                Settings.clearLoginState();
                if (Settings.trackingEnabled) {
                    // forceUpload plus notify, inside the tracker's monitor as notify requires,
                    // wakes a thread waiting on the tracker so it uploads at once.
                    gpsTracker.tracker.forceUpload = true;
                    synchronized (gpsTracker.tracker) {
                        gpsTracker.tracker.notify();
                    }
                }
                // The friends layer is queued for reload with the new login, but only when a GPS
                // menu exists.
                if (Settings.friendsEnabled) {
                    Settings.mapLoader.enqueue(Settings.friends);
                }
            }
            return true;
        }
        showAlert(getMessage(145));
        return false;
    }

    private void applyGpsUrl() {
        // Commits the URL picked on page 20 and switches the active receiver to its connection
        // type.
        Settings.connectionMode = gpsUrl;
        if (gpsTracker != null) {
            gpsTracker.setActiveReceiver(Settings.getConnectionType(Settings.connectionMode));
        }
    }

    private void applySmsSettings() {
        Settings.smsFilter = smsFilterField.getString();
        // An empty filter becomes *.
        if (Settings.smsFilter.length() == 0) {
            Settings.smsFilter = "*";
        }
        Settings.smsReceive = smsReceiveChoice.isSelected(0);
        Settings.smsAutostart = smsReceiveChoice.isSelected(1);
        Settings.smsFormat = smsFormatChoice.getSelectedIndex();
        updateSmsReceiver();
        Settings.smsActions = (smsActionsChoice.isSelected(0) ? 1 : 0) | (smsActionsChoice.isSelected(1) ? 2 : 0);
    }

    private boolean applyProxyValues() {
        // The port is parsed first, so an invalid number changes nothing. After that the values go
        // to Settings and the map view picks up the proxy.
        try {
            Settings.proxy.port = Integer.parseInt(proxyPortField.getString());
        } catch (NumberFormatException ex) {
            showAlert(getMessage(146));
            return false;
        }
        Settings.useProxy = proxyChoice.isSelected(0);
        Settings.proxy.host = proxyServerField.getString();
        Settings.proxy.user = proxyUserField.getString();
        Settings.proxy.password = proxyPassField.getString();
        Settings.refreshProxy();
        mapView.setProxy();
        return true;
    }

    private void applyHttpSettings() {
        Settings.saveOnExit = advancedChoice.isSelected(0);
        Settings.sendEmptyBody = advancedChoice.isSelected(1);
        int selectedIndex = userAgentChoice.getSelectedIndex();
        // Indexes before the last pick a preset, and the last index takes the free text.
        if (selectedIndex < Settings.proxyPresets.length - 1) {
            Settings.proxyPreset = Settings.proxyPresets[selectedIndex];
        } else {
            Settings.proxyPreset = userAgentField.getString();
        }
        Settings.userAgentEnabled = advancedChoice.isSelected(2);
        Settings.gpsReadLine = gpsModeChoice.getSelectedIndex();
        Settings.customItemMode = customItemsChoice.getSelectedIndex();
        // Device mode is applied after the new read-line and MIDP 2 choices are stored.
        Settings.applyDeviceMode();
    }

    private void clearLogs() {
        Log.clear();
        goBack();
    }

    private void openWebsite() {
        boolean success = false;
        try {
            String url;
            // Builds the JAD name from the branch, e.g. a signed main build becomes
            // "daltalio-signed.jad".
            if (!Settings.branch.equals("daltalio_main")) {
                url = Settings.branch;
            } else {
                url = "daltalio";
            }
            if (Settings.signed && (Settings.branch.equals("daltalio_main") || Settings.branch.equals("daltalio_a780"))) {
                url = url + "-signed";
            }
            // Unsigned sprint builds get a u suffix, giving daltalio_sprintu.
            if (!Settings.signed && Settings.branch.equals("daltalio_sprint")) {
                url = url + "u";
            }
            url = new StringBuffer("http://wap.mapviewer.example/").append(url).append(".jad").toString();
            // platformRequest returns true when the MIDlet must exit before the request can go
            // ahead. In that case the user is asked to quit.
            success = midlet.platformRequest(url);
        } catch (Exception ex) {
            Log.logException(ex, false, "Error starting browser");
        }
        if (success) {
            confirmExit(true);
        }
    }

    /**
     * From the report form with the message option ticked, Send first opens the message box. Send
     * on the box then builds the POST and adds the message. Each other ticked option adds logs,
     * system details or app settings as its own parameter.
     */
    private void sendReport(Displayable current) {
        if (current == infoForm && reportOptionsChoice.isSelected(0)) {
            pushCurrent(reportMessageBox);
            return;
        }
        FormData form = new FormData("http://www.app-server.example/report.php", "POST", 1);
        form.addParam("name", reportNameField.getString());
        form.addParam("email", reportEmailField.getString());
        if (current == reportMessageBox) {
            form.addParam("message", reportMessageBox.getString());
        }
        if (reportOptionsChoice.isSelected(1)) {
            form.addParam("error_log", Log.getErrorBuffer());
            form.addParam("debug_log", Log.getDebugBuffer());
        }
        if (reportOptionsChoice.isSelected(2)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sys.detect.midp2").append(" = ").append(Settings.customItemSupported);
            buffer.append("\nsys.detect.cldc11").append(" = ").append(Settings.floatSupported);
            buffer.append("\nsys.detect.fconn.jsr75").append(" = ").append(Settings.hasFileConnection);
            buffer.append("\nsys.detect.fconn.moto").append(" = ").append(Settings.hasMotorolaFileConnection);
            buffer.append("\nsys.detect.fconn.moto2").append(" = ").append(Settings.hasAltFileApi);
            buffer.append("\nsys.detect.fconn.siemens").append(" = ").append(Settings.hasSiemensFileConnection);
            buffer.append("\nsys.detect.pim.jsr75").append(" = ").append(Settings.hasPimApi);
            buffer.append("\nsys.detect.bt").append(" = ").append(Settings.hasBluetooth);
            buffer.append("\nsys.detect.messaging").append(" = ").append(Settings.hasWirelessMessaging);
            buffer.append("\nsys.detect.location").append(" = ").append(false);
            buffer.append("\nsys.detect.location.sprint").append(" = ").append(Settings.gpsPresent);
            buffer.append("\nsys.detect.serial").append(" = ").append(Settings.hasCommPorts);
            buffer.append("\nsys.detect.windows").append(" = ").append(Settings.isRestrictedDevice);
            buffer.append("\nsys.mem.totalheap").append(" = ").append(Runtime.getRuntime().totalMemory());
            buffer.append("\nsys.mem.freeheap").append(" = ").append(Runtime.getRuntime().freeMemory());
            buffer.append("\nsys.display.colors").append(" = ").append(display.numColors());
            if (Settings.customItemSupported) {
                buffer.append("\nsys.display.alpha").append(" = ").append(display.numAlphaLevels());
            }
            buffer.append("\nsys.canvas.width").append(" = ").append(mapView.getWidth());
            buffer.append("\nsys.canvas.height").append(" = ").append(mapView.getHeight());
            buffer.append("\nsys.canvas.pointer").append(" = ").append(mapView.hasPointerEvents());
            buffer.append("\nsys.canvas.pointer.motion").append(" = ").append(mapView.hasPointerMotionEvents());
            buffer.append("\nsys.canvas.repeat").append(" = ").append(mapView.hasRepeatEvents());
            buffer.append("\nsys.canvas.dblbuf").append(" = ").append(mapView.isDoubleBuffered());
            int idx = 0;
            while (idx < PROPERTY_KEYS.length) {
                buffer.append("\nsys.").append(PROPERTY_KEYS[idx]).append(" = ").append(Settings.getSystemProperty(PROPERTY_KEYS[idx]));
                idx++;
            }
            form.addParam("sys_options", buffer.toString());
        }
        if (reportOptionsChoice.isSelected(3)) {
            StringBuffer buffer = new StringBuffer();
            // The version is read again from the descriptor, so the report carries the current
            // attribute.
            Settings.appVersion = readAppProperty("DaltaLio-Version", "version-unknown");
            if (Settings.appVersion.equals("version-unknown")) {
                Settings.appVersion = readAppProperty("MIDlet-Version", "version-unknown");
            }
            buffer.append("app.branch").append(" = ").append(Settings.branch);
            buffer.append("\napp.version").append(" = ").append(Settings.appVersion);
            buffer.append("\napp.signed").append(" = ").append(Settings.signed);
            buffer.append("\napp.language").append(" = ").append(Settings.locale);
            buffer.append("\napp.fullscreen").append(" = ").append(Settings.fullScreen);
            buffer.append("\napp.gps.device").append(" = ").append(Settings.connectionMode);
            buffer.append("\napp.gps.agps").append(" = ").append(Settings.agps);
            buffer.append("\napp.gps.mobitrack").append(" = ").append(Settings.gpsCenterMap);
            buffer.append("\napp.gps.webtrack").append(" = ").append(Settings.trackingEnabled);
            buffer.append("\napp.cache.lowmem").append(" = ").append(Settings.lowMemory);
            buffer.append("\napp.cache.heap.size").append(" = ").append(Settings.cacheSize);
            buffer.append("\napp.cache.disk.enabled").append(" = ").append(Settings.useStorageCache);
            buffer.append("\napp.cache.disk.offline").append(" = ").append(Settings.offline);
            buffer.append("\napp.cache.disk.path").append(" = ").append(Settings.cacheDirectory);
            // Disk cache settings are listed only when the store exists and is enabled, one line
            // per key.
            CacheStore store = mapView.cache.store;
            if (store != null && !store.disabled) {
                Hashtable table = store.toProperties();
                Enumeration keyEnum = table.keys();
                while (keyEnum.hasMoreElements()) {
                    String key = (String) keyEnum.nextElement();
                    String value = (String) table.get(key);
                    buffer.append("\napp.cache.disk.setting.").append(key).append(" = ").append(value);
                }
            }
            buffer.append("\napp.sms.enabled").append(" = ").append(Settings.smsReceive);
            buffer.append("\napp.sms.autostart").append(" = ").append(Settings.smsAutostart);
            buffer.append("\napp.sms.sendformat").append(" = ").append(Settings.smsFormat);
            buffer.append("\napp.sms.actions").append(" = ").append(Settings.smsActions);
            buffer.append("\napp.sms.telfilter").append(" = ").append(Settings.smsFilter);
            buffer.append("\napp.proxy.enabled").append(" = ").append(Settings.useProxy);
            buffer.append("\napp.proxy.server").append(" = ").append(new StringBuffer(String.valueOf(Settings.proxy.host)).append(":").append(Settings.proxy.port).toString());
            buffer.append("\napp.service.traffic").append(" = ").append(Settings.trafficService);
            buffer.append("\napp.service.viewfriends").append(" = ").append(Settings.friendsEnabled);
            buffer.append("\napp.service.viewfriends.public").append(" = ").append(Settings.showPublic);
            buffer.append("\napp.advanced.unconditionalsave").append(" = ").append(Settings.saveOnExit);
            buffer.append("\napp.advanced.useragent").append(" = ").append(Settings.userAgentEnabled);
            buffer.append("\napp.advanced.gpsreadline").append(" = ").append(Settings.gpsReadLine);
            buffer.append("\napp.advanced.forcemidp2").append(" = ").append(Settings.customItemMode);
            form.addParam("daltalio_options", buffer.toString());
        }
        // The notice is shown before the form is queued on the map loader.
        BaseScreen.showDetail(this, getMessage(338), getMessage(425));
        Settings.mapLoader.enqueue(form);
    }

    /**
     * Takes the URL from the Bluetooth search. A failure or a null result leaves it empty. It then
     * reselects the source choice, goes back, and applies page 20 at once, so the new source is
     * committed without pressing OK.
     */
    private void connectBluetooth() {
        String url = "";
        try {
            String result = bluetoothHelper.fetchString();
            if (result != null) {
                url = result;
                Log.logDebug(new StringBuffer("Bluetooth URL is ").append(result).toString());
            }
        } catch (Exception ex) {
            Log.logException(ex, false, "Could not connect to bluetooth device");
        }
        if (bluetoothState == 0) {
            gpsUrl = url;
            if (gpsTracker != null) {
                gpsTracker.stopActive();
            }
        }
        finishBluetooth();
        settingsPage = 20;
        applySettings();
    }

    /**
     * Reselects the source choice from gpsUrl while bluetoothState is 0, then returns to the
     * previous screen.
     */
    private void finishBluetooth() {
        if (bluetoothState == 0) {
            selectGpsUrl(gpsUrl);
        }
        goBack();
    }

    private void selectGpsUrl(String url) {
        // The choice index is the connection type plus one.
        gpsSourceChoice.setSelectedIndex(Settings.getConnectionType(url) + 1, true);
    }

    /**
     * Back on the serial list ends the Bluetooth or serial flow. Back on the shared detail form
     * returns to a screen chosen by its title. Any other Back or Cancel pops the stack. The
     * remaining commands dispatch by screen and command, and List.SELECT_COMMAND also counts as
     * selection on lists.
     */
    public void commandAction(Command command, Displayable current) {
        if (current == serialPortMenu && command == CommandRegistry.backCommand) {
            finishBluetooth();
        } else if (current != BaseScreen.detailForm || command != CommandRegistry.backCommand) {
            if (command != CommandRegistry.cancelCommand && command != CommandRegistry.backCommand) {
                if (command == CommandRegistry.gotoCommand) {
                    handleCoordsEdit(current);
                } else if (current == overlayMenu && (command == CommandRegistry.detailsCommand || command == List.SELECT_COMMAND)) {
                    handleOverlayMenu();
                } else if (current == layerList && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    onLayerSelected();
                } else if (current == settingsMenu && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    onSettingsSelected();
                } else if (current == toolsMenu && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    onToolSelected();
                } else if (current == serialPortMenu && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    onSerialPortSelected();
                } else if (current == Settings.mapTypeRegistry.list && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    Settings.mapTypeRegistry.activateSelected();
                } else if (current == serialForm && command == CommandRegistry.selectItemCommand) {
                    onSerialPathEntered();
                } else if (current == helpMenu && (command == CommandRegistry.selectItemCommand || command == List.SELECT_COMMAND)) {
                    onHelpSelected();
                } else if (command == CommandRegistry.menuCommand) {
                    toggleMapMenu();
                } else {
                    if (command == CommandRegistry.exitCommand) {
                        quit();
                    } else if (command == CommandRegistry.selectPlaceCommand) {
                        selectOverlay();
                    } else if (command == CommandRegistry.addFavoriteCommand) {
                        addOverlayFavorite();
                    } else if (command == CommandRegistry.removeFavoriteCommand) {
                        removeOverlayFavorite();
                    } else if (command == CommandRegistry.sendBySmsCommand) {
                        showOverlaySmsForm();
                    } else if (command == CommandRegistry.okCommand) {
                        applySettings();
                    } else if (command == CommandRegistry.browseCommand) {
                        browseCacheFolder();
                    } else if (command == CommandRegistry.checkAllCommand) {
                        checkAllMapTypes();
                    } else if (command == CommandRegistry.editCommand) {
                        uncheckAllMapTypes();
                    } else if (command == CommandRegistry.addCommand) {
                        Settings.mapTypeRegistry.showEdit(true);
                    } else if (command == CommandRegistry.detailsCommand) {
                        Settings.mapTypeRegistry.showEdit(false);
                    } else if (command == CommandRegistry.sendSmsCommand) {
                        handleSmsScreen(current);
                    } else if (command == CommandRegistry.contactsCommand) {
                        pickPhoneNumber(current);
                    } else if (command == CommandRegistry.clearLogsCommand) {
                        clearLogs();
                    } else if (command == CommandRegistry.downloadUpdateCommand) {
                        openWebsite();
                    } else if (command == CommandRegistry.sendCommand) {
                        sendReport(current);
                    } else if (command == CommandRegistry.connectCommand) {
                        connectBluetooth();
                    } else if (command == CommandRegistry.disconnectCommand) {
                        finishBluetooth();
                    }
                }
            } else {
                goBack();
            }
        } else {
            // The title shows which flow opened the notice: language (288), SMS (80), update check
            // (6) or network test (339).
            String screenTitle = BaseScreen.detailForm.getTitle();
            if (screenTitle.equals(getMessage(288))) {
                display.setCurrent(settingsForm);
            } else if (screenTitle.equals(getMessage(80))) {
                display.setCurrent(smsForm);
            } else if (screenTitle.equals(getMessage(6)) || screenTitle.equals(getMessage(339))) {
                display.setCurrent(helpMenu);
            }
        }
    }

    public void showAlert(String text) {
        errorAlert.setString(text);
        display.setCurrent(errorAlert);
    }

    /**
     * Pushes the current screen beneath the message. activate is stored on the form as
     * activateOnClose.
     */
    public void showMessage(String title, String content, boolean activate) {
        showMessageTimed(title, content, activate, -1);
    }

    public void showMessageTimed(String title, String content, boolean activate, int timeout) {
        progressScreen.statusItem.setLabel(new StringBuffer(String.valueOf(title)).append('\n').toString());
        progressScreen.detailItem.setText(new StringBuffer(String.valueOf('\n')).append(content).toString());
        progressScreen.activateOnClose = activate;
        pushCurrent(progressScreen.form);
        // A negative timeout uses the form's own timer. Any other value is passed to
        // scheduleTimeout.
        if (timeout < 0) {
            progressScreen.startTimer();
        } else {
            progressScreen.scheduleTimeout(timeout);
        }
    }

    public void showMessageAndReturn(String title, String content, Displayable previous) {
        showMessageTimedAndReturn(title, content, previous, -1);
    }

    public void showMessageTimedAndReturn(String title, String content, Displayable previous, int timeout) {
        progressScreen.statusItem.setLabel(new StringBuffer(String.valueOf(title)).append('\n').toString());
        progressScreen.detailItem.setText(new StringBuffer(String.valueOf('\n')).append(content).toString());
        progressScreen.activateOnClose = false;
        // With previous null, the message replaces the screen without pushing anything. Otherwise
        // previous is pushed beneath it.
        if (previous == null) {
            display.setCurrent(progressScreen.form);
        } else {
            pushScreen(previous, progressScreen.form);
        }
        if (timeout < 0) {
            progressScreen.startTimer();
        } else {
            progressScreen.scheduleTimeout(timeout);
        }
    }

    /**
     * The id is stored so the dialog's answer is routed back through onConfirmed.
     */
    public void showConfirmDialog(int id, String title, String content) {
        confirmDialog.actionId = id;
        confirmDialog.label.setLabel(new StringBuffer(String.valueOf(title)).append('\n').toString());
        confirmDialog.text.setText(new StringBuffer(String.valueOf('\n')).append(content).toString());
        pushCurrent(confirmDialog.form);
    }

    /**
     * Confirmed dialog actions: 1 saves the edited waypoint over its namesake, popping the dialog,
     * 2 deletes the selected waypoint, 3 restores defaults, 4 exits through step 2.
     */
    public void onConfirmed(int action) {
        if (action == 1) {
            try {
                screenStack.pop();
            } catch (EmptyStackException e) {
            }
            Settings.waypoints.saveEdit();
            runStep(1);
        } else if (action == 2) {
            Settings.waypoints.confirmDelete();
            runStep(1);
        } else if (action == 3) {
            // Restores the defaults, then reapplies the proxy and display settings from the reset
            // values before going back.
            Settings.resetSettings(false);
            runStep(1);
            Settings.refreshProxy();
            mapView.setProxy();
            applyDisplaySettings();
            if (!starting) {
                mapView.reload();
            }
            goBack();
        } else if (action == 4) {
            // The exit form covers the screen while step 2 runs shutdown and notifyDestroyed on
            // the event thread.
            display.setCurrent(exitForm);
            runStep(2);
        }
    }

    public void showAbout() {
        infoText.setText(getMessage(5));
        infoForm = StringUtil.buildForm(infoForm, getMessage(6), new Item[]{infoText}, new Command[]{CommandRegistry.cancelCommand}, this);
        display.setCurrent(infoForm);
    }

    /**
     * Rebuilds infoForm empty and adds infoText last. Versions are compared with String.compareTo,
     * character by character, so 2.1 against 2.0 counts as newer. The date parts must be integers.
     * Any parse error is logged and message 5 is shown instead.
     */
    public void showUpdateDialog(String latestVersion, String year, String month, String day, String updateMessage, String downloadUrl) {
        infoForm = StringUtil.buildForm(infoForm, getMessage(6), new Item[0], new Command[]{CommandRegistry.cancelCommand}, this);
        try {
            if (latestVersion.compareTo(Settings.appVersion) <= 0) {
                infoText.setText(new StringBuffer(String.valueOf(updateMessage)).append(getMessage(7)).toString());
            } else {
                infoText.setText(new StringBuffer(String.valueOf(updateMessage)).append(getMessage(8)).append("\nMobile GMaps ").append(latestVersion).append(", ").append(getMessage(9)).append(' ').append(Localization.formatDate(Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(year))).append(getMessage(10)).append(' ').append("http://www.mapviewer.example").append(' ').append(getMessage(11)).append(downloadUrl).toString());
                // The download command is added only on MIDP 2, where platformRequest is
                // available.
                if (Settings.customItemSupported) {
                    infoForm.addCommand(CommandRegistry.downloadUpdateCommand);
                }
            }
        } catch (Exception ex) {
            Log.logException(ex, false, "Error parsing update info");
            infoText.setText(new StringBuffer(String.valueOf(updateMessage)).append(getMessage(5)).toString());
        }
        infoForm.append(infoText);
        display.setCurrent(infoForm);
    }

    public void repaintMap() {
        // Does nothing during start-up or before the canvas exists.
        if (!starting && mapView != null) {
            mapView.repaint();
        }
    }

    public int getMaxZoomLevel() {
        // During start-up the range is fixed at 0 to 16, shown to users as zoom 17 down to 1.
        // Afterwards the canvas supplies it.
        return (mapView == null || starting) ? 0 : mapView.maxZoomLevel();
    }

    public int getMinZoomLevel() {
        return (mapView == null || starting) ? 16 : mapView.minZoomLevel();
    }

    /**
     * Returns null when there is no GPS menu, when no receiver is active, or when the active slot
     * is empty. Otherwise it returns the receiver's position.
     */
    public GeoPoint getCurrentLocation() {
        GeoPoint location = null;
        if (gpsTracker != null) {
            int activeIndex = gpsTracker.getActiveIndex();
            if (activeIndex < 0) {
                return null;
            }
            GpsReceiver receiver = gpsTracker.receivers[activeIndex];
            if (receiver != null) {
                location = receiver.getPosition();
            }
        }
        return location;
    }

    /**
     * Only the GPS source choice and the language choice react to changes. Other items are
     * ignored.
     */
    public void itemStateChanged(Item item) {
        if (item == gpsSourceChoice) {
            onGpsSourceChanged();
        } else if (item == languageChoice) {
            onLanguagePicked();
        }
    }

    private void onLanguagePicked() {
        // Picking entry 0 applies the language at once, without waiting for OK.
        if (languageChoice.getSelectedIndex() == 0) {
            applySettings();
        }
    }

    /**
     * Unavailable sources put the choice back to entry 0 and show why. Available sources set
     * gpsUrl, or open a Bluetooth search or the port list whose result arrives later.
     */
    private void onGpsSourceChanged() {
        switch (gpsSourceChoice.getSelectedIndex()) {
            case 0:
                gpsUrl = "";
                break;
            case 1:
                if (Settings.hasBluetooth && bluetoothHelper != null) {
                    bluetoothState = 0;
                    bluetoothHelper.connect();
                    break;
                }
                gpsSourceChoice.setSelectedIndex(0, true);
                showMessage(getMessage(153), getMessage(154), false);
                break;
            case 2:
                if (Settings.hasCommPorts) {
                    bluetoothState = 0;
                    int selectedIndex = 0;
                    // The port list preselects the port that matches the stored comm: mode,
                    // scanning from 1. With no match, entry 0, the manual path, is selected.
                    for (int idx = 1; idx < Settings.commPortNames.length; idx++) {
                        if (Settings.connectionMode.equals(new StringBuffer("comm:").append(Settings.commPortNames[idx]).toString())) {
                            selectedIndex = idx;
                            break;
                        }
                    }
                    serialPortMenu.setSelectedIndex(selectedIndex, true);
                    pushCurrent(serialPortMenu);
                    break;
                }
                gpsSourceChoice.setSelectedIndex(0, true);
                showMessage(getMessage(155), getMessage(156), false);
                break;
            case 3:
                if (Settings.hasGpsApi) {
                    gpsUrl = "Internal";
                    break;
                }
                gpsSourceChoice.setSelectedIndex(0, true);
                showMessage(getMessage(157), getMessage(158), false);
                break;
            case 4:
                if (Settings.isRestrictedDevice) {
                    gpsUrl = "TCP";
                    break;
                }
                gpsSourceChoice.setSelectedIndex(0, true);
                showMessage(getMessage(159), getMessage(160), false);
                break;
            default:
                break;
        }
    }

    /**
     * A missing attribute gives the fallback, and a present one is trimmed.
     */
    private String readAppProperty(String name, String fallback) {
        String value = midlet.getAppProperty(name);
        return value == null ? fallback : value.trim();
    }

    public boolean hasMapData() {
        // True only when bookmarks or trackers hold more than one place, so a single entry counts
        // as no data.
        return (Settings.bookmarks != null && Settings.bookmarks.getPlaces().length > 1) || (Settings.trackers != null && Settings.trackers.getPlaces().length > 1);
    }

    public void updateSmsReceiver() {
        // The receiver is created once and reused. It is only touched when messaging exists and
        // SMS is enabled or autostarted, or to switch an existing receiver off.
        if (Settings.hasWirelessMessaging && (Settings.smsReceive || Settings.smsAutostart || smsReceiver != null)) {
            if (smsReceiver == null) {
                try {
                    smsReceiver = (Task) Class.forName("unnamed.SmsLocationListener").newInstance();
                } catch (Exception e) {
                    smsReceiver = null;
                    Log.logException(e, false, "Error instantiating SMSReceiver");
                    return;
                }
            }
            // Without autostart the receiver is stopped before it is reconfigured. It is queued on
            // the tile loader either way and started again only with autostart.
            if (!Settings.smsAutostart) {
                smsReceiver.stop();
            }
            smsReceiver.setActive(Settings.smsReceive);
            Settings.tileLoader.enqueue(smsReceiver);
            if (Settings.smsAutostart) {
                smsReceiver.start();
            }
        }
    }

    /**
     * Builds a status text from a response of up to three byte arrays. A null response has its own
     * message. Otherwise the first null entry picks the branch, and the length of the entry before
     * it is compared with a fixed expected size. Every result ends with message 406 and is shown
     * on infoForm.
     */
    public void showDownloadResult(byte[][] response) {
        String result;
        if (response == null) {
            result = getMessage(347);
        } else if (response[1] == null) {
            if (response[0].length == 20) {
                result = new StringBuffer(String.valueOf(getMessage(348))).append(' ').append(getMessage(349)).toString();
            } else {
                result = "Internet connection established but the file transferred is corrupted.";
            }
        } else if (response[2] == null) {
            result = getMessage(348);
            if (response[1].length == 4114) {
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(400)).toString();
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(401)).toString();
            } else {
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(402)).toString();
            }
        } else {
            result = getMessage(348);
            result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(400)).toString();
            if (response[2].length == 9458) {
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(403)).toString();
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(404)).toString();
            } else {
                result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(405)).toString();
            }
        }
        result = new StringBuffer(String.valueOf(result)).append(' ').append(getMessage(406)).toString();
        updateStatusItem.setText(result);
        infoForm = StringUtil.buildForm(infoForm, getMessage(114), new Item[]{updateStatusItem}, new Command[]{CommandRegistry.cancelCommand}, this);
        display.setCurrent(infoForm);
    }
}
