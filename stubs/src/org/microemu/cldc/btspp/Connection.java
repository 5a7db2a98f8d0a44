// Stand-in for the JSR-82 "btspp:" (Bluetooth serial port) scheme of Connector.open, which
// MicroEmulator lacks: it opens the scheme with org.microemu.cldc.btspp.Connection. The URL goes on
// to BlueCove on the emulator's classpath, whose emulator stack stubs.BluetoothGps sets up.
package org.microemu.cldc.btspp;

import java.io.IOException;

import com.intel.bluetooth.MicroeditionConnector;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
