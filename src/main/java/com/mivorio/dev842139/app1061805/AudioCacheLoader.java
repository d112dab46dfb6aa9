package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache(FILENAME, map) and then broadcasts LOADED (AudioCacheService
 * looks the map up there when LOADED arrives); FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed during the read) or ERROR otherwise. Every broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE, which tells a merge load from a plain one.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1061805.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1061805.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.ERROR";

    // Set on the main thread while a read may still run on the worker.
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map;
            InputStream in = openFileInput(filename);
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
            if (destroyed) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
