// Stand-in for the maker's utility library (com.rd.lib.utils): logging over android.util.Log,
// info lines only while debug is on.
package com.rd.lib.utils;

import android.util.Log;

public final class LogUtil {
    private static volatile boolean debug;

    private LogUtil() {
    }

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void i(String tag, String msg) {
        if (debug)
            Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
