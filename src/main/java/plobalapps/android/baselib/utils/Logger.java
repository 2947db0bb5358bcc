/*
 * Static pass-throughs: debug writes at Log.d level and log at Log.i level, with tag and message
 * unchanged.
 */
package plobalapps.android.baselib.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
