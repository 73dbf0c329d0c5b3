/*
 * Forwards to Log.d only while static isDebug, false by default, is set.
 */
package com.zenrario.videojoiner.utils;

import android.util.Log;

public class AppLogger {
    public static boolean isDebug = false;

    public static void log(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }
}
