/*
 * Static access to settings from two sources. init must run first to bind the default shared
 * preferences; until it does, both getters return the caller's default instead of failing.
 * readConfig reads a whole UTF-8 file from the DirUtils base directory and turns a missing
 * directory, a missing file or a read error into null.
 */
package org.evvolio.drony.net.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One reader for the app's settings: the default shared preferences (written by the settings
 * screen) and config files in the DirUtils base directory.
 */
public class ConfigUtils {

    /** The config file with extra upstream proxies, "host:port , host:port". */
    public static final String DEFAULT_CONFIG = "proxies.conf";

    /**
     * Shared by all callers; null until init runs, and replaced if init runs again.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored string for key, or def when it is unset or init has not run. */
    public static String getConfigValue(String key, String def) {
        // Returning def here makes calls made before init behave like an unset key.
        if (preferences == null) {
            return def;
        }
        return preferences.getString(key, def);
    }

    /** The stored flag for key, or def when it is unset or init has not run. */
    public static boolean getConfigFlag(String key, boolean def) {
        if (preferences == null) {
            return def;
        }
        return preferences.getBoolean(key, def);
    }

    /** The trimmed text of the named file in the base directory, or null when there is none. */
    public static String readConfig(String name) {
        // Null until DirUtils.setBaseDir has run, so reads before that point find no config.
        String dir = DirUtils.getBaseDir();
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        // A directory with this name and an absent path both count as no config.
        if (!file.isFile()) {
            return null;
        }
        try {
            // trim drops surrounding whitespace and newlines, so a file holding only blank lines
            // gives an empty string rather than null.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // Any read failure is swallowed; callers can't tell it apart from a missing file.
            return null;
        }
    }
}
