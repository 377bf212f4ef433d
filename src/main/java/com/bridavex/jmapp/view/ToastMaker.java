/*
 * Shows toasts from any thread. Each public method resolves the message and passes it to show,
 * which calls Toast.makeText at once on the main thread or otherwise posts it to a main-looper
 * Handler.
 */
package com.bridavex.jmapp.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridavex.jmapp.application.LocalApplication;

/**
 * Toasts shown with the application context; callable from any thread.
 */
public class ToastMaker {

    public static void showShortToast(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(int resId) {
        // The resource string is looked up on the calling thread, before any posting.
        show(LocalApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LocalApplication.getInstance(), msg, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
