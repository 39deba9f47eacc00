/*
 * A process-wide static slot for the base directory path. It stays null until setBaseDir is
 * called, and getBaseDir returns whatever was set last, without checks.
 */
package org.evvolio.drony.net.auth;

/**
 * Holds the app's base directory for files the user can reach (DronyApplication sets it to the
 * external files dir at start-up). ConfigUtils reads its config files from there.
 */
public class DirUtils {

    private static String baseDir = null;

    public static void setBaseDir(String dir) {
        baseDir = dir;
    }

    /** The base directory, or null while none is set. */
    public static String getBaseDir() {
        return baseDir;
    }
}
