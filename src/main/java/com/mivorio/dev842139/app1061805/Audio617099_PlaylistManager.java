/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent chooses the work by action. LOAD reads a file through
 * loadPlaylist and checks its age. EXPAND builds a new playlist from four resource string arrays
 * on top of the static current playlist. SAVE writes the current playlist through savePlaylist.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, before the intent is queued, so
 * it can flag a loader or expander that the worker is still running. setStatus records every step
 * both in a volatile field and in shared preferences, where readStatus and the is... helpers let
 * other components query it.
 */
package com.mivorio.dev842139.app1061805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio617099_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only by setCurrentPlaylist, a
	 * fresh load or a successful expand, and EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
	 * setStatus also copies it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or the writer of the latest save, so that cancel and
	 * onDestroy can set its state to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistIo = null;
	/**
	 * Expander of the latest EXPAND; it stays set after the build finishes, so later isCancelled
	 * checks still see it.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by ACTION_CANCEL on the main thread and read by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;
	
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    public static final String BCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, LOAD uses one day; a value of 0 turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS";
    
    // Setup
    public Audio617099_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio617099_PlaylistManager");
    }
    
    // Session
    static void setCurrentPlaylist(Playlist pl) {
    	// Lets other classes install a playlist without loading one, so that a later EXPAND or
    	// SAVE has something to work on.
    	Audio617099_PlaylistManager.currentPlaylist = pl;
    }
    static Playlist getCurrentPlaylist() {
    	return Audio617099_PlaylistManager.currentPlaylist;
    }
    
    // Configuration
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.";
    }
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here so it exists before any intent is handled; its broadcasts reach only
    	// receivers in this app's process.
    	this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress reuses playlistIo as its writer, so it is left to finish rather than
    	// being flagged as cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistIo != null && (playlistIo.isStarted() || playlistIo.isRunning())) {
	    		// Ask the loader to stop
	    		playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		// Ask the expander to stop
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                                                   final int startId) {
            if (intent != null) {
                    // Check for request to cancel playlist loading or expanding
                    final String action = intent.getAction();
                    // This runs on the main thread while the worker may still be busy, which is
                    // why cancellation is signalled through volatile fields; the intent is still
                    // passed to super, and onHandleIntent ignores it.
                    if (ACTION_CANCEL.equals(action)) {
                    	cancelled = true;
						// Cancel playlist loading
                    	if (playlistIo != null) {
                    		playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    	}
						// Cancel playlist expanding
                    	if (expander != null) {
                    		expander.cancel();
                    	}
						// Allow shutdown
                        stopSelf();
                    }
            }
            // super queues the intent for onHandleIntent and returns the IntentService restart
            // mode.
            return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// ...Load
               	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Load playlist
                Playlist pl = null;
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	pl = loadPlaylist(filename, maxAge);
	                // Broadcast results
	                if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
		            	if (pl != null) {
		            		if (pl != null) {
		            			Intent b = new Intent();
		            			b.setAction(BCAST_PLAYLIST_LOADED);
		            			b.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The shared current playlist changes only on a successful load; a
		            			// stale, missing or failed file leaves the previous one in place.
		            			Audio617099_PlaylistManager.currentPlaylist = pl;
		            			b.putExtra(EXTRA_FILENAME, filename);
		            			b.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		            			broadcastManager.sendBroadcast(b);
		            		}
		            	}
		            	else {
		            		Intent b = new Intent();
		        			b.setAction(BCAST_PLAYLIST_NOT_LOADED);
		        			b.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Receivers learn the reason from status: STALE, NOT_FOUND or
		        			// ERROR_LOADING.
		        			b.putExtra(EXTRA_STATUS, this.status.name());
		        			b.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(b);
		            	}
	                }
	                else {
	                	// A cancelled load is reported as a BCAST_ERROR carrying
	                	// CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// ...Expand
                setStatus(PlaylistStatus.EXPANDING);
            	String playlistId = null;
                // Expansion always starts from the static current playlist; if none is set, the
                // outer else reports ERROR_EXPANDING with no playlist id.
                Playlist pl = Audio617099_PlaylistManager.currentPlaylist;
            	Playlist expandedPlaylist = null;
                if (pl != null) {
                	playlistId = pl.id;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving afterwards needs both the boolean extra and a filename that is not
	                // the empty string.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // did it get cancelled before it started?
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, pl.id);
	                }
	                // expand list
	                else  {
		                if (pl != null) {
		                	Resources resources = getResources();
		                	if (resources != null) {
		    	            	// (create the expander object so that we can tell it to stop expanding if it gets cancelled)
		                		expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
		                		if (expander != null) {
			                		String[] files = resources.getStringArray(filesResId);
			                        String[] titles = resources.getStringArray(titlesResId);
			                        String[] descriptions = resources.getStringArray(descriptionsResId);
			                        String[] trackTypes = resources.getStringArray(trackTypesResId);
			                        // set metadata from parent
			                        expander.nextPlaylistId = pl.nextPlaylistId;
			                        expander.minTrackDuration = pl.minTrackDuration;
			                        expander.playlistType = pl.playlistType;
			                        expander.basePlaylistId = pl.basePlaylistId;
			                        // get new playlist
			                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                		}
		                	}
		                }
	                }
	                // did it get cancelled during execution?
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null) {
		                // Expanded ok
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is handed the parent playlist object, not expandedPlaylist.
	                	AudioService.onPlaylistExpanded(pl);
	            		if (expandedPlaylist != null) {
	            			Intent b = new Intent();
	            			b.setAction(BCAST_PLAYLIST_EXPANDED);
	            			b.addCategory(Intent.CATEGORY_DEFAULT);
	            			Audio617099_PlaylistManager.currentPlaylist = expandedPlaylist;
	            			b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            			broadcastManager.sendBroadcast(b);
	            		}
		                // The save runs on the same worker thread after the EXPANDED broadcast, so
		                // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	savePlaylist(expandedPlaylist, filename);
		                }
	                }
	                else if (!cancelled) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// ...Save
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename leads savePlaylist to ERROR_SAVING and an
                // error broadcast.
                savePlaylist(Audio617099_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
				// ...Cancel
            	// nothing required here, only in onStartCommand
            }
	    }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null, and the
     * status gives the reason. A cancelled load sets no status here, so the caller's isCancelled
     * check turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist pl = null;
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
            	// The time is taken before load, so the load's own duration does not count toward
            	// the file's age.
            	long now = System.currentTimeMillis();
            	playlistIo.load(this, filename);
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                	// loading failed: a file that is no playlist is a load error
                	if (playlistIo.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                } else {
                	// check expiration (0 means loading never expires)
                	long age = now - playlistIo.timestamp;
                	// Example: with maxAge at 86,400,000 ms (one day), a timestamp 90,000,000 ms
                	// old gives an age greater than maxAge, so the file is STALE. A timestamp in
                	// the future gives a negative age and is also STALE.
                	if (maxAge > 0 && (age < 0 || age > maxAge)) {
                		// set "stale"
                		setStatus(PlaylistStatus.STALE);
                	} else {
                		// Loaded ok
                		pl = playlistIo.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(pl);
                	}
                }
            } catch (FileNotFoundException e) {
                // set "not found"
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other IOException while reading counts as ERROR_LOADING, while a missing
                // file is kept apart as NOT_FOUND.
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Every path ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error
     * broadcast; the early return keeps success from falling through to the failure code.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	// Save File
    	if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader in playlistIo with a writer for this playlist, which is what
            // makes onDestroy skip cancelling while the status is SAVING.
            playlistIo = new Playlist.PlaylistFile(pl);
            try {
            	playlistIo.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            	return;
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}
    	// Failed
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is written first and then the preference, so other components see the same value
     * once this returns.
     */
    private void setStatus(PlaylistStatus val) {
    	this.status = val;
    	
    	putStatusPref("STATUS", val);
    }
    
    private void putStatusPref(String key, PlaylistStatus value) {
        // Prefs
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new value as soon as setStatus returns.
                editor.commit();
            }
        }
        
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; stored values are always enum names
     * written by putStatusPref.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	// Prefs
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(Audio617099_PlaylistManager.ACTION_LOAD, null, context, Audio617099_PlaylistManager.class);
    	ret.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 switches off the staleness check in loadPlaylist, so a file of any age
		// loads as FRESH.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
    
    private void broadcastSaved(String filename) {
        Intent b = new Intent();
        b.setAction(BCAST_PLAYLIST_SAVED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(b);
    }
    
    /**
     * Receivers learn the reason from EXTRA_STATUS; the filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(BCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }
    
}
