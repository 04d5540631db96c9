/*
 * Writes messages to the Android log at error level, under the fixed tag Light, or under a
 * caller's tag only while debug is set.
 */
package com.brinedor.superflashlight.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Light";

    private static boolean debug = false;

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logIfDebug(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

}
