package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered as AudioCacheService.lookupCache(FILENAME) to the app's private file
 * FILENAME and broadcasts SAVED, CANCELLED (the map was unregistered or replaced while it was
 * written) or ERROR, each with FILENAME. AudioCacheService starts it with
 * ContextCompat.startForegroundService, so it enters the foreground at once on API 26+.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1061805.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                result = writeCacheFile(this, filename, map) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A service started with startForegroundService must call startForeground within seconds
     * (API 26+). Uses the "audio_cache" channel that AudioCacheService creates, and its own id so
     * that leaving the foreground here does not remove AudioCacheService's download notification.
     */
    static void enterForeground(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    /**
     * Writes map to filename + ".tmp" and renames it over filename, so a failed write never
     * leaves a half-written cache file. Returns false, keeping the old file, when filename no
     * longer maps to this map once it is written: the map it now names is the one to save.
     * Synchronized because the saver and the updater may write the same file on their workers.
     */
    static synchronized boolean writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (AudioCacheService.lookupCache(filename) != map) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to replace " + filename);
        }
        return true;
    }
}
