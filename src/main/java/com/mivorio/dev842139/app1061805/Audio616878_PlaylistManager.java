/*
 * An IntentService that loads, expands and saves the shared current Playlist on its worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on actions built
 * from getActionPrefix plus a suffix: LOAD reads a file through Playlist.PlaylistFile, EXPAND
 * rebuilds the current playlist from four string-array resources with Playlist.PlaylistBuilder,
 * and SAVE writes the current playlist. Each step goes through setStatus, which keeps the status
 * both in a field and in SharedPreferences, so other components can query it with readStatus and
 * the is… helpers. Cancelling arrives through onStartCommand on the main thread and marks the
 * volatile loader and expander the worker is using; the worker checks them before broadcasting.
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

public class Audio616878_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast method sends through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy on the main thread reads what the worker last set;
     * broadcastNotLoaded and broadcastError send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder of the latest EXPAND and the file of the latest LOAD or SAVE; they stay set
     * after their request ends, and onStartCommand and onDestroy reach them from the main thread
     * to cancel.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set only by a CANCEL request; LOAD and EXPAND test it before deciding which broadcast to
     * send.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared beyond one service instance; successful LOAD and EXPAND broadcasts
     * replace it, and EXPAND and SAVE read it as input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio616878_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Audio616878_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // If saving, let it finish
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isStarted() || loader.isRunning())) {
                // If reading or parsing, try to cancel
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                // If expanding, try to cancel
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker may still be busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            
            if (Audio616878_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id stops the service even when other intents are still
                // queued; the CANCEL intent itself is still passed to super below.
                stopSelf();
            } 
        }
        
        // super queues the intent for onHandleIntent on the worker thread and returns
        // IntentService's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            
            // LOAD sends exactly one broadcast: ERROR for a missing name or a cancel,
            // PLAYLIST_LOADED on success, PLAYLIST_NOT_LOADED otherwise.
            if (Audio616878_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours (DateUtils.DAY_IN_MILLIS); 0 or less accepts any age, as
                // createLoadIntent requests.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                
                // A null name yields an ERROR broadcast without the FILENAME extra; an empty name
                // still carries it.
                if (filename == null || "".equals(filename)) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but
                    // leaves LOADING when its loader was cancelled, which the check below turns
                    // into CANCELLED_LOADING.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // If canceling, bail out now.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Loaded OK
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if (Audio616878_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist that copies the current playlist's id, name,
                // description, artwork, author and category and adds tracks from four string-array
                // resources named in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist preExpandedPlaylist = Audio616878_PlaylistManager.getCurrentPlaylist();
                String originalId;
                
                if (preExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Remember the ID for the cancel and error broadcasts.
                    originalId = preExpandedPlaylist.id;
                    
                    int filesResId = intent.getIntExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME");
                    Playlist playlist = null;
                    // A null filename passes this test when the extra is true; savePlaylist then
                    // rejects it, ending in ERROR_SAVING and an ERROR broadcast.
                    boolean doSave = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else {
                        Resources res = getResources();
                        
                        if (res != null) {
                            // Storing the new builder in the field lets a CANCEL arriving during
                            // addTracks or build reach it through expander.cancel().
                            expander = new Playlist.PlaylistBuilder(preExpandedPlaylist.id, preExpandedPlaylist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = preExpandedPlaylist.description;
                                expander.artwork = preExpandedPlaylist.artwork;
                                expander.author = preExpandedPlaylist.author;
                                expander.category = preExpandedPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen by the builder takes precedence over any result it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (playlist != null) {
                        // Order: status EXPANDED, the old playlist leaves the AudioService cache,
                        // the broadcast makes the expanded playlist current, and only then is it
                        // saved, so a stored SAVING or SAVED follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Remove pre-expanded playlist from cache
                        AudioService.onPlaylistExpanded(preExpandedPlaylist);
                        // Expanded OK
                        broadcastPlaylistExpanded(playlist, originalId);

                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }

                }
            }
            else if (Audio616878_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action)) {
                // SAVE writes the static current playlist; a null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio616878_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (Audio616878_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Reads the file with a new PlaylistFile kept in loader so a CANCEL can reach it, and returns
     * the playlist only when it is young enough, registering it with AudioService. Each outcome
     * except a plain cancel sets a status; null means no playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        try {
            // Taken before reading, so the age compares the file's timestamp with the moment the
            // load began.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // If cancelled or failed, just return
            if (loader.isCancelled() || loader.hasFailed()) {
                // A file that is no playlist is a load error; a cancel is reported by the caller.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Are we too old?
            long fileAge = startTime - loader.timestamp;
            // Example: a one-day maximum of 86,400,000 and a timestamp two hours before the start
            // give an age of 7,200,000, which is accepted. A timestamp after the start gives a
            // negative age, which is STALE unless the maximum is 0 or less.
            if (maxAgeMilliSeconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSeconds)) {
                playlist = loader.getPlaylist(this);
                // Say load succeeded
                setStatus(PlaylistStatus.FRESH);
                // Add to the cache
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; success gives SAVED and PLAYLIST_SAVED,
     * while a skipped or failed write gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the saving file lets onDestroy see the SAVING status and leave
            // this write running.
            loader = new Playlist.PlaylistFile(playlist);
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            broadcastSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Each change is kept in the field for this instance's broadcasts and persisted so that
     * readStatus elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    
    private void persistStatus(String key, PlaylistStatus value) {
        // The file name is the action prefix without its trailing dot,
        // "com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager"; readStatus must use the
        // same name. commit writes synchronously on the caller's thread.
        SharedPreferences prefs = getSharedPreferences(Audio616878_PlaylistManager.getActionPrefix().substring(0, Audio616878_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored a value; a stored string that is no
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio616878_PlaylistManager.getActionPrefix().substring(0, Audio616878_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * These checks read the last persisted step, which outlives the service instance that wrote
     * it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create the load intent
        Intent intent = new Intent(Audio616878_PlaylistManager.getActionPrefix().concat("action.LOAD"), null, context, Audio616878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The playlist becomes current before the broadcast goes out, so receivers calling
     * getCurrentPlaylist already see it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio616878_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the loaded playlist as the "current" playlist
            Audio616878_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * Receivers read the reason from the STATUS extra, which holds the status loadPlaylist left.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio616878_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio616878_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Makes the expanded playlist current before sending; originalId is not put into this
     * broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String originalId) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio616878_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio616878_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so LOAD errors carry the file name
     * and EXPAND errors the original playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio616878_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every action, broadcast action and the preferences file name derive from this prefix; the
     * trailing dot separates it from suffixes such as action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.";
    }

}
