package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The cache settings, read from the app's default preferences, and the state of the storage
 * that holds the cache.
 */
public class CachePreferences {
    /**
     * @return true if the external storage that holds the cache directory is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if finished downloads are kept and played from the cache.
     */
    public static boolean isAutoCacheEnabled() {
        return preferences().getBoolean("auto_cache", true);
    }

    /**
     * @return true if tracks left queued in the cache are downloaded without being asked.
     */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("auto_download", false);
    }

    private static SharedPreferences preferences() {
        Context context = MivorioApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
