// Stand-in for the Motorola file API, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
// The roots are those of MicroEmulator's JSR-75 file system (folders under its file-system root).
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static String[] listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }
}
