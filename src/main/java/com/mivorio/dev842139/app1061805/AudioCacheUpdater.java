package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Commits a download into a cache that is no longer current: action SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME (the cache file), KEY (track uri) and PATH (the downloaded file). The
 * cache's map is the registered one, else the one in its file, else a new one; it is registered,
 * the item is marked kept and DOWNLOADED, and the file is written as AudioCacheSaver does. The
 * SAVED, CANCELLED or ERROR broadcast carries every extra of the request, since
 * AudioCacheService reads KEY, PATH and the downloader's AUTOPLAY extras from it. Started with
 * ContextCompat.startForegroundService, so it enters the foreground at once on API 26+.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app1061805.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1061805.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1061805.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1061805.extra.PATH";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && isSet(filename) && isSet(key) && isSet(path)) {
            try {
                AudioCacheMap map = AudioCacheService.lookupCache(filename);
                if (map == null) {
                    map = readOrCreate(filename);
                    AudioCacheService.registerCache(filename, map);
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                result = AudioCacheSaver.writeCacheFile(this, filename, map) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map in the cache file, or a new one when there is no file yet. */
    private AudioCacheMap readOrCreate(String filename) throws IOException {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }
}
