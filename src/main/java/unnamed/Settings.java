/*
 * Holds the application's configuration and device capabilities as static fields, and moves them
 * between memory and an RMS record store. initialize probes the platform, reads the built-in map
 * type table from a resource, applies defaults through resetSettings and starts the tile and
 * download threads. loadSettings reads the locale and map versions, readSettings restores the
 * rest, and saveSettings writes thirteen numbered records under format 82. Both readers branch on
 * the stored format number, so older layouts still load into the same fields. A failed load
 * retries once against the backup slot and then falls back to defaults. The class also runs the
 * tracking-server login through the shared Downloader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Central static configuration holder: map types, proxy settings,
 * caching options and their persistence in the record store.
 */
public class Settings implements TrackingEndpoints {

    /**
     * Private, so only code in this class creates an instance; initialize creates one just to
     * reach getClass for loading a resource.
     */
    private Settings() {}

    // Default flags for layers and overlays.
    private static final boolean[] defaultLayerFlags = new boolean[] {true, true, true, false};
    /**
     * resetSettings copies these into overlayEnabled. The length of two must match the fixed loop
     * of two overlay flags in saveSettings and readSettings.
     */
    private static final boolean[] defaultOverlayFlags = new boolean[] {true, false};

    // Runtime registry for map/server data.
    public static int mapTypeCount;
    /**
     * Maps a map type's count value to its position in the registry array. initialize fills it,
     * and it is the inverse of mapTypeIds.
     */
    public static int[] mapTypeIndex;
    /**
     * Holds the count value of the type at each registry position. writeVisibleTiles stores a
     * tile's map type by this value, and readVisibleTiles turns it back through mapTypeIndex.
     */
    public static int[] mapTypeIds;
    /**
     * The numeric first field of the last accepted map versions string.
     */
    public static int mapVersion;
    /**
     * The whole accepted string. setMapVersions compares new strings against its first field, and
     * saveSettings stores it in record 1. resetSettings never clears it.
     */
    private static String mapVersionString;
    /**
     * One version field per registry position, filled from fields 1 and up of the accepted string.
     */
    public static String[] mapVersions;
    /**
     * Number of user-added servers. The three arrays below run parallel and have exactly this
     * length after initDefaultState or readSettings.
     */
    public static int customServerCount;
    public static String[] customServerNames;
    public static String[] customServerUrls;
    public static boolean[] customServerEnabled;
    public static String[] cachedKeys;

    // User-configured data persisted in RMS.
    public static WaypointsScreen waypoints;
    public static BookmarksScreen bookmarks;
    public static TrackersScreen trackers;
    public static FriendsScreen friends;
    public static TileUrlBuilder tileFlags;
    public static MapTypeEditorScreen mapTypeRegistry;
    /**
     * Indexed by registry position, with length mapTypeCount. Record 6 stores the flags in count
     * order instead.
     */
    public static boolean[] mapTypeEnabled;
    public static boolean useCache;
    public static boolean saveOnExit;
    /**
     * Visible tiles restored from record 12, where a slot can be null. resetSettings sets an empty
     * array, not null.
     */
    public static CacheEntry[] tiles;
    public static boolean useProxy;
    public static boolean proxyFallback;
    /**
     * Proxy host, port and credentials. refreshProxy hands them to the Downloader only while
     * useProxy is true.
     */
    public static Setting proxy;
    /**
     * The location source string, which getConnectionType classifies. Its default is Internal only
     * when a vendor GPS API was detected.
     */
    public static String connectionMode;
    public static boolean mapEnabled;
    public static boolean gpsMoveMarker;
    public static boolean gpsCenterMap;
    public static int gpsInterval;
    public static int timeoutSeconds;

    // Runtime-only timestamp.
    public static long lastUpdateTime;

    public static boolean trackingEnabled;
    public static String loginUser;
    public static String trackerId;

    /**
     * The session id from the last successful login. It is null at first and again after
     * clearLoginState.
     */
    public static String trackingSessionId;
    /**
     * Set by clearLoginState. The next failed login clears it and runs step 3 of the midlet.
     */
    public static boolean loginPending;
    /**
     * The object that started the login now running, or null when none runs. While it is set,
     * requestLogin starts no further login.
     */
    public static Object loginRequester;
    public static int refreshSeconds;
    public static int sendSeconds;
    /**
     * Stored formats below 42 give only 1 or 2 here, and a value of 0 is kept only from format 57
     * on.
     */
    public static int displayMode;
    public static boolean keepOnPosition;
    public static boolean debugEnabled;
    public static boolean showAltitude;

    public static boolean profileFlag;
    public static boolean legacyPlatform;

    public static boolean metricUnits;
    public static boolean showLabels;
    public static boolean[] layerEnabled;
    public static boolean[] overlayEnabled;
    public static boolean extraOverlay;

    public static String locale;

    public static int cacheSize;
    public static boolean lowMemory;
    public static boolean preloadTiles;
    public static int tileLimit;

    public static boolean offline;
    /**
     * Restored only from format 65 on. homeZoom is saved in front of it and must not be negative,
     * because -1 marks that no home location exists.
     */
    public static GeoPoint homeLocation;
    public static int homeLayer;
    public static int homeZoom;

    public static boolean useStorageCache;
    public static String cacheDirectory;

    public static boolean dataEnabled;
    public static boolean fetchOnStart;
    public static boolean trafficService;
    public static boolean showCompass;
    public static boolean showScale;
    public static boolean rememberPosition;
    public static int serverIndex;
    public static String serverDomain;
    public static int trafficProvider;
    public static int defaultZoom;
    public static int smsFormat;
    public static boolean smsReceive;
    public static boolean smsAutostart;
    public static String smsFilter;
    public static int smsActions;

    public static boolean keepAlive;
    public static int connectTimeoutMs;
    public static int maxCacheBytes;
    public static int maxDownloads;
    public static int maxQueued;

    public static boolean friendsEnabled;
    public static int friendsInterval;
    public static boolean showPublic;
    public static boolean trackerUpdates;
    public static int trackerInterval;

    public static boolean backupEnabled;
    public static String backupUser;
    public static String backupTid;
    public static String backupHost;
    public static int backupPort;
    public static int backupMode;

    public static boolean useCustomTiles;
    /**
     * readSettings resets any value outside 0 to 2 to 0.
     */
    public static int coordinateFormat;
    public static int rotation;
    public static boolean showTraffic;
    public static boolean showSatellite;
    public static boolean showMarkers;
    public static boolean showRoutes;
    public static boolean fullScreen;
    public static boolean allowZoomOut;
    public static int gridSize;
    public static boolean gridEnabled;
    public static boolean acceleratedScrolling;
    public static int viewMode;
    /**
     * Any non-zero value makes getFontSize pick the medium font.
     */
    public static int tileMode;
    public static int placeLabels;
    public static boolean saveTilesLocal;
    public static boolean saveTilesRemote;
    public static boolean useDiskCache;
    public static boolean backlightEnabled;
    public static boolean lightRestore;
    public static boolean alertSound;
    public static boolean alertVibrate;
    public static boolean alertLight;
    public static boolean showRoads;
    public static boolean showPoi;

    // Device classification.
    public static boolean isSonyEricsson;
    public static boolean isRestrictedDevice;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;

    // Java ME profile/configuration feature flags.
    public static boolean customItemSupported;
    public static boolean floatSupported;
    public static boolean hasFileConnection;
    public static boolean hasMotorolaFileConnection;
    public static boolean hasAltFileApi;
    public static boolean hasSiemensFileConnection;
    public static boolean hasFileStorage;
    public static boolean hasPimApi;
    public static boolean hasWirelessMessaging;
    public static boolean hasLocationApi;
    public static boolean hasBluetooth;
    public static boolean hasCommPorts;
    public static boolean hasGpsApi;
    /**
     * Set true only when the vendor GPS class loads, and never cleared here.
     */
    public static boolean gpsPresent;
    public static boolean isIntentDevice;
    /**
     * Index 0 always holds Custom, and the ports the platform reports follow it.
     */
    public static String[] commPortNames;

