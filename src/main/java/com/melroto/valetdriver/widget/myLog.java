package com.melroto.valetdriver.widget;

import android.util.Log;

import com.melroto.valetdriver.BuildConfig;

/**
 * App log wrapper. d, i and v write only in debug builds; e always writes.
 */
public class myLog {
    public static boolean debugMode = BuildConfig.DEBUG;

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (debugMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
