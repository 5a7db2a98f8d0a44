// Stand-in for the Motorola file API, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
// Connections come from stubs.MotorolaFiles, over MicroEmulator's JSR-75 file system.
package com.motorola.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    Enumeration list(String filter, boolean includeHidden) throws IOException;

    boolean exists();

    boolean isDirectory();

    long fileSize() throws IOException;
}
