/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once on the main thread in onStartCommand(). Each request
 * writes every PlaylistStatus it passes through to both the status field and shared preferences,
 * so other components can poll it through readStatus() and the is...() helpers. Each request then
 * reports its outcome as a local broadcast whose action is the class prefix plus a broadcast name.
 * A load stores its result in the static lastPlaylist, which later EXPAND and SAVE requests read,
 * so a LOAD (or setLastPlaylist()) must come first. The loader and expander fields hold the
 * PlaylistFile or PlaylistBuilder in use, so that cancel and onDestroy() can stop it.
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
 * An {@link IntentService} subclass for handling Playlist management
 * requests such as load, expand and save as a background task.
 * <p>
 * Results are reported back through local broadcasts, and the current status
 * is persisted in shared preferences.
 */
public class Audio617102_PlaylistManager extends IntentService {
    // Actions and intents.
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus a broadcast name: for example, prefix +
        // BROADCAST_ERROR gives "...PlaylistManager.broadcast.ERROR", and receivers must register
        // for that full string.
        return "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager.";
    }

    /**
     * These are private, so createLoadIntent() is the only way shown to build a request; all four
     * are matched with equals() against the incoming intent's action.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager.action.CANCEL";

    /**
     * These are suffixes only, never used alone as actions; each one is appended to
     * getActionPrefix() before sending.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // Extras.
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME";
    /**
     * Together with EXTRA_FILENAME, this key and EXTRA_STATUS are used in both directions:
     * requests carry them in, and the result broadcasts carry them back out.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS";
    /**
     * When an extra is absent, each of these resource ids reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * If this extra is absent, LOAD uses one day; a value of 0 or less turns off the age check in
     * loadPlaylist().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared preferences file holding the persisted status.
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1061805.Audio617102.PlaylistManager";

    /**
     * readStatus() returns this when the preferences hold no status yet.
     */
    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
    private static final String LAST_STATUS_PREF_NAME = "STATUS";
    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy(). broadcastError() also sends whatever value it holds at that moment.
     */
    private volatile PlaylistStatus status = DEFAULT_STATUS;

    // Playlist tools requiring multiple methods.
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Both fields are written on the worker thread and cancelled from the main thread. loader
     * holds either the PlaylistFile being loaded or the one being saved.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    // Last loaded or expanded Playlist, kept in memory.
    private static Playlist lastPlaylist = null;
    /**
     * Static, so the playlist outlives any one service instance and is shared by all of them.
     */
    static void setLastPlaylist(Playlist p) { lastPlaylist = p; }
    static Playlist getLastPlaylist() { return lastPlaylist; }

    // For local broadcasts of results.
    private LocalBroadcastManager broadcaster;

    // Set when a CANCEL action is received so that running work can be abandoned.
    private volatile boolean cancelled = false;

    public Audio617102_PlaylistManager() {
        super("Audio617102_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate() runs before any intent reaches onHandleIntent(), so broadcaster is always set
        // by the time a result is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist() reuses the loader field, so it is left alone while SAVING; this keeps a
        // save that is in progress from being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    // Handles the CANCEL action.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, ahead of any queued
            // requests, so it can reach work already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent() later
        // receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handles the LOAD, EXPAND and SAVE actions. CANCEL is handled in onStartCommand().
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                status = PlaylistStatus.LOADING;
                persistStatus(LAST_STATUS_PREF_NAME, status);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // With a null filename, the error broadcast carries only EXTRA_STATUS
                // (ERROR_LOADING), because broadcastError() skips null values.
                if (filename == null || filename.equals("")) {
                    status = PlaylistStatus.ERROR_LOADING;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist() leaves status set to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // leaves it at LOADING when the load was cancelled.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A load that succeeded is still discarded here, although loadPlaylist() may
                // already have passed it to AudioService.onPlaylistLoaded().
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast loaded Playlist information.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced only by a successful, uncancelled load; a
                        // failed load keeps the previous one.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast playlist not loaded information.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status left by loadPlaylist(): STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                persistStatus(LAST_STATUS_PREF_NAME, status);

                // Work on a local reference to the playlist being expanded.
                final Playlist currentPlaylist = lastPlaylist;
                // EXPAND works on whatever LOAD or setLastPlaylist() stored; with nothing stored,
                // it reports ERROR_EXPANDING and carries no id.
                if (currentPlaylist == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(null, null);
                    return;
                }

                // Captured here so that the error broadcasts after expansion carry the id of the
                // source playlist.
                String playlistId = currentPlaylist.id;
                Playlist playlist = null;

                // All four must name string-array resources, because each one is passed straight
                // to getStringArray().
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a null filename with the flag set gives true; savePlaylist() then
                // rejects the null and broadcasts ERROR_SAVING.
                boolean expandAndSave = !"".equals(filename) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // When cancel was requested before this point, no builder is created and the error
                // is reported right away.
                if (cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // The four arrays go to addTracks() in this order: files, titles,
                                // descriptions, types.
                                String[] loadedItemFileNames =
                                        res.getStringArray(filesResId);
                                String[] loadedItemTitles =
                                        res.getStringArray(titlesResId);
                                String[] loadedItemDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] loadedItemTypes =
                                        res.getStringArray(trackTypesResId);

                                // Copy the playlist settings to the builder before adding the items.
                                expander.author = currentPlaylist.author;
                                expander.album = currentPlaylist.album;
                                expander.artwork = currentPlaylist.artwork;
                                expander.genre = currentPlaylist.genre;

                                // build() produces a new Playlist; currentPlaylist itself is not
                                // replaced at this step.
                                playlist = expander.addTracks(loadedItemFileNames, loadedItemTitles,
                                        loadedItemDescriptions, loadedItemTypes).build();
                            }
                        }
                    }
                }

                // The expander may have been cancelled from the main thread, by CANCEL or
                // onDestroy(), while addTracks() or build() ran.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    status = PlaylistStatus.EXPANDED;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        // Broadcast expanded Playlist information.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, lastPlaylist is the expanded playlist, so a later SAVE
                        // writes the expanded version.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread after the EXPANDED broadcast, so
                    // receivers get EXPANDED first and then either SAVED or ERROR.
                    if (expandAndSave) savePlaylist(playlist, filename);

                } else if (!cancelled) {
                    // Not expanded.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    // The !cancelled guard stops a second error, since the early cancelled branch
                    // already broadcast one.
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // If no playlist was ever loaded or set, savePlaylist() receives null and ends in
                // ERROR_SAVING.
                status = PlaylistStatus.SAVING;
                persistStatus(LAST_STATUS_PREF_NAME, status);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Handled directly within onStartCommand(). Not processed by this method.

            } // End of CANCEL.
        }
    }
    // End of onHandleIntent().

    /**
     * Loads a Playlist from the given file. Returns null if the file is stale,
     * missing or could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        try {
            // Each load creates a new PlaylistFile and replaces any earlier loader.
            loader = new Playlist.PlaylistFile();

            if (loader != null) {
                // The time is taken before load(), so the time spent reading the file is not
                // counted in its age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // null is returned on this path; a file that is no playlist is a load error.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed.
                    if (loader.hasFailed()) {
                        status = PlaylistStatus.ERROR_LOADING;
                        persistStatus(LAST_STATUS_PREF_NAME, status);
                    }
                } else {
                    // For example, now = 200,000,000 and a timestamp of 110,000,000 give an age of
                    // 90,000,000 ms, which is more than one day (86,400,000).
                    long fileAge = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // with maxAgeMillis of 0 the check is skipped and any age is accepted.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        status = PlaylistStatus.STALE;
                        persistStatus(LAST_STATUS_PREF_NAME, status);
                    } else {
                        playlist = loader.getPlaylist(this);

                        status = PlaylistStatus.FRESH;
                        persistStatus(LAST_STATUS_PREF_NAME, status);
                        // AudioService is told about the load here, before onHandleIntent() checks
                        // whether it was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch has to stay ahead
            // of the general one.
            status = PlaylistStatus.NOT_FOUND;
            persistStatus(LAST_STATUS_PREF_NAME, status);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            persistStatus(LAST_STATUS_PREF_NAME, status);
        }

        return playlist;
    }

    /**
     * Writes a playlist to a file through a new PlaylistFile. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast; success ends in
     * SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Starts out true and is cleared only after save() returns without throwing.
        boolean isError = true;
        if (playlistToSave != null && filename != null && !filename.equals("")) {
            status = PlaylistStatus.SAVING;
            persistStatus(LAST_STATUS_PREF_NAME, status);
            // This replaces the loader field; onDestroy() checks for the SAVING status before it
            // touches loader.
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    isError = false;
                    status = PlaylistStatus.SAVED;
                    persistStatus(LAST_STATUS_PREF_NAME, status);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (isError) {
            status = PlaylistStatus.ERROR_SAVING;
            persistStatus(LAST_STATUS_PREF_NAME, status);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling worker thread, so readStatus() sees the new
     * value as soon as this returns.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * valueOf() throws IllegalArgumentException if the stored string matches no constant;
     * persistStatus() stores name() values, so its entries always match.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = DEFAULT_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(LAST_STATUS_PREF_NAME)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS_PREF_NAME,
                    DEFAULT_STATUS.name()));
        }
        return readStatus;
    }

    /**
     * These helpers read the persisted value, not the field. If the process dies in the middle of
     * a step, the last written status (for example LOADING) stays in place.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio617102_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started through this factory
        // accepts a file of any age.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    private void broadcastSaved(String filenameSavedTo) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filenameSavedTo);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read when the broadcast is sent, so callers set it first; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