    /**
     * Stored in record 5. applyDeviceMode applies it right after readSettings reads it.
     */
    public static int customItemMode;
    /**
     * stopThreads joins the worker threads only when this flag is set.
     */
    public static boolean waitForThreads;
    /**
     * Stored in record 5 from format 78. readSettings keeps the stored string even when it matches
     * no entry of proxyPresets.
     */
    public static String proxyPreset;
    // Sends an empty request body with plain GET requests (Downloader).
    public static boolean sendEmptyBody;
    // Sends a desktop browser User-Agent and a phone profile (Downloader).
    public static boolean userAgentEnabled;
    public static int gpsReadLine;

    /**
     * resetSettings selects entry 0. The array is final, but its entries can still be changed.
     */
    public static final String[] proxyPresets = {
        "",
        ";deviceside=true",
        ";deviceside=true;interface=wifi",
        ";deviceside=false",
        ";deviceside=false;ConnectionType=mds-public",
        ";WapGatewayAPN=proxy;WapGatewayIP=10.250.250.250;WapGatewayPort=9201",
        "Other:",
    };

    // Background threads and record store state.
    public static WorkerThread tileLoader;
    /**
     * Downloads map data. It also queues the login request and the friends update.
     */
    public static Downloader mapLoader;
    /**
     * Written to record 1 by saveSettings. Both readers skip it when loading.
     */
    public static String recordPrefix;

    /**
     * Set only by loadSettings, to true when the stored format is anything other than 82.
     */
    public static boolean legacySettings;
    public static String sessionToken;
    public static boolean hasSavedSession;
    /**
     * The single open store handle used by every load and save method. openStore replaces it and
     * closeStore sets it to null.
     */
    private static RecordStore recordStore;
    /**
     * Number of map flags found in record 6. readVisibleTiles uses it to translate stored map ids,
     * and it stays 0 until record 6 is read.
     */
    private static int savedMapCount;

    // Runtime-only values, never persisted. MapApp sets the application
    // properties at start-up.
    public static String appTitle = "DaltaLio";
    public static String appVersion;
    public static String branch;
    public static boolean signed;
    public static String diskPathOverride;
    public static final boolean askBeforeDelete = true;
    public static final boolean askBeforeReplace = true;
    public static boolean gpsSameThread;
    public static boolean gpsBackground;
    public static boolean gpsLogging;
    // No screen sets these: A-GPS and the Wikimapia and Fon overlays stay off.
    public static boolean agps;
    public static boolean showWikimapia;
    public static boolean showFon;
    public static int nacPrecision = 5;
    public static boolean showCoordinates = true;
    public static boolean showCrosshair = true;
    public static boolean showInfoBar = true;
    public static boolean showHints = true;
    public static boolean showTitleBar = true;
    public static boolean showDirectionArrow = true;
    public static boolean showGpsOnMap = true;

    /**
     * Reads map metadata from resources, loads images,
     *         resets settings to defaults and starts the background threads.
     */
    public static void initialize() {
        // Runs first, because resetSettings picks the cache directory, the full-screen default and
        // the connection mode from the detected capabilities.
        detectPlatform();

        // An image loading failure is logged and start-up goes on.
        try {
            CacheEntry.loadImages();
            BaseForm.loadMarkerImages();
            TreeView.loadIcons();
        } catch (IOException e) {
            Log.logException(e, true, "Error initializing images");
        }

        try {
            // The registry parses the resource text with newline as the separator between entries.
            mapTypeRegistry = new MapTypeEditorScreen();
            // Reads the whole resource through an absolute path, using the class of a throwaway
            // instance.
            String mapsText = StringUtil.bytesToString(StringUtil.readStream(
                (new Settings()).getClass().getResourceAsStream("/res/maps.txt")));
            mapTypeRegistry.parseDescription(mapsText, '\n');
            StyledSpec[] mapTypes = mapTypeRegistry.getMapTypes();
            mapTypeCount = mapTypes.length;
            mapTypeIndex = new int[mapTypeCount];
            mapTypeIds = new int[mapTypeCount];
            for (int i = 0; i < mapTypeCount; i++) {
                // Assumes the count values are distinct and lie in 0 to mapTypeCount - 1. For
                // example, a type with count 3 at position 0 gives mapTypeIndex[3] = 0 and
                // mapTypeIds[0] = 3.
                mapTypeIndex[mapTypes[i].count] = i;
                mapTypeIds[i] = mapTypes[i].count;
            }
        } catch (IOException e) {
            // If reading fails, the map arrays stay as they were.
            Log.logException(e, true, "Error reading map types");
        }

        recordPrefix = "";
        sessionToken = "";
        // Passing false does not build the screens, so initDefaultState or resetSettings(true)
        // must run before readSettings or saveSettings touch waypoints, bookmarks, trackers or
        // tileFlags.
        resetSettings(false);

        // resetSettings has just set useProxy to false, so the Downloader starts without a proxy
        // until refreshProxy runs after a load.
        mapLoader = new Downloader(useProxy ? proxy : null);
        mapLoader.start();

        tileLoader = new WorkerThread();
        tileLoader.start();
    }

