// Stand-in for the maker's component library (com.jieli.component): its toast helper.
package com.jieli.component.utils;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/** Toasts on the application context given to init(); callable from any thread. */
public class ToastUtil {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT, false);
    }

    public static void showToastShort(int resId) {
        show(appContext().getString(resId), Toast.LENGTH_SHORT, false);
    }

    public static void showToastTop(String msg, int duration) {
        show(msg, duration, true);
    }

    private static Context appContext() {
        if (context == null) throw new IllegalStateException("ToastUtil.init was not called");
        return context;
    }

    private static void show(String msg, int duration, boolean top) {
        Context ctx = appContext();
        Runnable task = () -> {
            Toast toast = Toast.makeText(ctx, msg, duration);
            if (top) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else HandlerManager.getInstance().getMainHandler().post(task);
    }
}
