/*
 * Process-wide holders for two objects. One is a main-looper Handler, created on first use under
 * double-checked locking. The other is the application Context stored by setMainContext.
 * getMainContext returns null until that call is made.
 */
package com.jieli.bluetooth.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 通用工具: main-thread handler and the application context (set by the Application).
 */
public class CommonUtil {
    private static volatile Handler sMainHandler;
    private static volatile Context sMainContext;

    public static Handler getMainHandler() {
        if (sMainHandler == null) {
            synchronized (CommonUtil.class) {
                if (sMainHandler == null) sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return sMainHandler;
    }

    public static Context getMainContext() {
        return sMainContext;
    }

    public static void setMainContext(Context context) {
        // Keeping the application context instead of the one passed in means the static field
        // never holds an Activity.
        sMainContext = context == null ? null : context.getApplicationContext();
    }

    public static <T> T checkNotNull(T obj) {
        if (obj == null) throw new NullPointerException();
        return obj;
    }
}