    /**
     * Detects device capabilities via properties and class checks.
     *         This changes which features are enabled at runtime.
     */
    private static void detectPlatform() {
        // CustomItem support
        String profiles = System.getProperty("microedition.profiles");
        // Each space-separated profile is tested at index 5. For MIDP-2.0 that character is '2',
        // so CustomItem is assumed, while MIDP-1.0 gives '0' and leaves it off.
        if (profiles != null) {
            String[] parts = StringUtil.split(profiles, ' ');
            customItemSupported = false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 5 && parts[i].charAt(5) >= '2') {
                    customItemSupported = true;
                    break;
                }
            }
            if (customItemSupported) {
                try {
                    // The class lookup confirms the claim. Catching Throwable also covers linkage
                    // errors, not only ClassNotFoundException.
                    Class.forName("javax.microedition.lcdui.CustomItem");
                } catch (Throwable t) {
                    customItemSupported = false;
                }
            }
        } else {
            customItemSupported = false;
        }

        // Float support
        String config = System.getProperty("microedition.configuration");
        if (config != null) {
            // Each configuration is tested at index 7. CLDC-1.1 has '1' there and enables floats,
            // while CLDC-1.0 has '0' there.
            String[] parts = StringUtil.split(config, ' ');
            floatSupported = false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 7 && parts[i].charAt(7) >= '1') {
                    floatSupported = true;
                    break;
                }
            }
            if (floatSupported) {
                try {
                    Class.forName("java.lang.Float");
                } catch (Throwable t) {
                    floatSupported = false;
                }
            }
        } else {
            floatSupported = false;
        }

        // Serial ports
        String commPorts = System.getProperty("microedition.commports");
        if (commPorts != null) {
            hasCommPorts = true;
            // Entries are split on commas and trimmed. A property of COM0, COM1 gives Custom,
            // COM0, COM1.
            String[] parts = StringUtil.split(commPorts, ',');
            commPortNames = new String[parts.length + 1];
            commPortNames[0] = "Custom";
            for (int i = 0; i < parts.length; i++) {
                commPortNames[i + 1] = parts[i].trim();
            }
        } else {
            hasCommPorts = false;
            commPortNames = new String[0];
        }

        // Bluetooth
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            hasBluetooth = true;
        } catch (Throwable t) {
            hasBluetooth = false;
        }

        // GPS
        try {
            // A vendor GPS class. When it loads, both the presence and API flags become true.
            Class.forName("com.qualcomm.qjae.gps.Gps");
            gpsPresent = true;
            hasGpsApi = true;
        } catch (Throwable t) {
            hasGpsApi = false;
        }

        // SMS
        try {
            // SMS counts as available only when both messaging classes load.
            Class.forName("javax.wireless.messaging.Message");
            Class.forName("javax.wireless.messaging.MessageListener");
            hasWirelessMessaging = true;
        } catch (Throwable t) {
            hasWirelessMessaging = false;
        }

        // File drive
        if (customItemSupported) {
            // File and PIM probing runs only with CustomItem support. Otherwise those flags keep
            // their earlier values, which start as false.
            String fileVersion = System.getProperty("microedition.io.file.FileConnection.version");
            hasFileConnection = fileVersion != null && fileVersion.length() > 0;
            if (hasFileConnection) {
                try {
                    Class.forName("javax.microedition.io.file.FileConnection");
                } catch (Throwable t) {
                    hasFileConnection = false;
                }
            }
            // The vendor file API is tried only when the standard FileConnection is missing, and
            // another vendor file flag is then cleared.
            if (!hasFileConnection) {
                try {
                    Class.forName("com.motorola.io.FileConnection");
                    hasMotorolaFileConnection = true;
                } catch (Throwable t) {
                    hasMotorolaFileConnection = false;
                }
                hasSiemensFileConnection = false;
            }
            // Reuses commPorts for the PIM version.
            commPorts = System.getProperty("microedition.pim.version");
            hasPimApi = commPorts != null && commPorts.length() > 0;
            if (hasPimApi) {
                try {
                    Class.forName("javax.microedition.pim.PIM");
                } catch (Throwable t) {
                    hasPimApi = false;
                }
            }
        }
        // Any one file API enables storage caching. readSettings turns useStorageCache off when
        // this is false.
        hasFileStorage = hasFileConnection ||
            hasMotorolaFileConnection || hasAltFileApi || hasSiemensFileConnection;

        // Device classification, by the platform name (commPorts is reused for it)
        profileFlag = false;
        // The platform name is reused for both device checks below.
        commPorts = System.getProperty("microedition.platform");
        // indexOf equal to 0 is a prefix test. The device counts as restricted only when the name
        // starts with one of these five prefixes.
        isRestrictedDevice = commPorts != null && (
            commPorts.indexOf("Windows") == 0 ||
            commPorts.indexOf("JBed") == 0 ||
            commPorts.indexOf("Jbed") == 0 ||
            commPorts.indexOf("intent") == 0 ||
            commPorts.indexOf("Intent") == 0);
        // Here a vendor name found anywhere in the platform string counts.
        isSonyEricsson = commPorts != null &&
            commPorts.indexOf("SonyEricsson") >= 0;
        legacyPlatform = isRestrictedDevice || isIntentDevice;
        // Bluetooth, the vendor GPS API, serial ports or a restricted device each count as a
        // location source. Without one, readSettings turns off the GPS marker and centre flags.
        hasLocationApi = hasBluetooth || hasGpsApi || hasCommPorts || isRestrictedDevice;
    }

    /**
     * readSettings calls this straight after customItemMode is loaded. It changes only
     * customItemSupported and leaves the file and PIM flags that detectPlatform derived from it.
     */
    public static void applyDeviceMode() {
        // customItemMode 0 forces CustomItem use on, and 2 forces it off. Any other value,
        // including the 1 set by resetSettings, keeps what detectPlatform found.
        if (customItemMode == 0) {
            customItemSupported = true;
        } else if (customItemMode == 2) {
            customItemSupported = false;
        }
    }

    /**
     * Restores every persisted field to its default without touching the record store. With true
     * it also rebuilds the screens, the map flags and the custom servers through initDefaultState.
     * With false, those stay as they are, apart from the waypoints check below.
     */
    public static void resetSettings(boolean withDefaults) {
        legacySettings = false;
        cacheSize = 384;
        preloadTiles = true;
        tileLimit = 25;
        lowMemory = false;
        useStorageCache = false;

        // The cache path depends on which file API detectPlatform found, checked in this order.
        // When none was found, a placeholder text is stored instead of a path.
        if (hasFileConnection) {
            cacheDirectory = "E:/DaltaLioCache";
        } else if (hasMotorolaFileConnection) {
            cacheDirectory = "SD/DaltaLioCache";
        } else if (hasAltFileApi) {
            cacheDirectory = "b/DaltaLioCache";
        } else if (hasSiemensFileConnection) {
            cacheDirectory = "4:/DaltaLioCache";
        } else {
            cacheDirectory = "(not supported)";
        }

        offline = false;
        homeLocation = null;
        // An empty array rather than null, so writeVisibleTiles writes a tile count of zero.
        tiles = new CacheEntry[0];

        dataEnabled = false;
        fetchOnStart = false;
        trafficService = false;
        showCompass = false;
        showScale = false;
        rememberPosition = true;
        serverIndex = 0;
        serverDomain = "com";
        trafficProvider = 0;
        defaultZoom = 5;
        smsFormat = 0;
        smsReceive = false;
        smsAutostart = false;
        smsFilter = "*";
        smsActions = 3;
        locale = "en_us";

        keepAlive = true;
        connectTimeoutMs = 1000;
        maxCacheBytes = 100000;
        maxDownloads = 50;
        maxQueued = 25;
        friendsEnabled = false;
        friendsInterval = 30;
        showPublic = false;
        trackerUpdates = false;
        trackerInterval = 5;

        rotation = 0;
        showTraffic = true;
        showSatellite = true;
        showMarkers = true;
        showRoutes = true;
        // Full screen is on by default only where CustomItem is available. readSettings also
        // forces it off without that support.
        fullScreen = customItemSupported;
        allowZoomOut = false;
        gridSize = 100;
        gridEnabled = true;
        acceleratedScrolling = true;
        viewMode = 1;
        tileMode = 0;
        placeLabels = 2;
        saveTilesLocal = true;
        saveTilesRemote = true;
        useDiskCache = true;
        backlightEnabled = false;
        lightRestore = true;
        alertSound = false;
        alertVibrate = false;
        alertLight = false;
        showRoads = true;
        showPoi = false;
        displayMode = 1;
        waitForThreads = false;
        proxyPreset = proxyPresets[0];
        sendEmptyBody = false;
        userAgentEnabled = false;
        gpsReadLine = 0;

        useProxy = false;
        proxyFallback = true;
        proxy = new Setting();
        proxy.host = "0.0.0.0";
        proxy.port = 0;
        proxy.user = "";
        proxy.password = "";

        if (withDefaults) {
            initDefaultState();
        } else {
            // Throws if the waypoints screen is not fully set up yet
            try {
                // getClass only forces the dereference chain. A null waypoints screen, start
                // point or screen position throws and lands in the handler. A non-null waypoints
                // screen is then replaced by a fresh one, while a null one stays null. When
                // languageNames is null, no check is made at all.
                if (Localization.languageNames != null) {
                    waypoints.getStartPoint().screenPos.getClass();
                }
            } catch (Exception e) {
                if (waypoints != null) {
                    waypoints = new WaypointsScreen();
                }
            }
        }

        useCache = true;
        saveOnExit = true;
        // getConnectionType maps Internal to 2.
        connectionMode = hasGpsApi ? "Internal" : "";
        mapEnabled = true;
        gpsMoveMarker = true;
        gpsCenterMap = false;
        gpsInterval = 3;
        timeoutSeconds = 30;
        trackingEnabled = false;
        loginUser = "";
        trackerId = "";
        refreshSeconds = 30;
        sendSeconds = 30;
        // Reset tracking session state on fresh settings
        clearLoginState();
        keepOnPosition = true;
        debugEnabled = false;
        showAltitude = false;
        coordinateFormat = 0;
        lastUpdateTime = 0;

        metricUnits = true;
        showLabels = true;
        // The defaults are copied one element at a time into a new array, so later changes to the
        // settings leave the default arrays unchanged.
        layerEnabled = new boolean[Settings.defaultLayerFlags.length];
        for (int i = 0; i < Settings.defaultLayerFlags.length; i++) {
            layerEnabled[i] = Settings.defaultLayerFlags[i];
        }
        overlayEnabled = new boolean[Settings.defaultOverlayFlags.length];
        for (int i = 0; i < Settings.defaultOverlayFlags.length; i++) {
            overlayEnabled[i] = Settings.defaultOverlayFlags[i];
        }
        extraOverlay = false;
        // A value of 1 keeps the detected CustomItem support.
        customItemMode = 1;

        backupEnabled = false;
        backupUser = "";
        backupTid = "";
        backupHost = "";
        backupPort = 0;
        backupMode = 2;
    }

    /**
     * Builds the user-data screens, the map type flags and the custom server list from scratch. It
     * needs mapTypeRegistry and mapTypeCount from initialize.
     */
    public static void initDefaultState() {
        BaseForm.initItems();
        // Offers the built-in versions string, whose version field is 62. It is ignored once a
        // string with version 62 or higher has been accepted.
        setMapVersions("62|w2.92|34|266|266|266|4.2|1.9|0|0|w2t.92|4.2|0|cn1.5|0|4.1|0.95|0|w2p.87|2.2.3|266|0|0|0|0|0|0");
        waypoints = new WaypointsScreen();
        bookmarks = new BookmarksScreen();
        trackers = new TrackersScreen();
        friends = new FriendsScreen();
        tileFlags = new TileUrlBuilder();
        StyledSpec[] types = mapTypeRegistry.getMapTypes();
        mapTypeEnabled = new boolean[mapTypeCount];
        for (int i = 0; i < mapTypeCount; i++) {
            // Each flag starts from its registry entry's default and is indexed by registry
            // position.
            mapTypeEnabled[i] = types[i].enabledByDefault;
        }
        // No custom servers by default. The arrays are empty rather than null, so the save loops
        // run zero times.
        customServerCount = 0;
        customServerNames = new String[0];
        customServerUrls = new String[0];
        customServerEnabled = new boolean[0];
    }

    // Parses a '|' separated map versions string; a version no newer than the current one is ignored.
    public static void setMapVersions(String versions) {
        try {
            String[] parts = StringUtil.split(versions, '|');
            // Field 0 is the version number, and a non-numeric value throws into the handler.
            int version = Integer.parseInt(parts[0]);

            // The first call always passes this check. After that, a stored 62 rejects an incoming
            // 60 or 62 and accepts 63.
            if (mapVersionString != null) {
                int existingVersion = Integer.parseInt(StringUtil.split(Settings.mapVersionString, '|')[0]);
                if (version <= existingVersion) {
                    return;
                }
            }

            String[] newVersions = new String[mapTypeCount];
            for (int i = 0; i < mapTypeCount; i++) {
                // Field i+1 belongs to the map with count value i and is stored at that map's
                // registry position. The string therefore needs at least mapTypeCount + 1 fields,
                // and extra fields are ignored. A shorter string changes nothing.
                newVersions[mapTypeIndex[i]] = parts[i + 1];
            }
            // These three fields change together and only after every position was filled, so a
            // failed parse leaves the previous state in place.
            Settings.mapVersionString = versions;
            mapVersion = version;
            mapVersions = newVersions;
        } catch (Exception e) {
            Log.logException(e, false, "Invalid format for map versions string");
            // Any failure retries with the built-in string. If a newer string was accepted
            // earlier, the retry stops at the version check.
            setMapVersions("62|w2.92|34|266|266|266|4.2|1.9|0|0|w2t.92|4.2|0|cn1.5|0|4.1|0.95|0|w2p.87|2.2.3|266|0|0|0|0|0|0");
        }
    }

    // Opens a record store using a slot-specific key.
    public static boolean openStore(String slot) {
        try {
            // Only one store is open at a time, so the previous handle is closed first.
            closeStore();
            // The true argument creates the store when it is missing, so a new slot starts empty
            // and flushRecord adds its records.
            recordStore = RecordStore.openRecordStore("DaltaLio" + slot, true);
            return true;
        } catch (RecordStoreException e) {
            Log.logException(e, true, "Error opening record store");
            // After a failure the handle stays null, so any later record access throws into its
            // caller's handler.
            return false;
        }
    }

    // Closes the current record store handle.
    public static void closeStore() {
        if (recordStore != null) {
            try {
                // Close errors are ignored, and the handle is dropped either way.
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    /**
     * Quick load for a minimal set of required settings.
     *         If loading fails, it retries once from the backup store and
     *         then falls back to defaults.
     */
    public static boolean loadSettings(boolean useBackup) {
        // Reads record 1 for the stored format, locale and map versions, then record 11 for the
        // language text. readSettings later reads record 1 again but skips the locale.
        byte[] buffer = null;
        DataInputStream in = null;
        int version = 0;
        try {
            // Needs an open store. A null handle or a missing record throws into the handler
            // below.
            buffer = recordStore.getRecord(1);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            version = in.readInt();
            // Any stored format other than the current 82 marks the settings as legacy.
            legacySettings = version != 82;
            // Format 39 has an extra int here, which is skipped.
            if (version == 39) {
                in.readInt();
            }
            // Formats before 40 store no locale, so the current one is kept.
            if (version >= 40) {
                locale = in.readUTF();
            }
            if (version >= 30) {
                // Skips the record prefix.
                in.readUTF();
                // Only formats 81 and later store the map versions string. Older formats keep the
                // built-in one.
                if (version >= 81) {
                    setMapVersions(in.readUTF());
                }
            }
            in.close();
            // Record 11 is read only for a non-English locale from format 50 on. Every other case
            // loads English.
            if (!locale.equals("en_us") && version >= 50) {
                buffer = recordStore.getRecord(11);
                in = new DataInputStream(new ByteArrayInputStream(buffer));
                String savedLocale = "en_us";
                // Formats 50 and 51 store an int here instead of a locale, so savedLocale stays
                // en_us. With a locale of, say, de the check below then fails and English loads.
                if (version >= 52) {
                    savedLocale = in.readUTF();
                } else {
                    in.readInt();
                }
                // When the locales in records 1 and 11 differ, the stored text belongs to another
                // language, so English is used.
                if (!savedLocale.equals(locale)) {
                    Localization.loadEnglish();
                } else {
                    buffer = null;
                    String langText = in.readUTF();
                    byte[] utf8Bytes;
                    // The message text goes to Localization as UTF-8 bytes. If that encoding is
                    // not available, the platform default is used.
                    try {
                        utf8Bytes = langText.getBytes("utf-8");
                    } catch (Exception e) {
                        utf8Bytes = langText.getBytes();
                    }
                    Localization.setLanguage(locale, utf8Bytes);
                }
                in.close();
            } else {
                Localization.loadEnglish();
            }
        } catch (Exception e) {
            // On the first failure the shared handle switches to the backup slot and the load is
            // retried once. The handle then stays on the backup.
            if (!useBackup) {
                Log.logException(e, false, "Error loading settings, loading from backup store.");
                openStore("BK");
                return loadSettings(true);
            }
            Log.logException(e, false, "Error loading settings, loading defaults.");
            // On the second failure the defaults are restored without rebuilding the screens.
            resetSettings(false);
            refreshProxy();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Applies the current proxy choice to the Downloader.
        refreshProxy();
        return true;
    }

    /**
     * Full load of all settings and state. This method restores
     *         many subsystem states directly from record store data.
     */
    public static boolean readSettings(boolean useBackup) {
        // Restores records 1 to 13 in turn, each through its own stream. A field that an older
        // format lacks keeps its current value. It needs waypoints, bookmarks, trackers,
        // tileFlags, proxy and mapTypeRegistry to exist, or the load throws and moves to the
        // backup.
        byte[] buffer = null;
        DataInputStream in = null;
        int version = 0;
        try {
            buffer = recordStore.getRecord(1);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            version = in.readInt();
            if (version == 39) {
                in.readInt();
            }
            // The locale is skipped here, because loadSettings reads it.
            in.readUTF();
            if (version >= 30) {
                // Skips the record prefix.
                in.readUTF();
                if (version >= 81) {
                    setMapVersions(in.readUTF());
                }
            }
            in.close();
            // Record 6 exists from format 51. It holds the map type flags in count order, followed
            // by the custom servers.
            if (version >= 51) {
                buffer = recordStore.getRecord(6);
                in = new DataInputStream(new ByteArrayInputStream(buffer));
                savedMapCount = in.readInt();
                // Only flags for types that exist both now and at the time of saving are read. For
                // example, 22 saved and 20 current reads 20 flags and skips the other 2.
                int limit = mapTypeCount < savedMapCount ? mapTypeCount : savedMapCount;
                mapTypeEnabled = new boolean[mapTypeCount];

                int read = 0;
                while (read < limit) {
                    try {
                        // Flag n belongs to the type whose count value is n.
                        mapTypeEnabled[mapTypeIndex[read]] = in.readBoolean();
                        read++;
                        continue;
                    } catch (Exception e) {
                        // Fewer than two flags read counts as a broken record and fails the whole
                        // load. Otherwise the unread types get their registry defaults.
                        if (read < 2) {
                            throw e;
                        }
                        for (int j = read; j < limit; j++) {
                            mapTypeEnabled[mapTypeIndex[j]] = mapTypeRegistry.getMapTypes()[mapTypeIndex[j]].enabledByDefault;
                        }
                        break;
                    }
                }
                // Types added since the save get their registry defaults.
                for (int i = limit; i < mapTypeCount; i++) {
                    mapTypeEnabled[mapTypeIndex[i]] = mapTypeRegistry.getMapTypes()[mapTypeIndex[i]].enabledByDefault;
                }
                // Flags for types that no longer exist are read and dropped, so the stream reaches
                // the server list.
                for (int i = limit; i < savedMapCount; i++) {
                    in.readBoolean();
                }
                customServerCount = in.readInt();
                customServerNames = new String[customServerCount];
                customServerUrls = new String[customServerCount];
                customServerEnabled = new boolean[customServerCount];
                for (int i = 0; i < customServerCount; i++) {
                    customServerNames[i] = in.readUTF();
                    customServerUrls[i] = in.readUTF();
                    customServerEnabled[i] = in.readBoolean();
                }
                // The custom server names and their enabled flags are handed to the registry.
                mapTypeRegistry.addMapTypes(customServerNames, customServerEnabled);
            }
            in.close();

            buffer = recordStore.getRecord(2);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            // The waypoints load before the format check. Formats below 19 are rejected only
            // after it has run.
            waypoints.load(in, version);
            if (version < 19) {
                throw new Exception("Old version");
            }
            in.close();

            buffer = recordStore.getRecord(3);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            // Record 3 holds the proxy settings.
            useProxy = in.readBoolean();
            if (version >= 62) {
                proxyFallback = in.readBoolean();
            }
            // Formats 62 to 69 store a fallback flag, but it is set back to true. Formats before
            // 62 store no such flag.
            if (version < 70) {
                proxyFallback = true;
            }
            proxy.host = in.readUTF();
            proxy.port = in.readInt();
            proxy.user = in.readUTF();
            proxy.password = in.readUTF();
            in.close();

            buffer = recordStore.getRecord(4);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            // Record 4 holds the data, traffic, SMS, connection and friends options. Each group is
            // guarded by the format number that first stored it.
            dataEnabled = in.readBoolean();
            fetchOnStart = in.readBoolean();
            if (version >= 30) {
                serverIndex = in.readInt();
                // Formats 30 to 70 have an extra int after serverIndex, which is skipped.
                if (version < 71) {
                    in.readInt();
                }
                if (version >= 35) {
                    serverDomain = in.readUTF();
                }
                if (version >= 31) {
                    trafficService = in.readBoolean();
                }
                if (version >= 38) {
                    trafficProvider = in.readInt();
                }
            }
            if (version >= 53) {
                showCompass = in.readBoolean();
            }
            if (version >= 61) {
                showScale = in.readBoolean();
            }
            if (version >= 56) {
                rememberPosition = in.readBoolean();
                defaultZoom = in.readInt();
            }
            if (version >= 65) {
                smsFormat = in.readInt();
                smsReceive = in.readBoolean();
                smsAutostart = in.readBoolean();
                smsFilter = in.readUTF();
                smsActions = in.readInt();
            }
            if (version >= 37) {
                keepAlive = in.readBoolean();
                connectTimeoutMs = in.readInt();
                maxCacheBytes = in.readInt();
                maxDownloads = in.readInt();
                maxQueued = in.readInt();
            }
            if (version >= 82) {
                friendsEnabled = in.readBoolean();
                friendsInterval = in.readInt();
                showPublic = in.readBoolean();
                trackerUpdates = in.readBoolean();
                trackerInterval = in.readInt();
            }
            in.close();

            buffer = recordStore.getRecord(5);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            // In record 5, formats before 30 have three obsolete values in place of cacheSize.
            if (version < 30) {
                in.readBoolean();
                in.readInt();
                in.readBoolean();
            } else {
                cacheSize = in.readInt();
            }
            if (version >= 33) {
                lowMemory = in.readBoolean();
            }
            if (version >= 34) {
                preloadTiles = in.readBoolean();
            }
            if (version >= 54) {
                tileLimit = in.readInt();
            }
            if (version >= 45) {
                useStorageCache = in.readBoolean();
                // Storage caching cannot stay on without a file API.
                if (!hasFileStorage) {
                    useStorageCache = false;
                }
                cacheDirectory = in.readUTF();
                // For formats below 48 the cache folder name is appended, unless the path already
                // ends with it.
                if (cacheDirectory != null && version < 48 && !cacheDirectory.endsWith("/DaltaLioCache")) {
                    cacheDirectory = cacheDirectory + "/DaltaLioCache";
                }
                offline = in.readBoolean();
                if (version >= 61) {
                    // A negative zoom means no home location is stored, and the next three ints
                    // are then absent.
                    int hZoom = in.readInt();
                    if (hZoom >= 0) {
                        int hLayer = in.readInt();
                        int hLat = in.readInt();
                        int hLon = in.readInt();
                        // Formats 61 to 64 store the home fields, but they are read only to skip
                        // past them.
                        if (version >= 65) {
                            homeLocation = new GeoPoint(hLon, hLat);
                            homeLayer = hLayer;
                            homeZoom = hZoom;
                        }
                    } else {
                        homeLocation = null;
                    }
                }
            }
            useCache = in.readBoolean();
            if (version >= 38) {
                saveOnExit = in.readBoolean();
            }
            customItemMode = in.readInt();
            // This must follow reading customItemMode, so the CustomItem checks further down
            // (rotation, full screen, visible tiles) see the override.
            applyDeviceMode();
            if (version >= 60) {
                waitForThreads = in.readBoolean();
            }
            if (version >= 78) {
                proxyPreset = in.readUTF();
            }
            if (version >= 82) {
                sendEmptyBody = in.readBoolean();
                userAgentEnabled = in.readBoolean();
                gpsReadLine = in.readInt();
            }
            in.close();
            in = null;

            // Record 7 holds the bookmarks and trackers and is optional. A failure here is logged
            // and the load continues.
            try {
                if (version >= 30) {
                    buffer = recordStore.getRecord(7);
                    in = new DataInputStream(new ByteArrayInputStream(buffer));
                    bookmarks.loadPlaces(in);
                    trackers.loadPlaces(in);
                    if (version >= 50) {
                        bookmarks.loadExtra(in);
                    }
                }
            } catch (Exception e) {
                Log.logException(e, false, "Error loading record #7");
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // Record 8 holds the map display options.
            buffer = recordStore.getRecord(8);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            if (version >= 47) {
                rotation = in.readInt();
                // Without CustomItem support the rotation falls back to 0. Before format 62, value
                // 2 meant what is now 3.
                if (!customItemSupported) {
                    rotation = 0;
                }
                if (version < 62 && rotation == 2) {
                    rotation = 3;
                }
            }
            showTraffic = in.readBoolean();
            showSatellite = in.readBoolean();
            showMarkers = in.readBoolean();
            if (version >= 76) {
                showRoutes = in.readBoolean();
            }
            if (version >= 30) {
                fullScreen = in.readBoolean();
                acceleratedScrolling = in.readBoolean();
                // Accelerated scrolling is always off in low memory mode.
                if (lowMemory) {
                    acceleratedScrolling = false;
                }
            } else {
                in.readBoolean();
                in.readBoolean();
            }
            // Full screen needs CustomItem support, whatever value was stored.
            if (!customItemSupported) {
                fullScreen = false;
            }
            // Formats 58 to 74 have two obsolete flags here.
            if (version >= 58 && version < 75) {
                in.readBoolean();
                in.readBoolean();
            }
            tileMode = in.readInt();
            if (version >= 36) {
                placeLabels = in.readInt();
            }
            if (version >= 49) {
                saveTilesLocal = in.readBoolean();
            }
            if (version >= 52) {
                saveTilesRemote = in.readBoolean();
                useDiskCache = in.readBoolean();
            }
            allowZoomOut = in.readBoolean();
            if (version >= 47) {
                gridSize = in.readInt();
                gridEnabled = in.readBoolean();
            }
            // Only format 54 has these two extra values.
            if (version == 54) {
                in.readBoolean();
                in.readInt();
            }
            if (version >= 32) {
                viewMode = in.readInt();
            }
            if (version >= 82) {
                backlightEnabled = in.readBoolean();
                lightRestore = in.readBoolean();
                alertSound = in.readBoolean();
                alertVibrate = in.readBoolean();
                alertLight = in.readBoolean();
                showRoads = in.readBoolean();
                showPoi = in.readBoolean();
            }
            in.close();

            // Record 9 holds the location source, GPS and tracking options.
            buffer = recordStore.getRecord(9);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            connectionMode = in.readUTF();
            if (connectionMode == null) {
                connectionMode = hasGpsApi ? "Internal" : "";
            }
            // For formats below 61, an empty source switches to the internal GPS when a vendor GPS
            // API is present.
            if (version < 61 && hasGpsApi && connectionMode.length() == 0) {
                connectionMode = "Internal";
            }
            if (version >= 81) {
                // Skips the placeholder flag that saveSettings writes after connectionMode.
                in.readBoolean();
            }
            gpsInterval = in.readInt();
            // A negative interval falls back to the default of 3.
            if (gpsInterval < 0) {
                gpsInterval = 3;
            }
            if (version >= 54) {
                timeoutSeconds = in.readInt();
            }
            if (version < 30) {
                in.readInt();
            }
            // Before format 32 a single int holds the location mode. 1 moves the marker and 2
            // centres the map. Any other value, or a missing location API, leaves both off.
            if (version < 32) {
                int blMode = in.readInt();
                if (!hasLocationApi) {
                    blMode = 0;
                }
                gpsMoveMarker = blMode == 1;
                gpsCenterMap = blMode == 2;
            } else {
                if (version < 46) {
                    in.readBoolean();
                }
                if (version >= 35) {
                    gpsMoveMarker = in.readBoolean();
                }
                gpsCenterMap = in.readBoolean();
                // Formats 32 to 34 have no move-marker flag, so it is taken as the opposite of the
                // centre-map flag.
                if (version < 35) {
                    gpsMoveMarker = !gpsCenterMap;
                }
                if (!hasLocationApi) {
                    gpsMoveMarker = false;
                    gpsCenterMap = false;
                }
            }
            // The tracking account fields exist from format 41, and the send interval from 53.
            if (version >= 41) {
                trackingEnabled = in.readBoolean();
                loginUser = in.readUTF();
                trackerId = in.readUTF();
                refreshSeconds = in.readInt();
                if (version >= 53) {
                    sendSeconds = in.readInt();
                }
            }
            if (version >= 35) {
                coordinateFormat = in.readInt();
                // A value outside 0 to 2, such as 5, is reset to 0.
                if (coordinateFormat < 0 || coordinateFormat > 2) {
                    coordinateFormat = 0;
                }
            }
            if (version >= 42) {
                displayMode = in.readInt();
                if (version < 57 && displayMode == 0) {
                    displayMode = 1;
                }
            } else {
                // Formats before 42 store a boolean here: true gives mode 2 and false gives mode
                // 1.
                displayMode = in.readBoolean() ? 2 : 1;
            }
            if (version >= 43) {
                keepOnPosition = in.readBoolean();
            }
            if (version >= 73) {
                debugEnabled = in.readBoolean();
            }
            if (version >= 82) {
                showAltitude = in.readBoolean();
            }
            in.close();

            // Record 10 holds the units, the labels and the layer flags, read in fixed counts of
            // 4, 2 and 8.
            buffer = recordStore.getRecord(10);
            in = new DataInputStream(new ByteArrayInputStream(buffer));
            metricUnits = in.readBoolean();
            if (version >= 35) {
                showLabels = in.readBoolean();
            }
            layerEnabled = new boolean[4];
            for (int i = 0; i < 4; i++) {
                layerEnabled[i] = in.readBoolean();
            }
            overlayEnabled = new boolean[2];
            for (int i = 0; i < 2; i++) {
                overlayEnabled[i] = in.readBoolean();
            }
            if (version >= 32) {
                extraOverlay = in.readBoolean();
            }
            tileFlags.enabled = new boolean[8];
            for (int i = 0; i < 8; i++) {
                // A short record leaves the remaining tile flags false instead of failing the
                // load.
                try {
                    tileFlags.enabled[i] = in.readBoolean();
                } catch (Exception e) {
                    break;
                }
            }
            in.close();
            in = null;

            // Record 12 holds the visible tiles and is optional from format 68. It is parsed only
            // from the main slot with caching and CustomItem support, the same conditions under
            // which saveSettings fills it.
            try {
                if (version >= 68) {
                    buffer = recordStore.getRecord(12);
                    in = new DataInputStream(new ByteArrayInputStream(buffer));
                    if (!useBackup && useCache && customItemSupported) {
                        readVisibleTiles(in);
                    }
                }
            } catch (Exception e) {
                Log.logException(e, false, "Error loading record #12");
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            in = null;
            // Record 13 holds the backup options and is optional from format 64. A failure here is
            // only logged.
            try {
                if (version >= 64) {
                    buffer = recordStore.getRecord(13);
                    in = new DataInputStream(new ByteArrayInputStream(buffer));
                    backupEnabled = in.readBoolean();
                    backupUser = in.readUTF();
                    backupTid = in.readUTF();
                    backupHost = in.readUTF();
                    backupPort = in.readInt();
                    backupMode = in.readInt();
                }
            } catch (Exception e) {
                Log.logException(e, false, "Error loading record #13");
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            in = null;
        } catch (Exception e) {
            // Any failure in a required record switches to the backup slot and reloads everything
            // from it, which leaves the shared handle on the backup.
            if (!useBackup) {
                Log.logException(e, false, "Error loading settings, loading from backup store.");
                openStore("BK");
                readSettings(true);
                return false;
            }
            Log.logException(e, false, "Error loading settings, loading defaults.");
            resetSettings(false);
            refreshProxy();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        refreshProxy();
        return true;
    }

    /**
     * Writes a full snapshot of all settings and runtime state
     *         into the record store. Used for main + backup slots.
     */
    private static boolean saveSettings(boolean useBackup, boolean isBackup) {
        // Every record goes through one buffer: fields are written into baos, and flushRecord
        // stores and clears it, so each record holds exactly the fields written since the previous
        // flush. The field order must match the format 82 branches of the readers. useBackup only
        // picks the log message and whether stale records are deleted, while isBackup leaves the
        // tiles out of record 12.
        ByteArrayOutputStream baos = null;
        DataOutputStream out = null;
        try {
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            // Always the current format number, which both readers compare against.
            out.writeInt(82);
            out.writeUTF(locale);
            out.writeUTF(recordPrefix);
            out.writeUTF(mapVersionString);
            flushRecord(out, baos, 1);

            waypoints.save(out, baos);
            flushRecord(out, baos, 2);

            out.writeBoolean(useProxy);
            out.writeBoolean(proxyFallback);
            out.writeUTF(proxy.host);
            out.writeInt(proxy.port);
            out.writeUTF(proxy.user);
            out.writeUTF(proxy.password);
            flushRecord(out, baos, 3);

            out.writeBoolean(dataEnabled);
            out.writeBoolean(fetchOnStart);
            out.writeInt(serverIndex);
            out.writeUTF(serverDomain);
            out.writeBoolean(trafficService);
            out.writeInt(trafficProvider);
            out.writeBoolean(showCompass);
            out.writeBoolean(showScale);
            out.writeBoolean(rememberPosition);
            out.writeInt(defaultZoom);
            out.writeInt(smsFormat);
            out.writeBoolean(smsReceive);
            out.writeBoolean(smsAutostart);
            out.writeUTF(smsFilter);
            out.writeInt(smsActions);
            out.writeBoolean(keepAlive);
            out.writeInt(connectTimeoutMs);
            out.writeInt(maxCacheBytes);
            out.writeInt(maxDownloads);
            out.writeInt(maxQueued);
            out.writeBoolean(friendsEnabled);
            out.writeInt(friendsInterval);
            out.writeBoolean(showPublic);
            out.writeBoolean(trackerUpdates);
            out.writeInt(trackerInterval);
            flushRecord(out, baos, 4);

            out.writeInt(cacheSize);
            out.writeBoolean(lowMemory);
            out.writeBoolean(preloadTiles);
            out.writeInt(tileLimit);
            out.writeBoolean(useStorageCache);
            out.writeUTF(cacheDirectory);
            out.writeBoolean(offline);
            // A zoom of -1 means no home location, and readSettings checks for a negative zoom.
            if (homeLocation == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(homeZoom);
                out.writeInt(homeLayer);
                out.writeInt(homeLocation.lat);
                out.writeInt(homeLocation.lon);
            }
            out.writeBoolean(useCache);
            out.writeBoolean(saveOnExit);
            out.writeInt(customItemMode);
            out.writeBoolean(waitForThreads);
            out.writeUTF(proxyPreset);
            out.writeBoolean(sendEmptyBody);
            out.writeBoolean(userAgentEnabled);
            out.writeInt(gpsReadLine);
            flushRecord(out, baos, 5);

            // The flags are written in count order, so they still match after the registry order
            // changes.
            out.writeInt(mapTypeCount);
            for (int i = 0; i < mapTypeCount; i++) {
                out.writeBoolean(mapTypeEnabled[mapTypeIndex[i]]);
            }
            out.writeInt(customServerCount);
            for (int i = 0; i < customServerCount; i++) {
                out.writeUTF(customServerNames[i]);
                out.writeUTF(customServerUrls[i]);
                out.writeBoolean(customServerEnabled[i]);
            }
            flushRecord(out, baos, 6);

            bookmarks.savePlaces(out);
            trackers.savePlaces(out);
            bookmarks.saveExtra(out);
            flushRecord(out, baos, 7);

            out.writeInt(rotation);
            out.writeBoolean(showTraffic);
            out.writeBoolean(showSatellite);
            out.writeBoolean(showMarkers);
            out.writeBoolean(showRoutes);
            out.writeBoolean(fullScreen);
            out.writeBoolean(acceleratedScrolling);
            out.writeInt(tileMode);
            out.writeInt(placeLabels);
            out.writeBoolean(saveTilesLocal);
            out.writeBoolean(saveTilesRemote);
            out.writeBoolean(useDiskCache);
            out.writeBoolean(allowZoomOut);
            out.writeInt(gridSize);
            out.writeBoolean(gridEnabled);
            out.writeInt(viewMode);
            out.writeBoolean(backlightEnabled);
            out.writeBoolean(lightRestore);
            out.writeBoolean(alertSound);
            out.writeBoolean(alertVibrate);
            out.writeBoolean(alertLight);
            out.writeBoolean(showRoads);
            out.writeBoolean(showPoi);
            flushRecord(out, baos, 8);

            out.writeUTF(connectionMode);
            // A placeholder flag, which readSettings discards for formats 81 and later.
            out.writeBoolean(false);
            out.writeInt(gpsInterval);
            out.writeInt(timeoutSeconds);
            out.writeBoolean(gpsMoveMarker);
            out.writeBoolean(gpsCenterMap);
            out.writeBoolean(trackingEnabled);
            out.writeUTF(loginUser);
            out.writeUTF(trackerId);
            out.writeInt(refreshSeconds);
            out.writeInt(sendSeconds);
            out.writeInt(coordinateFormat);
            out.writeInt(displayMode);
            out.writeBoolean(keepOnPosition);
            out.writeBoolean(debugEnabled);
            out.writeBoolean(showAltitude);
            flushRecord(out, baos, 9);

            out.writeBoolean(metricUnits);
            out.writeBoolean(showLabels);
            // Fixed counts: layerEnabled needs 4 entries, overlayEnabled 2 and tileFlags.enabled
            // 8, or the save throws.
            for (int i = 0; i < 4; i++) {
                out.writeBoolean(layerEnabled[i]);
            }
            for (int i = 0; i < 2; i++) {
                out.writeBoolean(overlayEnabled[i]);
            }
            out.writeBoolean(extraOverlay);
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(tileFlags.enabled[i]);
            }
            flushRecord(out, baos, 10);

            // Record 11 holds the locale, followed by the message text when the locale is not
            // English. loadSettings reads it back.
            out.writeUTF(locale);
            if (!locale.equals("en_us")) {
                out.writeUTF(Localization.dumpMessages());
            }
            flushRecord(out, baos, 11);

            try {
                // An empty record 12 is written for the backup slot, and whenever useCache
                // or CustomItem support is false. readSettings parses this record only under the
                // same conditions, and never from the backup.
                if (!isBackup && useCache && customItemSupported) {
                    writeVisibleTiles(out);
                }
                flushRecord(out, baos, 12);
            } catch (Exception e) {
                // If the tiles fail to write, the partial data is dropped and the record holds
                // just a count of zero.
                baos.reset();
                out.writeInt(0);
                flushRecord(out, baos, 12);
            }

            out.writeBoolean(backupEnabled);
            out.writeUTF(backupUser);
            out.writeUTF(backupTid);
            out.writeUTF(backupHost);
            out.writeInt(backupPort);
            out.writeInt(backupMode);
            flushRecord(out, baos, 13);
        } catch (Exception e) {
            // A failure stops the save at the current record, and records flushed before it stay
            // written.
            if (!useBackup) {
                Log.logException(e, false, "Error saving settings to record store.");
                return false;
            }
            Log.logException(e, false, "Error saving default settings to record store.");
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }

        // Records outside 1 to 13 are removed only when useBackup is set.
        if (useBackup) {
            deleteStaleRecords();
        }
        return true;
    }

    /**
     * Rebuilds tiles from record 12. The record holds a count, then for each tile its x, y, zoom,
     * stored map id and a block list. Each stored id is turned into a current registry position
     * using savedMapCount.
     */
    private static void readVisibleTiles(DataInputStream in) throws IOException {
        int count = in.readInt();
        tiles = new CacheEntry[count];

        for (int i = 0; i < count; i++) {
            int tileX = in.readInt();
            int tileY = in.readInt();
            int zoom = in.readInt();
            int mapIndex = in.readInt();

            // When record 6 gave no count, the saved and current tables are taken as the same
            // size.
            if (savedMapCount <= 0) {
                savedMapCount = mapTypeCount;
            }

            // Map the saved map type index onto the current map type table
            int mapId;
            // When the table is the same size or grew, ids below the saved count go through
            // mapTypeIndex and later ids shift up by the growth. With 20 saved and 22 now, id 21
            // becomes 23.
            if (savedMapCount <= mapTypeCount) {
                if (mapIndex < savedMapCount) {
                    mapId = mapTypeIndex[mapIndex];
                } else {
                    mapId = mapIndex + (mapTypeCount - savedMapCount);
                }
            } else if (mapIndex < mapTypeCount) {
                mapId = mapTypeIndex[mapIndex];
            } else if (mapIndex < savedMapCount) {
                mapId = 0;
            } else {
                mapId = mapIndex + (mapTypeCount - savedMapCount);
            }

            int shift = CacheEntry.tileShift(mapId);
            CacheEntry entry = new CacheEntry(tileX << shift, tileY << shift, zoom, mapId);

            int subCount = in.readInt();
            // A negative block count marks a tile without data and leaves its slot null.
            if (subCount >= 0) {
                byte[][] data = new byte[subCount][];
                for (int j = 0; j < subCount; j++) {
                    int len = in.readInt();
                    // A zero length gives an empty block and reads nothing.
                    data[j] = new byte[len];
                    if (len > 0) {
                        in.readFully(data[j], 0, len);
                    }
                }
                entry.data = data;
            } else {
                entry = null;
            }
            tiles[i] = entry;
        }
    }

    /**
     * The write side of readVisibleTiles. Built-in types are written by count value through
     * mapTypeIds, and any other type by its raw index.
     */
    private static void writeVisibleTiles(DataOutputStream out) throws IOException {
        // A null array is saved as a count of zero.
        if (tiles == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(tiles.length);
        int i = 0;
        try {
            for (; i < tiles.length; i++) {
                CacheEntry entry = tiles[i];
                // A slot without a tile is written as an entry without data, which reads back null.
                if (entry == null) entry = new CacheEntry(0, 0, 0, 0);
                out.writeInt(entry.x);
                out.writeInt(entry.y);
                out.writeInt(entry.zoom);
                if (entry.mapType < mapTypeCount) {
                    out.writeInt(mapTypeIds[entry.mapType]);
                } else {
                    out.writeInt(entry.mapType);
                }
                // A tile with no blocks, or with a missing or empty first block, is written with
                // -1 and reads back as null.
                if (entry.data == null || entry.data.length == 0 || entry.data[0] == null || entry.data[0].length == 0) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(entry.data.length);
                    for (int j = 0; j < entry.data.length; j++) {
                        out.writeInt(entry.data[j].length);
                        out.write(entry.data[j], 0, entry.data[j].length);
                    }
                }
            }
        } catch (Exception e) {
            Log.logException(e, false, "Error saving visible map tiles");
            // The caller then writes the record with no tiles.
            throw new IOException(e.toString());
        }
    }

    // Deletes stale record store entries not in expected range.
    private static void deleteStaleRecords() {
        // Ids are collected first and deleted afterwards, so the enumeration does not change while
        // it runs. Inserting at index 0 reverses the order of deletion. An error is logged and the
        // remaining ids stay.
        try {
            Vector toDelete = new Vector();
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                if (id >= 1 && id <= 13) {
                    continue;
                }
                toDelete.insertElementAt(new Integer(id), 0);
            }
            Enumeration idsToDelete = toDelete.elements();
            while (idsToDelete.hasMoreElements()) {
                recordStore.deleteRecord(((Integer) idsToDelete.nextElement()).intValue());
            }
        } catch (Exception e) {
            Log.logException(e, false, "Error cleaning record store");
        }
    }

    // Writes a buffered record into the record store.
    public static void flushRecord(DataOutputStream out, ByteArrayOutputStream buffer, int recordId)
            throws RecordStoreException, IOException {
        // Flushes the stream so every written byte is in the buffer before it is copied.
        out.flush();
        byte[] data = buffer.toByteArray();
        try {
            // Overwrites an existing record. When the id does not exist yet, addRecord appends a
            // record, which in a newly created store gets ids 1, 2, 3 in call order, so records
            // must be flushed in ascending order.
            recordStore.setRecord(recordId, data, 0, data.length);
        } catch (InvalidRecordIDException e) {
            recordStore.addRecord(data, 0, data.length);
        }
        // Clears the buffer so the next record starts empty.
        buffer.reset();
    }

    private static void deleteStore(String slot) {
        try {
            // A missing store is not treated as an error.
            RecordStore.deleteRecordStore("DaltaLio" + slot);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            Log.logException(e, false, "Error deleting record store");
        }
    }

    // Deletes a store slot and writes the current settings into a fresh one.
    public static void resetStore(String slot) {
        // Deleting first means the records are added again from id 1 in order. The backup slot is
        // written without visible tiles, and the handle is closed at the end, so a later load must
        // open a store again.
        deleteStore(slot);
        openStore(slot);
        saveSettings(false, slot.equals("BK"));
        closeStore();
    }

    // Returns the label font size: medium when tileMode is set, else small.
    public static int getFontSize() {
        return tileMode != 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
    }

    /**
     * Bluetooth serial URLs give 0, comm ports give 1, Internal gives 2, TCP gives 3 and anything
     * else gives -1. For example, comm:COM1 gives 1. A null argument throws.
     */
    public static int getConnectionType(String connection) {
        if (connection.startsWith("btspp://")) {
            return 0;
        }
        if (connection.startsWith("comm:")) {
            return 1;
        }
        if (connection.equals("Internal")) {
            return 2;
        }
        if (connection.equals("TCP")) {
            return 3;
        }
        return -1;
    }

    // Initiates tracking account login check against gmap-track.com.
    public static void requestLogin(Object requester) {
        // Only one login runs at a time.
        if (loginRequester != null) {
            return;
        }
        // Nothing is sent without a user name or a tracker id.
        if (loginUser.length() == 0 && trackerId.length() == 0) {
            return;
        }
        loginRequester = requester;
        StringBuffer url = new StringBuffer("http://www.gmap-track.com/api?v=1.05");
        url.append("&out=xml&m=login&user=");
        url.append(StringUtil.urlEncode(loginUser));
        url.append("&tid=");
        url.append(StringUtil.urlEncode(trackerId));
        // The user and tracker id are URL-encoded into the query, and the URL is queued on the
        // Downloader.
        mapLoader.enqueueUrl(url.toString());
    }

    /**
     * Success means the gmaptrack element carries no isError="yes" attribute. The text element
     * then holds the session id on success, or the error message otherwise.
     */
    public static void handleLoginResponse(byte[] data) {
        boolean success = false;
        String errorMessage = "Error connecting to gmap-track.com";
        try {
            // A null reply keeps the connection error message and counts as a failure.
            if (data != null) {
                String xml = StringUtil.getElement(StringUtil.bytesToString(data), "gmaptrack", false, false);
                success = xml.indexOf("isError=\"yes\"") < 0;
                errorMessage = StringUtil.getElement(xml, "text", false, false);
            }
        } catch (Exception e) {
            Log.logException(e, false, "Error processing login response");
        }

        if (data != null && success) {
            // On success, the server's text is the session id.
            trackingSessionId = errorMessage;
            // If the GPS tracker asked for the login, it is woken to upload. If the friends screen
            // asked, it is queued on the Downloader.
            if (BaseScreen.midlet.gpsTracker != null && loginRequester == BaseScreen.midlet.gpsTracker.tracker) {
                // forceUpload is set before notify so the waiting thread sees it on waking. notify
                // must be called while holding the monitor.
                BaseScreen.midlet.gpsTracker.tracker.forceUpload = true;
                synchronized (BaseScreen.midlet.gpsTracker.tracker) {
                    BaseScreen.midlet.gpsTracker.tracker.notify();
                }
            } else if (loginRequester == friends) {
                mapLoader.enqueue(friends);
            }
        } else {
            Log.logError("Error logging in to tracking server: " + errorMessage);
            // Only the first failure after clearLoginState runs step 3, and later failures just
            // log.
            if (loginPending) {
                loginPending = false;
                BaseScreen.midlet.runStep(3);
            }
        }
        // Cleared on every path, so the next requestLogin can start.
        loginRequester = null;
    }

    // Clears the tracking login state and marks a login as pending.
    public static void clearLoginState() {
        trackingSessionId = null;
        loginPending = true;
    }

    /**
     * Returns the property, or the text (null) when it is missing.
     */
    public static String getSystemProperty(String name) {
        String value = System.getProperty(name);
        return value == null ? "(null)" : value;
    }

    // Applies current proxy setting to the Downloader thread.
    public static void refreshProxy() {
        // Passes null while the proxy is off. Nothing happens before initialize has created the
        // Downloader.
        if (mapLoader != null) {
            mapLoader.setProxy(useProxy ? proxy : null);
        }
    }

    /**
     * Stops the tile loader first, then the Downloader. Each thread is joined only when
     * waitForThreads is set, and an interruption during a join is ignored.
     */
    public static void stopThreads() {
        if (tileLoader != null) {
            tileLoader.requestStop();
            if (waitForThreads) {
                try {
                    tileLoader.join();
                } catch (InterruptedException e) {
                }
            }
        }
        if (mapLoader != null) {
            mapLoader.shutdown();
            if (waitForThreads) {
                try {
                    mapLoader.join();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
