// Stand-in for the Motorola file API, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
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
