package com.bridavex.jmapp.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Clears the app's cached and stored files.
 */
public class DataCleanManager {

    /** empties the internal cache dir and, when storage is mounted, the external one */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * On sign-out: the caches, the databases and the files dir. Shared preferences stay (the
     * caller has already cleared the account there).
     */
    public static void cleanApplicationData(Context context) {
        clearCache(context);
        deleteContents(new File(context.getApplicationInfo().dataDir, "databases"));
        deleteContents(context.getFilesDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
