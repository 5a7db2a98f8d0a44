// Stand-in for the Motorola file API, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
// Connections come from stubs.MotorolaFiles, over MicroEmulator's JSR-75 file system.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    String[] list() throws IOException;

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;
}
