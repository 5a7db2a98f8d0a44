// Stand-in for a Bluetooth GPS receiver near the phone, with the JSR-82 wiring for MicroEmulator:
// BlueCove's emulator stack (bluecove.stack=emulator), whose device manager runs inside this JVM
// (bluecove.emu.rmiRegistryPort=0). Loaded with "--impl stubs.BluetoothGps". Two emulated devices
// share that device manager: the phone's, used by every thread that has no device of its own (the
// MIDlet's among them), and the GPS receiver's, on its own thread, which offers a serial port
// service (SPP, UUID 0x1101) and sends the NMEA track of NmeaTrack to each client that connects.
// The emulator's settings (a short device inquiry, the receiver's name) are read from
// stubs/bluecove.emulator.properties.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveConfigProperties;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

import org.microemu.microedition.ImplementationInitialization;

public class BluetoothGps implements ImplementationInitialization {
    /** The receiver's Bluetooth address; its name is set for it in the properties file. */
    static final String ADDRESS = "0B1000000A11";

    private static boolean started;

    public void registerImplementation(Map parameters) {
        start();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Sets up both devices once; returns when the receiver's service is registered. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (System.getProperty("bluecove.emulator.properties") == null) {
            System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        }
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            useEmulator();
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            BlueCoveImpl.releaseThreadBluetoothStack();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final Object[] ready = new Object[1];
        Thread receiver = new Thread(() -> serve(ready), "Bluetooth GPS stand-in");
        receiver.setDaemon(true);
        receiver.start();
        synchronized (ready) {
            while (ready[0] == null) {
                try {
                    ready.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (ready[0] instanceof Exception) {
            throw new IllegalStateException((Exception) ready[0]);
        }
    }

    private static void useEmulator() {
        BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_STACK, BlueCoveImpl.STACK_EMULATOR);
        BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_EMULATOR_PORT, "0");
    }

    /** The receiver's device: registers the serial port service and serves each client on a thread. */
    private static void serve(Object[] ready) {
        StreamConnectionNotifier service;
        final Object device;
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            useEmulator();
            BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_LOCAL_DEVICE_ADDRESS, ADDRESS);
            device = BlueCoveImpl.getThreadBluetoothStackID();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            service = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
            ready[0] = service;
        } catch (Exception e) {
            ready[0] = e;
            return;
        } finally {
            synchronized (ready) {
                ready.notifyAll();
            }
        }
        while (true) {
            final StreamConnection client;
            try {
                client = service.acceptAndOpen();
            } catch (IOException e) {
                return;
            }
            Thread sender = new Thread(() -> {
                BlueCoveImpl.setThreadBluetoothStackID(device);
                byte[] buffer = new byte[128];
                try (NmeaTrack track = new NmeaTrack(true); OutputStream out = client.openOutputStream()) {
                    for (int n; (n = track.read(buffer, 0, buffer.length)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // The client went away.
                } finally {
                    try {
                        client.close();
                    } catch (IOException e) {
                    }
                }
            }, "Bluetooth GPS stand-in client");
            sender.setDaemon(true);
            sender.start();
        }
    }
}
