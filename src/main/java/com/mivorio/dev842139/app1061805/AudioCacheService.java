package com.mivorio.dev842139.app1061805;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one in-memory audio cache map current and downloads files into it through FileDownloader.
 * Saving, loading and committing are handed to AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and all of them report back through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    private String currentFileName = ""; // the filename for the current cache
    private String loadingFileName;      // the filename being loaded from storage (blank if nothing)
    private String savingFileName;       // the filename being saved to storage (blank if nothing)
    private String queuedFileName = "";  // a filename waiting to be loaded after a save completes

    // times of the last signalled change and of the last completed save
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Shared by every instance and by static callers. It maps a cache filename to its in-memory
     * map, so a map outlives a switch or the service itself. It is created on first registration,
     * so lookups before then return null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Raised each time showForegroundNotification runs and lowered once per finished, cancelled or
     * failed pending download. At zero the cache is saved and the service leaves the foreground.
     * It is clamped at zero, so extra decrements never make it negative.
     */
    private int activeTaskCount; // number of active tasks (downloads waiting to be committed)

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Null while empty. Every removal path resets it to null once the last URI goes, and
     * markPending recreates it.
     */
    private Set<String> pendingDownloads; // set of from-URI strings being downloaded (or about to be committed)

    LocalBroadcastManager broadcastManager;

    private CacheStatusSource.StatusListener statusListener;

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the field so it is never null before onCreate. onDestroy is the only place that
     * sets it to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private CacheStatusSource.StatusListener cacheStatusListener = new CacheStatusSource.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change stamps this time, which makes hasUnsavedChanges true until a
            // later save completes.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {}

    /**
     * Each bind gets a new binder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    /**
     * The same value is used for every map selectCache creates and for the field initializer.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id "audio_cache" must match the one passed
        // to the notification builder, or notifications on those versions are not shown.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced only if it is null or the shared EMPTY map. Normally the field initializer has
        // already left a usable map here.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The listener is attached before any receiver is registered, so every status set by a
        // receiver reaches clients.
        cache.statusListener = cacheStatusListener;

        // register local receiver for "file downloaded" broadcast
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // register receiver for "cache saved" broadcast
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            // Set to "" so the marker reads as "nothing in progress" in the same form the saver
            // receiver resets it to.
            savingFileName = "";
        }

        // register receiver for "cache loaded" broadcast
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            // Set to "" so the marker reads as "nothing in progress" in the same form the loader
            // receiver resets it to.
            loadingFileName = "";
        }

        // register receiver for "item downloaded" broadcast
        if (updaterReceiver == null) {
            IntentFilter addedFilter = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.SAVED");
            addedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.CANCELLED");
            addedFilter.addAction("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.ERROR");
            addedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, addedFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction() is used without a check, so every start intent must carry an action.
        // ACTION_START, ACTION_SET_ITEM and unknown actions change nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // just start the service without doing anything else
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current cache name. If that is empty
            // too, startSaving or loadCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, nothing is saved unless a status change happened
            // after the last completed save.
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromURI);
        }
        // Not sticky: after the process is killed, the service is not restarted until the next
        // start request.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call counts as one active task. Progress broadcasts later post to the same
     * notification id, so the progress bar updates this notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Null or empty names and a null map are ignored. A repeat request for the name already being
     * saved is dropped. A request for another name replaces the marker, so only results for the
     * latest name are acted upon.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFileName)) {
            return; // already saving this one
        }
        Intent fileIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registered before the saver starts, so lookupCache(filename) returns this map by then.
        registerCache(filename, cacheMap);
        fileIntent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        // On API 26+ this uses startForegroundService, which obliges AudioCacheSaver to call
        // startForeground promptly. On older versions it is a plain startService.
        ContextCompat.startForegroundService(AudioCacheService.this, fileIntent);
    }

    /**
     * Loads in the background and results arrive at AudioCacheLoaderReceiver. A repeat request for
     * the name already loading is dropped. The loaded map is adopted only if that name is still
     * current when LOADED arrives.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return; // already loading this one
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(loadIntent);
        // if this file is the queued one then remove it from queue
        if (filename.equals(queuedFileName)) {
            // Starting the load satisfies a queued request for the same name, so it is not loaded
            // a second time after a save.
            queuedFileName = "";
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap accepts no null values.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheRegistry.put(filename, map);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap lookupCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Asks the loader to read another cache file for merging; its LOADED broadcast then goes
     * through mergeAndDelete. filename must not be null. Names already marked not found are
     * skipped without a load, and so is the current name, which would merge a cache into itself.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename) || filename.equals(currentFileName)) {
            return; // no cache for this one
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    /**
     * Registering before saving keeps the current map reachable through lookupCache after a switch
     * replaces the cache field.
     */
    private void flushCurrent() {
        // Register the current cache, then save it.
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Makes the map for filename current. If none is registered, a fresh empty map becomes current
     * at once and the file loads in the background. Its LOADED broadcast calls back here with
     * mergeCurrent true, so entries added meanwhile move into the loaded map. mergeCurrent folds
     * the old current map into the selected one.
     */
    private void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cached = lookupCache(filename);
        if (cached == null) {
            // create a new cache and load the file into it
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            cached.deleteListener = deleteListener;
            cached.statusListener = cacheStatusListener;
            // Skipped when both are the same map, so a map is never merged into itself.
            if (mergeCurrent && cache != null && cached != cache) {
                cached.merge(cache);
            }
            cache = cached;
        }
        // Set last, after the map is in place. Receivers compare incoming names with this value.
        currentFileName = filename;
    }

    /**
     * Saves current cache, loads new cache if not already in memory, and sets the
     * current cache to the new cache
     *
     * @param filename The filename of the cache to make current
     */
    public final void switchTo(String filename) {
        // filename must not be null; an empty name leaves everything as it is.
        if (filename.length() <= 0) {
            return; // no cache for this name
        }
        if (cache != null) {
            if (filename.equals(currentFileName)) {
                return; // this cache is already current and loaded
            }
            // A named current cache is saved first and then replaced without merging, so its items
            // stay in its own file.
            if (currentFileName != null && currentFileName.length() > 0) {
                flushCurrent();
            } else {
                // No filename set so don't save current (empty) cache.
                // Instead merge it into the selected cache.
                selectCache(filename, true);
                return;
            }
        }
        // Reached when the cache field is null (after onDestroy) or after the current cache was
        // flushed.
        selectCache(filename, false);
    }

    /**
     * Tells whether a change was signalled since the last completed save.
     *
     * @return true if changed, false if not.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so this is false until the first status change. Example: a change
        // at 1000 ms and a save completed at 1200 ms give false; another change at 1500 ms gives
        // true. Only a SAVED result for the name being saved moves lastSaveTime.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A set, so marking the same URI again, as each DOWNLOADING broadcast does, adds no duplicate.
     */
    private void markPending(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Attempts to download a file if it is not already in the cache.
     *
     * @param fromURI URI from which to download the file.
     * @return true if the file is already in the cache or the download started, false if an error
     * occurred (URI empty or the cache cannot be written)
     */
    public final boolean enqueueDownload(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Built once and reused. Each use changes only the content text and progress, so the other
     * fields persist between updates. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts downloading a file if it is not already in the cache.
     * <p>
     * This is also the implementation of the {@link #enqueueDownload(String)} method.
     *
     * @param fromURI   URI from which to download the file.
     * @param overwrite true if an existing file should be overwritten, false if
     *                  existing file should not be re-downloaded.
     * @param autoplay  true if the download should start playing automatically when completed
     * @param intent    intent to execute when download completes (null if not needed)
     * @return true if the file is already in the cache or the download enqueued, false if an error
     * occurred (URI empty or the cache cannot be written)
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URI already pending returns true before any notification, so repeated requests do not
        // raise activeTaskCount.
        if (isPending(fromURI)) {
            return true; // download already queued or committing to cache
        }
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return false; // invalid request
        }
        // If the file is there and the overwrite parameter is false then do nothing.
        if (!overwrite && cache.isCached(fromURI)) {
            String existingPath = cache.getPath(fromURI);
            // A cached entry is not enough: the file must still exist on disk, otherwise it is
            // downloaded again.
            if (new File(existingPath).exists()) {
                // already in cache so mark it as READY
                cache.setStatus(fromURI, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromURI, existingPath);
                return true;
            }
        }
        // Start a service to fetch the file in the background
        if (!CachePolicy.canCache()) {
            // When CachePolicy.canCache() is false, no status, path or download is set up.
            return false; // we can't save it
        }
        // Only a download that starts counts as an active task; the returns above leave no
        // foreground notification behind.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
        // create the audio cache directory if necessary
        new File(cache.getFolder()).mkdirs();
        // A new path is generated and stored before the downloader starts, so getPath returns the
        // target path while downloading.
        String tempPath = cache.generatePath(fromURI);
        cache.setPath(fromURI, tempPath);
        Intent commIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        commIntent.putExtra(EXTRA_FROM_URI, fromURI);
        commIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));
        commIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        commIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Records which cache the download belongs to. If the current cache has changed by the
        // time it finishes, the DOWNLOADED handler also commits the result to that cache through
        // AudioCacheUpdater.
        commIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        commIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (intent != null) {
            commIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
        }
        commIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badMimeTypes = new ArrayList<String>();
        badMimeTypes.add("text/html");
        commIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);

        startService(commIntent);
        // Marked only after the downloader is started; until then isPending is false for this URI.
        markPending(fromURI);

        return true;
    }

    /**
     * Cancel a queued or active download.
     *
     * @param fromURI the URI of the file to cancel
     */
    public final void cancelDownload(String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return; // invalid request
        }
        // If it not downloading then just return
        CacheItem.CacheState status = cache.getStatus(fromURI);
        // Only queued or downloading items can be cancelled. FileDownloader's CANCELLED broadcast
        // then sets the status and lowers the task count.
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return; // can't cancel while item is in other states
        }
        // Carries the current cache name like the download request did, so the downloader's
        // broadcasts can be matched to a cache.
        Intent intent = new Intent("com.mivorio.dev842139.app1061805.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(intent);
    }

    /**
     * Removes the specified file from the cache, and queues a task
     * to delete it in the background.
     *
     * @param fromURI the URI of the file to delete
     * @return true if the file is understood to have been removed from
     * the cache, false if it is not in the cache or the cache cannot be written
     */
    public final boolean deleteCachedFile(String fromURI) {
        // Null or empty URIs, items not in the cache and a false CachePolicy.canCache() return
        // false. A true result means the item is or will be removed; a failed background delete is
        // reported by an error broadcast, not by the return value.
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return false; // invalid request
        }
        if (!CachePolicy.canCache() || !cache.isCached(fromURI)) {
            return false; // can't delete it if not in cache or the cache cannot be written
        }
        String existingPath = cache.getPath(fromURI);
        // An entry with no path has nothing on disk, so it counts as deleted and the entry is left
        // unchanged.
        if (existingPath == null || existingPath.length() <= 0) {
            return true; // Report to caller that it is "deleted" since it used be in cache
        }
        if (new File(existingPath).exists()) {
            final String pathToDelete = existingPath;
            // The callback reads the cache field when it runs, so the flags change in whichever
            // map is current at that time.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean result) {
                    if (cache == null) {
                        return; // the service was destroyed meanwhile
                    }
                    if (result) {
                        // Delete succeeded - remove from cache
                        cache.setDownloaded(fromURI, false);
                        // The downloaded flag is cleared and the status set back to READY; the
                        // entry itself stays in the map.
                        cache.setStatus(fromURI, CacheItem.CacheState.READY);
                        broadcastDeleted(fromURI, pathToDelete);
                    } else {
                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, pathToDelete));
                    }
                }
            });
            deleteTask.execute(existingPath);
        } else {
            // if the item is in cache but there's no file, delete it from the cache
            cache.setDownloaded(fromURI, false);
            // Same reset as after a successful delete, without a broadcast.
            cache.setStatus(fromURI, CacheItem.CacheState.READY);
        }
        return true;
    }

    public final String getCacheFolder() {
        if (cache != null) {
            return cache.getFolder();
        }
        return "";
    }

    /**
     * Returns an item from the cache, or an empty item if there is no cache.
     */
    public final CacheItem getItem(String fromURI) {
        if (cache != null) {
            return cache.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromURI) {
        if (cache != null) {
            return cache.contains(fromURI);
        }
        return false;
    }

    public final boolean isInCache(String fromURI) {
        if (cache != null) {
            return cache.isCached(fromURI);
        }
        return false;
    }

    public final void setDownloaded(String fromURI, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromURI, downloaded);
        }
    }

    public final void setProgress(String fromURI, int progress) {
        if (cache != null) {
            cache.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(String fromURI, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromURI, status);
        }
    }

    public final void setProgressAndStatus(String fromURI, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromURI, progress, status);
        }
    }

    public final String getFilePath(String fromURI) {
        if (cache != null) {
            return cache.getPath(fromURI);
        }
        return "";
    }

    public final String getTempPath(String fromURI) {
        if (cache != null) {
            return cache.getTempPath(fromURI);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the cache field is nulled, so no broadcast handler can
        // reach a null cache afterwards. A result for the save started below is no longer
        // received, so lastSaveTime does not move for it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save any unsaved changes
        saveIfChanged();
        // If a save was started above, startSaving registered the map in the static registry, so
        // it stays reachable after the field is cleared.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stored in the "AudioCacheService" preferences, so it persists across restarts. Example: key
     * "audio_cache.dat" is stored as "notfound_audio_cache.dat" = true. Null or empty keys are ignored, and this
     * class never clears the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return; // just in case
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return; // just in case
        }
        editor.putBoolean("notfound_" + key, true);
        // apply writes to disk in the background, but isMarkedNotFound sees the new value at once.
        editor.apply();
    }

    private static boolean isMarkedNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return false; // just in case
        }
        return prefs.getBoolean("notfound_" + key, false);
    }

    /**
     * Handles the result of a merge load. It takes the map the loader registered under filename,
     * moves the current map's items into it, and makes it current under the current name. It then
     * deletes the source file and forgets that name. Returns false, with nothing changed, for an
     * empty or current name or when nothing is registered under it.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap cached = lookupCache(filename);
        if (cached == null) {
            return false; // cache no longer exists
        }
        // use the loaded cache but move into it the content of the current one
        cached.deleteListener = deleteListener;
        cached.statusListener = cacheStatusListener;
        if (cached != cache && cache != null) {
            cached.merge(cache);
        }
        // The merged map now stands for the current file, so it is registered under
        // currentFileName.
        cache = cached;
        // point registry to the new cache
        registerCache(currentFileName, cache);
        // Delete the merged cache data file in the background.
        File cacheFile = getFileStreamPath(filename);
        // The file is looked up in app-private storage, and the delete result is ignored.
        final String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean result) {
                    // the result is ignored
                }
            });
            deleteTask.execute(cacheFilePath);
        }
        // Marked not found so loadAndMerge never requests this name again. Removed from the
        // registry so lookupCache no longer returns the merged map under the old name.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }
        return true;
    }

    /**
     * Returns the part after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "C:\dir\c.mp3" gives "c.mp3", "track.mp3" is returned
     * whole, and null gives "".
     */
    private static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        int lastSlashIndex = uri.lastIndexOf('/');
        if (lastSlashIndex < 0) {
            lastSlashIndex = uri.lastIndexOf('\\');
        }
        if (lastSlashIndex >= 0) {
            return uri.substring(lastSlashIndex + 1);
        }
        return uri;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast updates the current map when it was started
     * for the current cache or when the current map already holds the URI. Others are ignored,
     * except DOWNLOADED, which is still forwarded to AudioCacheUpdater for the cache it was
     * started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = filename != null && filename.equals(currentFileName);

            if ("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || (!isCurrentCache && !cache.contains(fromURI))) {
                    return; // no cache for this one
                }
                String tempPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                // Re-marking keeps the URI counted as pending even if its entry was cleared in
                // between, so its finish still lowers activeTaskCount.
                markPending(fromURI);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromURI);
                downloadingIntent.putExtra(EXTRA_TO_PATH, tempPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI == null || fromURI.length() <= 0) {
                    return; // no cache for this one
                }
                if (isCurrentCache || cache.contains(fromURI)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Read before the URI is removed below; after removal, isPending would always
                    // be false.
                    boolean isPending = isCurrentCache || isPending(fromURI);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromURI, toPath);
                    // Each pending download lowers the count once. A download for another cache
                    // that the current map lacks skips this block and stays pending; the count
                    // drops when AudioCacheUpdater reports.
                    if (isPending) {
                        activeTaskCount -= 1;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0; // sanity check
                            // no active downloads to remember, so save the modified cache
                            saveIfChanged();
                            // and exit foreground
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache is committed to that cache through
                // AudioCacheUpdater, even if the current map was also updated above.
                if (!isCurrentCache) {
                    // commit the download into the cache it was started for
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename == null || filename.isEmpty() || fromURI == null || fromURI.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return; // invalid call
                    }
                    // All original extras are copied first; the cache name, key and path set after
                    // them override any copies.
                    Intent commitIntent = new Intent("com.mivorio.dev842139.app1061805.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // start the commit service by passing the extra parameters
                        commitIntent.putExtras(intent.getExtras());
                    }
                    commitIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    commitIntent.putExtra(EXTRA_KEY, fromURI);
                    commitIntent.putExtra(EXTRA_PATH, toPath);
                    // On API 26+ this obliges AudioCacheUpdater to call startForeground promptly.
                    ContextCompat.startForegroundService(AudioCacheService.this, commitIntent);
                }
            }
            if ("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || (!isCurrentCache && !cache.contains(fromURI))) {
                    return; // no cache for this one
                }
                // Both default to 0 when the downloader leaves them out.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String fileName = path != null ? getFileName(path) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Same id as the foreground notification, so this updates it in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || (!isCurrentCache && !cache.contains(fromURI))) {
                    return; // no cache for this one
                }
                cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                // Only pending downloads or those of the current cache lower the count, so a
                // cancel for an untracked URI leaves it unchanged.
                if (isCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount -= 1;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0; // sanity check
                        // no active downloads to remember, so save the modified cache
                        saveIfChanged();
                        // and exit foreground
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1061805.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || (!isCurrentCache && !cache.contains(fromURI))) {
                    return; // no cache for this one
                }
                // Status is set before the error broadcast, so listeners see ERROR before the
                // error message arrives.
                cache.setStatus(fromURI, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    errorIntent.putExtra(EXTRA_FILE, fromURI);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (isCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount -= 1;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0; // sanity check
                        // no active downloads to remember, so save the modified cache
                        saveIfChanged();
                        // and exit foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; results for a name other than the one being saved are
     * ignored. On any outcome the saving marker is cleared and a queued load, if any, starts. Only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes stamped before this moment no longer count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = ""; // no longer saving it
                    // load the next cache waiting in queue after save completes
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = ""; // no longer saving it
                    // load the next cache waiting in queue after save completes
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = ""; // no longer saving it
                    // load the next cache waiting in queue after save completes
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge loads, told apart by
     * EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge loads are folded into the current map whatever the current name is. Plain
                // loads are adopted only if their name is still current, so a load overtaken by
                // another switch is dropped.
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // mergeCurrent is true, so items added to the placeholder map while loading
                    // move into the loaded map.
                    selectCache(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // Stamped as a change so the loaded or merged content is written by the next
                    // save-if-changed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = ""; // no longer loading it
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = ""; // no longer loading it
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // Remembered so loadAndMerge never asks for this file again.
                    markNotFound(AudioCacheService.this, filename);
                    // if not there then leave the cache alone
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // no longer loading it
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // if it's not there then leave the cache alone
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; // no longer loading it
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads committed to a cache other than the current
     * one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI == null || fromURI.length() <= 0) {
                    return; // no cache for this one
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }
                // Only a URI still pending lowers the count. A DOWNLOADED broadcast that already
                // handled the URI removed it from the set, so one download never lowers the count
                // twice.
                if (isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromURI, path);
                    activeTaskCount -= 1;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0; // sanity check
                        // no active downloads to remember, so save the modified cache
                        saveIfChanged();
                        // and exit foreground
                        stopForeground(true);
                    }
                    return;
                }
                // Not pending: the downloaded broadcast is still sent, but the count is left
                // alone.
                broadcastDownloaded(fromURI, path);
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI == null || fromURI.length() <= 0) {
                    return; // no cache for this one
                }
                if (isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount -= 1;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0; // sanity check
                        // no active downloads to remember, so save the modified cache
                        saveIfChanged();
                        // and exit foreground
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1061805.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI == null || fromURI.length() <= 0) {
                    return; // no cache for this one
                }
                if (isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeTaskCount -= 1;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0; // sanity check
                        // no active downloads to remember, so save the modified cache
                        saveIfChanged();
                        // and exit foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Constants

    private static final String ACTION_START = "com.mivorio.dev842139.app1061805.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1061805.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1061805.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app1061805.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev842139.app1061805.AudioCache.action.DELETE";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1061805.AudioCache.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1061805.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev842139.app1061805.extra.FILE";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1061805.extra.KEY";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1061805.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1061805.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app1061805.extra.FROM_URI"; // the source URI for the file being downloaded
    private static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1061805.extra.TO_PATH"; // the path for the downloaded file
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app1061805.extra.AUTOPLAY"; // boolean indicating whether to start playing automatically after download completes
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app1061805.extra.AUTOPLAY_INTENT"; // pending intent sent when autoplay is requested
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1061805.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1061805.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1061805.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1061805.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1061805.extra.TOTAL_BYTES";

    private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1061805.extra.OVERWRITE";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1061805.extra.PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app1061805.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1061805.extra.MERGE_AND_DELETE";

}
