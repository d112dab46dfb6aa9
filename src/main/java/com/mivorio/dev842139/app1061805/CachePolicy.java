package com.mivorio.dev842139.app1061805;

import android.os.Environment;

/**
 * When the audio cache may be used. Top level, not nested in AudioCacheService: the screens'
 * CacheSyncTask and AudioCacheService both name it unqualified.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * Downloads may be cached and cached files used. The cache folder is on external storage
     * (AudioCacheMap.getFolder), so this holds only while that storage is mounted.
     */
    public static boolean canCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * QUEUED downloads left from an earlier run are queued again. The app has no setting that
     * turns this off, so it is always on.
     */
    public static boolean isResumeEnabled() {
        return true;
    }
}
