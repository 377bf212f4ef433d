package com.bridavex.jmapp.exception;

import android.content.Context;

import com.bridavex.jmapp.util.JFileKit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each crash (time, thread, stack trace) to log/crash-&lt;millis&gt;.log under the disk
 * cache dir, the log folder LocalApplication creates.
 */
public class LocalFileHandler extends BaseExceptionHandler {

    private final Context context;

    public LocalFileHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleException(Thread thread, Throwable ex) {
        long now = System.currentTimeMillis();
        File folder = new File(JFileKit.getDiskCacheDir(context) + "/log");
        folder.mkdirs(); // the folder may have gone with a cache clean
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash-" + now + ".log")))) {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
