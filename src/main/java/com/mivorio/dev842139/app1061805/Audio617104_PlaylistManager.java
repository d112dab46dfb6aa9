/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a playlist file, treats it as stale past a
 * maximum age and caches the result in a static field; EXPAND rebuilds the cached playlist with
 * tracks from string-array resources and may save it; SAVE writes the cached playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * static helpers can query progress without an instance. CANCEL is caught on the main thread in
 * onStartCommand and flags the running loader or builder.
 */
package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio617104_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; extras use EXTRA_PREFIX, which omits the Audio617104
     * segment, so senders and receivers must use these constants rather than rebuilding the
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1061805.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file holding the last status under the STATUS key; it
     * outlives the service instance and the process.
     */
    private static final String BUNDLE = "com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Outlives any one service instance: written by setCachedPlaylist and by the loaded and
     * expanded broadcasts, read as the input of EXPAND and SAVE.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    static void setCachedPlaylist(final Playlist playlist) {
        cachedPlaylist = playlist;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    public Audio617104_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio617104_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcast helpers depend on this; the framework runs onCreate before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged, so only a running load or a running build is stopped
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isStarted() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so a cancel can reach
            // the job currently running in onHandleIntent instead of waiting behind it in the
            // queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The intent is still passed to super below and reaches onHandleIntent, where
                // CANCEL does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to one day; createLoadIntent sends
                // 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename) ) {
                    playlist = loadPlaylistFile(filename, maxAge);
                    // Drop the result if loading was cancelled in the meantime.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The status is set before every broadcastError call because the error
                        // broadcast carries the current status name.
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Reached for NOT_FOUND, STALE or ERROR_LOADING; the receiver tells
                            // them apart by the status extra.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist partialPlaylist = cachedPlaylist;
                if (partialPlaylist != null) {
                    final String playlistId = partialPlaylist.id;
                    // Each id must name a string array resource; an extra missing from the intent
                    // reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist later rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (!cancelled) {
                        if (partialPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so a CANCEL arriving on the
                                // main thread can call cancel() on it mid-build.
                                playlistBuilder = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                                if (playlistBuilder != null) {
                                    final String[] playlistFiles = resources.getStringArray(filesResId);
                                    final String[] playlistTitles = resources.getStringArray(titlesResId);
                                    final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] playlistTypes = resources.getStringArray(typesResId);
                                    // The builder gets only the id and name through its
                                    // constructor, so the other metadata of the partial playlist
                                    // is copied across by hand.
                                    playlistBuilder.author = partialPlaylist.author;
                                    playlistBuilder.album = partialPlaylist.album;
                                    playlistBuilder.artwork = partialPlaylist.artwork;
                                    playlistBuilder.genre = partialPlaylist.genre;
                                    playlist = playlistBuilder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    }
                    // Drop the result if expanding was cancelled in the meantime.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(partialPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static cache holds; with nothing cached, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this loader CANCELLED while
        // load() is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request and the time spent reading is not counted.
                final long systemClock = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAge = (systemClock - playlistFile.timestamp);
                    // Example with the one-day default: a file stamped 2 hours ago gives fileAge
                    // of 7,200,000 ms and is fresh, one stamped 25 hours ago exceeds 86,400,000
                    // and is STALE; a timestamp in the future gives a negative age and is also
                    // STALE. A limit of 0 or less skips the test.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for a cancel, so
                        // it is informed even when the result is then dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all fall through to the error
        // report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field, but a cancel does not stop the save; save() ignores CANCELLED.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast at the end.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is updated before sending because LocalBroadcastManager delivers on the
            // main thread later, and receivers may call getCachedPlaylist when they get it.
            cachedPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as NOT_FOUND or STALE.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the partial one in the cache, so a following SAVE
            // writes the full track list.
            cachedPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when known, so a receiver must allow either or both to be absent,
        // as in an EXPAND with nothing cached.
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The volatile field serves this instance; the stored copy serves the static helpers,
        // which have no instance to read.
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(BUNDLE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before the next
                // step or broadcast; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(BUNDLE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // Stored strings come from saveStatus, which writes enum names, so valueOf can parse
            // them back; a missing key gives UNKNOWN.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status, so it reflects the last step recorded by any instance, including
     * one from an earlier run of the process.
     */
    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public static String getPrefix() { return PREFIX; }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service, so it is started rather than broadcast.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio617104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
