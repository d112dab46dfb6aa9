/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action
 * to loadPlaylist, the expand branch or savePlaylist, and each successful load or expand replaces
 * the static current playlist that later expand and save requests read. A cancel intent is
 * intercepted in onStartCommand on the main thread, where it sets the volatile flag and cancels
 * whichever file store or builder the worker is using. Every status change is also written to
 * shared preferences so other components can poll it through readStatus and the is... helpers.
 */
package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing play lists in a
 * background thread.
 */
public class Audio617096_PlaylistManager extends IntentService {
    /**
     * Prefix for actions and broadcasts; with its trailing dot dropped it also names the shared
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1061805.Audio617096.PlaylistManager.";

    /**
     * Extras use this separate prefix, so receivers must use these constants rather than building
     * keys from the action prefix.
     */
    private static final String DATA_PREFIX = "com.mivorio.dev842139.app1061805.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Public so receivers can register for them; every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for a missing filename, a cancellation or a failed expand or save; its status extra
     * tells which.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = DATA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = DATA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = DATA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = DATA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = DATA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = DATA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = DATA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = DATA_PREFIX + "extra.STATUS";
    /**
     * Public because loaded and expanded broadcasts carry the playlist id under this key.
     */
    public static final String EXTRA_PLAYLIST_ID = DATA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough to compute in int arithmetic before
     * widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;    // a day

    private LocalBroadcastManager broadcaster;

    /**
     * Shared by all instances of the service: set after a successful load or expand, and read as
     * the input of expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Both expander and fileStore are volatile so other threads can cancel this loader or expander
     */
    private volatile Playlist.PlaylistFile fileStore = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Set only by a cancel intent and not cleared anywhere here, so later loads and expands
     * handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the last value passed to setStatus; broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio617096_PlaylistManager() {
        super("Audio617096_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the worker thread sends every broadcast through it after onCreate
        // has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a started or running load is marked cancelled
    	// when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
    		if (fileStore != null && (fileStore.isStarted() || fileStore.isRunning()))
    			fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	// A started or running expansion is cancelled whatever the status is.
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while
    	// onHandleIntent is still busy with an earlier request on the worker thread.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null)
                	fileStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                // Asks the service to stop; the intent is still passed to super below, and
                // onHandleIntent does nothing for the cancel action if it is reached.
                stopSelf();
    		}
    	}
    	// super queues the intent for onHandleIntent and returns the restart mode IntentService
    	// chooses.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so pollers see LOADING even for a request that fails at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or null name is reported as ERROR_LOADING; the filename extra is left
                // out when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation outranks any result: a playlist returned before the cancel was
                    // seen is dropped and the current playlist is not replaced.
                    if (cancelled || fileStore != null && fileStore.isCancelled()  // interrupted
                            || expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null) {
                    	if (playlist != null) {
	                        Intent newIntent = new Intent();
	                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The current playlist is set before sending, so receivers calling
	                        // getCurrentPlaylist see the new one.
	                        setCurrentPlaylist(playlist);
	                        newIntent.putExtra(EXTRA_FILENAME, filename);
	                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(newIntent);
                    	}
                        return;
                    }
                    else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // One of STALE, NOT_FOUND or ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last load or expand, so one of those
                // must have succeeded first.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // the playlist as it was before expanding
                Playlist original = playlist;
                String playlistId = playlist.id;

				// Each resource id is 0 when its extra is absent; the four arrays read from these
				// ids go to addTracks in this order.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saving then depends only on the extra and
                // savePlaylist reports ERROR_SAVING; an empty name never saves.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before expansion began skips the build entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
				}
                else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the volatile field before tracks are added so a cancel from
						// onStartCommand or onDestroy can stop it mid-build.
						expander = new Playlist.PlaylistBuilder(playlist.id
								, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the fields the builder's constructor does not take, so the
							// expanded playlist keeps the original's artwork, options, home URL
							// and pages.
							expander.artwork = playlist.artwork;
							expander.options = playlist.options;
							expander.homeUrl = playlist.homeUrl;
							expander.pages = playlist.pages;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}

				// A null expander counts as not cancelled here.
				if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expanding, and is called
                        // before the current playlist is replaced below.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
	                        Intent newIntent = new Intent();
	                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(playlist);
	                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(newIntent);
                        }

                        // Saving runs after the expanded broadcast on the same worker thread, so
                        // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
					// Reached when the builder in the expander field reports itself cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; no current playlist or a missing filename
                // yields ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else	if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// Stored in the volatile field before loading so a cancel can mark its state CANCELLED
    	// while load runs.
    	fileStore = new Playlist.PlaylistFile();
    	Playlist thePlaylist = null;
    	
        if (fileStore != null) {
	        try {
	            // The clock is read before loading, so the age is measured from when the request
	            // started.
	            final long currentTime = System.currentTimeMillis();
	            fileStore.load(this, filename);
                // A cancelled or failed load leaves the result null; a failed one is a load error.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
	                long age = currentTime - fileStore.timestamp;
	                // Only a positive limit is checked, and a negative age (timestamp in the
	                // future) also counts as stale. Example: with the default limit of 86,400,000
	                // ms, a file stored 90,000,000 ms earlier is STALE and null is returned.
	                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
	                    setStatus(PlaylistStatus.STALE); // playlist too old to be loaded
	                }
	                else {
	                    thePlaylist = fileStore.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	
	                    AudioService.onPlaylistLoaded(thePlaylist);
	                }
	            }
	            else if (fileStore.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	        	// not necessarily an error
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            // Other I/O failures become ERROR_LOADING, which the caller reports in a
	            // NOT_LOADED broadcast rather than an error broadcast.
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return thePlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before any file is touched, and the error broadcast carries the filename only
        // when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new wrapper replaces fileStore, so a later cancel or onDestroy sees the save instead
        // of an earlier load; onDestroy leaves it alone while status is SAVING.
        fileStore = new Playlist.PlaylistFile(playlist);
        
        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

	/**
	 * Each transition is kept in memory for broadcasts and also persisted, so pollers in other
	 * components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
    	saveStatus("STATUS", status);
    }
	
	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so the new status is stored before the worker moves on to
		// its next step.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

    /**
     * Reads the last status stored in the shared preferences.
     * @return the stored status, or UNKNOWN if none has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		// valueOf needs the stored text to be a PlaylistStatus constant name; saveStatus
        		// only ever writes such names.
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted value, so any component with a context can call them
     * without reaching the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) { 
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit intent for this service; the zero age disables the staleness check in
     * loadPlaylist, so a stored playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio617096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // OK to load from the file store
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * The status extra is always set from the current status; filename and playlist id are added
     * only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	newIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Returns the prefix including its trailing dot.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
