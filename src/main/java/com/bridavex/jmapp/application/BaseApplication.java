package com.bridavex.jmapp.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bridavex.jmapp.exception.BaseExceptionHandler;

/**
 * Base for the app's Application class: opens the shared key-value store and requires each
 * subclass to supply a crash handler.
 */
public abstract class BaseApplication extends Application {

    public static final String TAG = "Application";

	public static Context applicationContext;

    public SharedPreferences sharereferences;

	@Override
    public void onCreate() {
        super.onCreate();
        // Opened after super.onCreate() so subclasses can read sharereferences in their own
        // onCreate; the file is private to this app.
        sharereferences = getSharedPreferences("local_kv", MODE_PRIVATE);
    }

	public abstract BaseExceptionHandler getDefaultUncaughtExceptionHandler();
}
