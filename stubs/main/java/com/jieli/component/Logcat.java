// Stand-in for the maker's component library (com.jieli.component): its log helper.
package com.jieli.component;

import android.util.Log;

public class Logcat {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
