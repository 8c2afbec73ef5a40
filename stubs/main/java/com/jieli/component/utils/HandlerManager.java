// Stand-in for the maker's component library (com.jieli.component): its shared main-thread Handler.
package com.jieli.component.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerManager {
    private static final HandlerManager instance = new HandlerManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HandlerManager getInstance() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
