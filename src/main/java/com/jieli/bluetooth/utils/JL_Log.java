/*
 * Thin wrappers over android.util.Log that drop every message while the static switch is off.
 * String.valueOf turns a null message into the text "null".
 */
package com.jieli.bluetooth.utils;

import android.util.Log;

/**
 * 日志, switched by setLog.
 */
public class JL_Log {
    private static boolean isLog = true;

    public static void setLog(boolean enable) {
        isLog = enable;
    }

    public static void i(String tag, String msg) {
        if (isLog) Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isLog) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (isLog) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isLog) Log.e(tag, String.valueOf(msg));
    }
}
