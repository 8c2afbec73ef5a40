/*
 * Static gate in front of android.util.Log. A message is written only when isLog is on and the
 * stored level is at least the calling method's constant, so a higher level lets more through.
 * Example: at INFO (2), v, d and i log, while w and e return early.
 */
package com.jieli.audio.base;

import android.util.Log;

import com.jieli.audio.BuildConfig;

/**
 * @ClassName: Logcat
 * @Description: log
 */
public class Logcat {
    /**
     * 日志等级
     */
    public static final int VERBOSE = 0, DEBUG = 1, INFO = 2, WARNING = 3, ERROR = 4;
    /**
     * Starts from the build's debug flag, so logging is off in release builds until setIsLog(true)
     * is called.
     */
    private static boolean isLog = BuildConfig.DEBUG;
    /**
     * ERROR is the highest constant, so by default every method logs while isLog is true.
     */
    private static int level = ERROR;

    public static void setIsLog(boolean isLog) {
        Logcat.isLog = isLog;
    }

    public static void setLevel(int level) {
        Logcat.level = level;
    }


    public static void v(String tag, String msg) {
        if (!isLog || level < VERBOSE) return;
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (!isLog || level < DEBUG) return;
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (!isLog || level < INFO) return;
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!isLog || level < WARNING) return;
        Log.w(tag, msg);
    }


    public static void e(String tag, String msg) {
        if (!isLog || level < ERROR) return;
        Log.e(tag, msg);
    }
}
