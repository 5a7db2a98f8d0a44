// Stand-in for the Motorola file API, which MicroEmulator 2.0.4 lacks: only the members DaltaLio calls.
package com.motorola.io;

public class FileSystemRegistry {
    public static String[] listRoots() {
        return new String[0];
    }
}
