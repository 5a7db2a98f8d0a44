package unnamed;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import org.microemu.app.Headless;

import stubs.WebServer;

/**
 * Starts DaltaLio once per test JVM in MicroEmulator, headless, as run.sh does: the JSR-75 file
 * system, the stand-ins on the classpath and the stand-in web server as the HTTP proxy.
 */
final class Emulator {
    static WebServer web;
    static MapApp app;
    /** The view the first start showed, and its centre tile as it was loaded. */
    static Rect startView;
    static CacheEntry startTile;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized MapApp start() throws Exception {
        if (app == null) {
            web = WebServer.start(0);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(web.port()));
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
            System.setProperty("microedition.pim.version", "1.0");
            System.setProperty("microedition.commports", "COM1");
            Headless.main(new String[] {"--appclassloader", "system", "--impl",
                    "org.microemu.cldc.file.FileSystem", "--impl", "stubs.MotorolaFiles", "--impl",
                    "stubs.BluetoothGps", "com.daltalio.ui.DaltaLio"});
            waitFor(new Condition() {
                public boolean holds() {
                    return BaseScreen.midlet != null && BaseScreen.midlet.mapView != null
                            && current() == BaseScreen.midlet.mapView;
                }
            });
            app = BaseScreen.midlet;
            startView = app.mapView.view.copy();
            final CacheEntry centre = new CacheEntry(startView.x, startView.y, startView.zoom, startView.layer);
            waitFor(new Condition() {
                public boolean holds() {
                    startTile = (CacheEntry) app.mapView.cache.get(centre);
                    return startTile != null && startTile.data != null;
                }
            });
        }
        return app;
    }

    /**
     * Shuts the running MapApp down as the Exit step does (state saved in the record store) and
     * starts a new one on the same MIDlet, as a restart of the program would.
     */
    static synchronized MapApp restart() throws Exception {
        app.shutdown();
        final MapApp next = new MapApp(app.midlet);
        next.start();
        waitFor(new Condition() {
            public boolean holds() {
                return BaseScreen.midlet == next && current() == next.mapView;
            }
        });
        app = next;
        return next;
    }

    /** Chooses the command on the current screen, as the user would with its key. */
    static void press(Command c) {
        MIDletBridge.getMIDletAccess(app.midlet).getDisplayAccess().commandAction(c, current());
    }

    /** The application properties of the JAD, which a test may set before a restart. */
    static Attributes jad() throws Exception {
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        return ((Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    static Displayable current() {
        return BaseScreen.midlet.display.getCurrent();
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
