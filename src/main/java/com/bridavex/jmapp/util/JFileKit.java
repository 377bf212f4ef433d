package com.bridavex.jmapp.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File and folder helpers.
 */
public class JFileKit {

    /** the app's data folder under its files dir, created if missing */
    public static String getDataFolderPath(Context context) {
        File folder = new File(context.getFilesDir(), "data");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** the external cache dir when storage is mounted, else the internal cache dir */
    public static String getDiskCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }

    public static boolean deleteFileOnSDCard(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
