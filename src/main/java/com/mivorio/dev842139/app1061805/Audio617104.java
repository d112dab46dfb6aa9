/*
 * Shows a list of audio tracks in a RecyclerView and plays them through a bound AudioService, with
 * a bound AudioCacheService for downloads. onCreate either builds the list from resource arrays or
 * asks Audio617104_PlaylistManager to load or expand it; the manager's answer arrives later as a
 * local broadcast. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again. Service state comes back through broadcasts
 * into updatePlayerControls, the seek bar and a blinking time label. Shuffle and repeat modes are
 * stored in a private preferences file and copied to both the activity's playlist and the
 * service's playlist. Context menu entries set ringtone-type sounds after permission checks, share
 * text, manage cached downloads, or open a track info dialog filled by background metadata tasks.
 */
package com.mivorio.dev842139.app1061805;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.mivorio.dev842139.app1061805.AudioService.PlayerState;
import com.mivorio.dev842139.app1061805.CacheItem.CacheState;
import com.mivorio.dev842139.app1061805.Playlist.AdvanceReason;
import com.mivorio.dev842139.app1061805.Playlist.PlaybackOrder;
import com.mivorio.dev842139.app1061805.Playlist.PlaylistSource;
import com.mivorio.dev842139.app1061805.Playlist.RepeatMode;

/**
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter in all three
 * roles.
 */
public class Audio617104 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not resolved yet; onCreate fills it once from MivorioTemplate.getThemeId.
	 */
	int themeId = -1;
	
    // AudioService intents
	private static final String ACTION_START = "com.mivorio.dev842139.app1061805.audio.action.START";
	/**
	 * Action of the deferred play intent that context menu group 11 wraps in a PendingIntent, so
	 * the track starts once its download finishes.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev842139.app1061805.audio.action.PLAY";

	// AudioService intent extras
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE";
    /**
     * Playlist index the service should play; playTrackAt, the play button and the deferred
     * download-then-play intent all set it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev842139.app1061805.extra.TRACK_INDEX";
    /**
     * This extra and the three after it are put only on the group 11 deferred play intent,
     * together with the playlist id, manager prefix, load intent and title.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1061805.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev842139.app1061805.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev842139.app1061805.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev842139.app1061805.extra.TITLE";

    // Preferences
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference values are stored as enum names and parsed back with valueOf in
     * loadRepeatMode and loadShuffleMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Intent extras

    // Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	private static final int PROGRESS_DOWNLOAD_INFO = 3;

    // Analytics event name prefix
    private static final String EVENT_TYPE = "Audio";

    // Helpers
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * At most one sync task is kept here; syncCache cancels the previous one before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Default until applyThemeColors replaces it with the toolbar theme's foreground color or the
	 * palette accent passed in.
	 */
	private int accentColor = 0xDFFFFFFF; // accent color for icons
	/**
	 * Used for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
	 * from the toolbar theme against accentColor, or leaves it equal to accentColor when the theme
	 * attribute is missing.
	 */
	private int tintColor = 0xDFFFFFFF; // tint color for inactive mode icons
    /**
     * Only set when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
     * background of the control bar.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and reused, so quick taps on the shuffle or repeat buttons replace its
     * text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    private static boolean autoStartEnabled = true;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested records that bindService was
     * called, so onStart does not bind twice and onStop still unbinds a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide both which entries onCreatePlaylistContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    
    /**
     * Views are looked up lazily and cached. onStop and playTrackAt null titleView, so the next
     * setTrackTitleText finds it again, and updatePlayerControls treats a null titleView as a
     * reason to rewrite the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheStatusSource cacheStatusSource;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; code reading it checks
     * for null first, since a call can come before the bind completes.
     */
    private AudioService audioService;
    /**
     * When this is null, the context menu download and delete actions fall back to sending intents
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    // Custom title text
    private String statusText;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so the pairs stay balanced across stop and start.
     */
    private AudioServiceReceiver audioServiceReceiver;	    	
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode (1 ringtone, 2 notification, 3 alarm), remembers which
     * sound to set for which row while a permission dialog or the settings screen is open; -1 in
     * both means nothing is pending.
     */
    private int pendingTrackId = -1;

    // Playlist/track info dialog
    View trackInfoView;
    /**
     * Reference to the created info dialog so refreshTrackInfoViews can refill it;
     * prepareTrackInfoDialog clears it.
     */
    private Dialog trackInfoDialog;
    /**
     * The track info strings are written by onTrackInfoReady or clearTrackInfo, drawn by
     * onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows the same text
     * and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Async tasks to get metadata outside the UI thread
    InfoTask infoTask;
    /**
     * The track whose metadata lookup is running. It is saved as a parcelable, and onCreate treats
     * a restored one as an open info dialog when choosing the playlist cache age.
     */
    AudioItem pendingItem;
    /**
     * A live stream whose status lookup failed; isNewStreamUri skips fetching it again. It is
     * volatile, so a write from another thread is visible to the UI thread that reads it.
     */
    volatile String lastFailedStreamUri;
    /**
     * Built when the activity is constructed, so the Runnables posted to it run on the main thread
     * where the dialogs and views are changed.
     */
    private final Handler handler = new Handler(); // UI-thread callbacks

	// Last-known display rotation
	private int lastRotation = -1;

	/**
	 * True when the track type resources contain entries that Playlist.isExpandable reports as
	 * needing expansion; it selects the load, expand and save path instead of the fixed list.
	 */
	private boolean playlistExpandable; // is playlist expandable?
	private boolean autoPlayPending;
	private boolean retainingInstance;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced by the list loaded or expanded by the playlist
     * manager, and by the service's own instance when onServiceConnected finds both hold the same
     * tracks.
     */
    private Playlist playlist;

    // Refresh action
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it then. It is saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needRefreshAction;
	/**
	 * True while the info dialog should show content; the dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

    private boolean shareActionEnabled = true;

    // Blinking current time 
    private boolean blinkVisible = false;
    /**
     * The controller runs this Runnable repeatedly; each run applies the current blinkVisible and
     * then flips it, so the label alternates between visible and invisible on every tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
        		if (blinkVisible) {
        			currentTimeView.setVisibility(View.VISIBLE);
        		}
        		else {
        			currentTimeView.setVisibility(View.INVISIBLE);
        		}
        		blinkVisible = !blinkVisible;
        	}
        }        
    });
    
    // Handles player service connection
    private int autoPlayTrack = -1; // track to start after binding
    /**
     * Reconciles the activity's playlist with whatever the service already holds, then applies any
     * auto-play request made before the bind completed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder exposes the service through serviceRef; the cast assumes the bound
    		// service is an AudioService.
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		serviceBound = true;
    		// Runs before the playlist reconciliation below, so the controls first reflect the
    		// service state against the current list.
    		updatePlayerControls();

    		// If previous state was paused, restart the blinker
    		if (audioService != null && isPlayingCurrentPlaylist() &&
    				audioService.getState() == PlayerState.Paused) {
    			blinkCurrentTime();
    		}
 
        	// If the service holds a non-empty list with the same tracks, its instance is adopted
        	// so current index and state are shared; if it holds nothing, it is given this list. A
        	// different non-empty list is left in the service untouched.
        	if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Both contain the same tracks
						playlist = servicePlaylist;
						// startPosition 0 and auto-resume off mean the next play from this list
						// starts at the beginning of the track.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}        		

				// Was a track requested before we were bound?
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}			
        	}

    		// The icons are redrawn after the bind because getShuffleMode and getRepeatMode can
    		// fall back to the service's values.
    		updateShuffleIcon(getShuffleMode());
    		updateRepeatIcon(getRepeatMode());
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName arg0) {
    		// Only the flag is cleared; audioService keeps its reference until onDestroy.
    		serviceBound = false;
    	}
	};

    // Handles cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The cache service switches to its shared data file and merges this screen's own file
    		// into it before syncCache, whose task reads the merged state.
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheBound = true;
    		audioCacheService.switchTo("audio_cache.dat");
    		audioCacheService.loadAndMerge("Audio617104_cache.dat");
    		syncCache();
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName arg0) {
    		// cacheBound false lets the next onStart bind the cache service again.
    		cacheBound = false;
    		// cacheStatusSource is dropped together with the connection.
    		cacheStatusSource = null;
    	}
	};

	@Override
	protected boolean isParentReachable() {
		// Checks against the parent key "material" through the shared static helper.
		return parentChecker.isParentReachable(this, "material");
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String [] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
   
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio617104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);	    		
    }
    
    /**
     * A swatch of -1 means no color was found, so the control bar keeps its background; the
     * foreground color still goes to applyThemeColors, where -1 restores the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Order here: views and listeners, then saved-state restore, then the playlist (built
     * directly, or requested from the manager), then volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617104_activity_title);

        // If player controls are present, access them
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
		// The null checks keep buttons already found by updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
        	button.setOnClickListener(this);
        }

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
        	button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself,
        // which saves a layout pass on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
        	themeId = MivorioTemplate.getThemeId(this);
        }

		// Check saved state for playlist/track info dialog and media info task
		boolean savedShowingTrackInfo = false;
    	if (savedInstanceState != null) {
			// savedShowingTrackInfo is also set when a lookup was in progress, so both an open
			// dialog and a pending lookup lead to maxAge 0 below.
			showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				savedShowingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
		
		Intent intent = getIntent();		
		// autoPlayTrack is read only on a fresh launch; a recreated screen keeps whatever the
		// service is already doing.
		if (intent != null && savedInstanceState == null) { // a recreated screen does not ask again
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

		autoPlayPending = false;

        // When the manager is idle, the playlist is either requested from it (expandable lists) or
        // built here from resources. When busy, only the flags are set and its broadcast supplies
        // the list later.
        if (!Audio617104_PlaylistManager.isBusy(this)) {
        	// See if list has dynamic resources, and load them
        	// (unless they've been cached within the timeout)
    		playlistExpandable = Playlist.isExpandable(this,
    				R.array.Audio617104_track_types,
    				R.array.Audio617104_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;

    			// maxAge is in milliseconds. It is 0 when the info dialog was open or pending,
    			// otherwise DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
    			long maxAge;
            	if (showingTrackInfo || savedShowingTrackInfo) {
                	maxAge = 0;
            	}
            	else {
            		maxAge = DateUtils.DAY_IN_MILLIS;
            	}
		        
            	loadPlaylist(maxAge);
    		}
    		else {
	            // A fixed list is built from four parallel resource arrays: files, titles,
	            // descriptions and types.
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	            builder.name = "Audio617104/playlist_4";
	            builder = builder
	            		.addTracks(this,
	            				R.array.Audio617104_track_files,
	            				R.array.Audio617104_track_titles,
	            				R.array.Audio617104_track_descriptions,
	            				R.array.Audio617104_track_types);
	            // The stored shuffle and repeat modes are applied to the new list so it matches
	            // the icons.
	            builder.source = PlaylistSource.AUTOMATIC;
	            builder.playbackOrder = getShuffleMode();
	            builder.repeatMode = getRepeatMode();
	            builder.ownerClassName = this.getClass().getName();
	            this.playlist = builder.build();
        		refreshPlaylistView();
    		}
        }
        else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio617104_track_types,
						R.array.Audio617104_track_files);
	        	// needRefreshAction follows expandability only on a fresh start; after recreation
	        	// its saved value is kept.
	        	needRefreshAction = playlistExpandable;
			}
        	
			// If the playlist manager is still expanding, show the refresh animation and wait
        	if (Audio617104_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        
		// Get the initial rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded once here.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
       		lastRotation = display.getRotation();
	    }

		// -1 resets accentColor to the theme default before the palette callback can supply one.
		applyThemeColors(-1);
    }

	/**
	 * An argument of -1 takes the accent from the toolbar theme's foreground color; any other
	 * value is used as the accent. Play, pause, previous, next and the time and title texts get
	 * the accent, and the shuffle and repeat icons get tintColor.
	 */
	private void applyThemeColors(int paletteAutoAccentColor) {
        if (paletteAutoAccentColor == -1) {
			// Reset accent color to default
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
			}
        }
        else {
        	accentColor = paletteAutoAccentColor;
        }
		
		// tintColor starts equal to the accent and is replaced by the theme's secondary color only
		// when the toolbar theme attribute resolves to a resource.
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
	        tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);
		}

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

		image = (ImageView) findViewById(R.id.next);
        if (image != null) {
        	image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
        	image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
        	image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

    /**
     * Lowercases EVENT_TYPE and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onStart () {
    	super.onStart();

        // Check for a player type preference change
    	playerType = PodcastPreferences.getPlayerType(this);
    	
    	// Early spawn then bind player service
    	if (!serviceBound && !bindRequested) {
    		bindRequested = true;
    		Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
    		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service is started as well as bound, so a running download outlives this
    	// screen.
    	if (!cacheBound) {
    		// Started as well as bound, so a running download outlives this screen.
    		startService(new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.START", null, this, AudioCacheService.class));
    		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}

		// Create the broadcast receiver to listen for playback status changes.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1061805.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1061805.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1061805.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1061805.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Receiver for when a ringtone has been set
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Receiver for when playlist is loaded
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

        // Draws the controls once with whatever is bound so far; onServiceConnected draws them
        // again after binding.
        updatePlayerControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();

		// Refresh playlist metadata
    	if (playlistExpandable) {
			AdHelper.refresh();

    		PlaylistStatus status = Audio617104_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(24*60*60*1000); // 24 hours cache
    		}
    	}
    }
    
    @Override
    public void onResume () {
    	super.onResume();
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onPause () {
    	super.onPause();

    	savePlaybackState();
    	retainingInstance = false;
    }
    
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
	}
	
	@Override
    public void onStop () {
		super.onStop();
		
		// Save playlist to disk if it's expandable
		if (playlistExpandable && !Audio617104_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding.
			savePlaylist();
		}

		// Stop cache syncing if it's running
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind the playback service, also while its bind is pending.
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind still pending, and both flags are reset so onStart
			// binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Clean up broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// audioCacheService is nulled with the unbind, so context menu actions fall back to
		// intents until the next bind.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Main button widgets
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
    }
    
    @Override
    public void onDestroy () {
		// The metadata task is cancelled and pendingItem dropped, so the task's callback finds no
		// pending work.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		// Discard current task/track
		pendingItem = null;

		// Clear service reference
		audioService = null;
    	super.onDestroy();
    }
        
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

    	if (pendingItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    	}

    	savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Try grabbing current scrolled position
		if (showingTrackInfo && trackInfoView != null) {
	        View view = trackInfoView.findViewById(R.id.scrollview);
	        if (view != null) {
	        	trackInfoScrollY = view.getScrollY();
	    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);	
	}

    /**
     * Seeds the manager's cached playlist with a list carrying only name, source, order, repeat
     * mode and owner, then asks the manager to expand the resource arrays into it.
     * SAVE_AFTER_EXPANDING has it write Audio617104_playlist.json afterwards, and the result comes
     * back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617104_PlaylistManager.class);

   		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      	builder.name = "Audio617104/playlist_4";
   		builder.source = PlaylistSource.AUTOMATIC;
   		builder.playbackOrder = getShuffleMode();
   		builder.repeatMode = getRepeatMode();
   		builder.ownerClassName = this.getClass().getName();
   		Audio617104_PlaylistManager.setCachedPlaylist(builder.build());
	    
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617104_track_files);
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617104_track_titles);
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617104_track_descriptions);
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617104_track_types);
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617104_playlist.json");
      	intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	// The animation is started after startService; the PLAYLIST_EXPANDED or ERROR_EXPANDING
    	// broadcast stops it.
    	startService(intent); // stopRefreshAnimation() is called in the BroadcastReceiver
    	startRefreshAnimation();
    }   
    
    /**
     * Points the adapter at the current playlist, creating it on first use, then restores scroll,
     * starts a cache sync, and performs any pending auto-play.
     */
    private void refreshPlaylistView() {
    	if (recyclerView == null) {
    		return;
    	}

        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617104));
        }
        else {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }

		// Scroll restoring comes before the cache sync so the saved row is shown while the task
		// runs.
		restoreListPosition();
		syncCache();

		// If playlist is loaded, auto-play track if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}
			else {
				// Without an auto-play request the method ends here and autoPlayPending is left as
				// it is.
				return;
			}
			autoPlayPending = false;
		}
    }

    @Override
    public final void onPlaylistItemClick(int position) {
    	if (position < 0) {
    		return;
    	}
    	
		playTrackAt(position);
    	
    	getEventName();
    	getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the local list, hands the whole list to the service, and sends the
     * play action with the index. The adapter must return an item and the service must be bound,
     * otherwise only the local index changes.
     */
    private void playTrackAt(int trackIdx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIdx);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIdx) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIdx);
	    	startService(intent);
	    	
	    	// Allow freeing the old cached title
	    	titleView = null;

	    	// If the connection is not marked bound yet, the same intent is used to bind, and
	    	// onServiceConnected later refreshes the controls.
	    	if (!serviceBound) {
				// Bind the playback service.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
	    	}
			updatePlayerControls();
		}
    }

    /**
     * A named preferences file shared by every screen that opens it, unlike the per-activity file
     * from getPreferences used for list position.
     */
    private SharedPreferences getPlayerPrefs() {
    	return getSharedPreferences("com.mivorio.dev842139.app1061805.AudioActivity", Context.MODE_PRIVATE);
    }
    
	/**
	 * Applies the mode to the service and the local list, redraws the icon, persists the name with
	 * commit, and shows the toast only for non-empty text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

    	// Save to SharedPreferences
		SharedPreferences prefs = getPlayerPrefs();
	    if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            	editor.commit();
            }
	    }
		
		if (toastText != null && toastText.length() > 0) {
			showStatusToast(toastText);
    	}
	}
	
	/**
	 * The local list is reshuffled when shuffle is chosen. The service's list is reshuffled only
	 * when hasSameOrder reports that its order differs from the local one, so one list held in
	 * both places is not shuffled twice.
	 */
	private void setShuffleMode(PlaybackOrder shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
		    if (shuffleMode == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistInService = null;
		if (audioService != null) {
			playlistInService = audioService.getPlaylist();
		}
		if (playlistInService != null) {
			playlistInService.playbackOrder = shuffleMode;
		    if (shuffleMode == PlaybackOrder.SHUFFLE) {
		    	if (playlist == null || !playlistInService.hasSameOrder(playlist)) {
		    		playlistInService.shuffle();
		    	}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save to SharedPreferences
		SharedPreferences prefs = getPlayerPrefs();
	    if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
            	editor.commit();
            }
	    }
		
		if (toastText != null && toastText.length() > 0) {
			showStatusToast(toastText);
    	}
	}
	
	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks are reached only when getPlayerPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same chain as getRepeatMode: stored value first, defaulting to SEQUENTIAL, then playlist,
	 * service, and SEQUENTIAL.
	 */
	private PlaybackOrder getShuffleMode() {
		PlaybackOrder shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			}
			else {
				shuffleMode = PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		RepeatMode repeatMode = null;
	    if (prefs != null) {
	    	String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
	    	// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
	    	// constant.
	    	repeatMode = RepeatMode.valueOf(modeName);
	    }
	    return repeatMode;
    }

    private PlaybackOrder loadShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		PlaybackOrder shuffleMode = null;
	    if (prefs != null) {
	    	String modeName = prefs.getString(PREF_PLAYLIST_MODE, PlaybackOrder.SEQUENTIAL.name());
	    	shuffleMode = PlaybackOrder.valueOf(modeName);
	    }
	    return shuffleMode;
    }

    /**
     * Starts a CacheSyncTask for the current playlist, replacing one still running.
     */
    private void syncCache() {
        // cancel(true) may interrupt the running task; the host is set before execute because
        // doInBackground reads all its state through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    private void restoreListPosition() {
		// Reads the same per-activity file savePlaybackState writes; 0 scrolls to the top when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
	    }
    }
    
    private void savePlaybackState() {
    	if (layoutManager == null) {
    		return;
    	}
    	
    	// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
    	// stored instead.
    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    	if (listIndex == -1) {
    		listIndex = 0;
    	}
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state name and current index are stored alongside the list
                    // position in one commit.
                    editor.putString("playerState", playlist.playerState.name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
            	editor.commit();
            }
	    }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
        	// Support toolbar share icon
        	MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
        }
        else {
        	// Hide share icon in toolbar
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; if an animation was requested earlier, it
        // starts now that the item exists.
        if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	    		startRefreshAnimation();
	    	}
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		// Passes the inflater and false to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenuItem != null) {
	    	SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
		    if (shuffleMenu != null) {
		    	PlaybackOrder shuffleMode = getShuffleMode();
		    	int menuItemId;
		    	if (shuffleMode == PlaybackOrder.SEQUENTIAL) {
		    		menuItemId = R.id.shuffle_mode_off;
		    	}
		    	else {
		    		menuItemId = R.id.shuffle_mode_on;
		    	}
		    	MenuItem menuItem = shuffleMenu.findItem(menuItemId);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
		    }
	    }
	    
	    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatMenuItem != null) {
	    	SubMenu repeatMenu = repeatMenuItem.getSubMenu();
		    if (repeatMenu != null) {
		    	RepeatMode repeatMode = getRepeatMode();
		    	// Repeat OFF and any unmatched mode check the off entry.
		    	int menuItemId = R.id.repeat_mode_off;
		    	switch (repeatMode) {
		    	case ONE_TRACK:
		    		menuItemId = R.id.repeat_mode_single;
		    		break;		    		
		    	case ALL_TRACKS:
		    		menuItemId = R.id.repeat_mode_all;
		    		break;		    		
		    	default:
		    		break;
		    	}
		    	MenuItem menuItem = repeatMenu.findItem(menuItemId);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
		    }
	    }
	    
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Shuffle cases leave consumed false, so the item also goes to the base class after the
    	// mode changes. The repeat cases act only when a playlist exists.
    	boolean consumed = false;
        switch (item.getItemId()) {
        
        case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
	        break;
	
        case R.id.refresh:
        	// The list position is saved before the list is expanded and redrawn.
        	savePlaybackState();
    		expandPlaylist(); // stopRefreshAnimation() is called in the BroadcastReceiver
    		getEventName();
    		getActivityTitleForAnalytics();
            consumed = true;
        	break;
        	
    	case R.id.shuffle_mode_on:
    		setShuffleMode(PlaybackOrder.SHUFFLE, null);
        	break;

    	case R.id.shuffle_mode_off:
    		setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
    		break;

    	case R.id.repeat_mode_off:
    		if (playlist != null) {
	    		setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
    		}
    		break;

    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
    		}
    		break;

    	case R.id.repeat_mode_all:
    		if (playlist != null) {
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
    		}
    		break;

    	case R.id.stop:
    		if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(intent);
    		}
            consumed = true;
    		break;

    	case R.id.share:
    		// Share text is chosen in order: the service's now-playing text (when not the no-track
    		// string) plus the uri of a remote current item; otherwise the local list's current
    		// item through buildListeningText; otherwise the app name.
    		String trackText = "";
    		if (audioService != null && audioService.hasTrack()) {
	    		String trackTitle = audioService.getNowPlayingText();
	    		if (trackTitle != null && trackTitle.length() > 0 &&
	    				!trackTitle.equals(getString(R.string.no_track))) {

		            trackText = getString(R.string.listening_to, trackTitle);
	    		}
	    		
	    		// Append the stream address if it's shareable
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null && currentItem.isRemote()) {
	    			if (trackText.length() > 0) {
	    				trackText += " ";
	    			}
		            trackText += currentItem.uri;
	    		}
 			}
    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            trackText = buildListeningText(playlist.getCurrentItem());
    		}
	    	
    		// Also reached when the service's text is the no-track string and its item is not
    		// remote.
    		if (trackText.length() == 0) {
	            trackText = getString(R.string.listening_to, MivorioTemplate.getAppName(this, themeId));
    		}

           	Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);
            consumed = true;
            break;

        default:
        	break;
	    }

    	if (!consumed) {
    		consumed = super.onOptionsItemSelected(item);
    	}
    	
    	return consumed;
    }

    /**
     * True only when both exist and the service's list has the same tracks as this one, per
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null && playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
    	// Skip invalid tracks
    	if (playlist == null || !playlist.isValidIndex(position)) {
    		return;
    	}

        AudioItem item = playlist.getItem(position);
        if (item != null) {
        	menu.setHeaderTitle(item.title);
        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
   		// The ringtone entry is offered only on devices with telephony.
   		if (ringtoneEnabled && isPhoneCapable()) {
   			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
   		}
   		if (notificationEnabled) {
   			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
   		}
   		if (alarmEnabled) {
   			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
   		}
   		if (shareEnabled) {
   			menu.add(4, position, 0, R.string.audio_context_menu_share);
   		}        
   		// The helper gets the service state only when this row is the current track of the playing
   		// list; every other row is described as Stopped.
   		CacheMenuHelper.addItems(menu, position, item, audioCacheService,
   				isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) ?
   						audioService.getState() : AudioService.PlayerState.Stopped);
	}

    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int idx = menuItem.getItemId();
		if (idx != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:
		   		if (ringtoneEnabled) {
		   			// On Android M and later, writing system settings needs a separate grant;
		   			// without it the user is sent to the settings screen, and onActivityResult
		   			// code 50 resumes the action.
		   			if (canWriteSettings()) {
		   				setAudioWithPermission(1, idx);
		   			}
		   			else {
		   				requestWriteSettings(1, idx);
		   			}
		   		}
		   		break;

			case 2:
		   		if (notificationEnabled) {
		   			if (canWriteSettings()) {
		   				setAudioWithPermission(2, idx);
		   			}
		   			else {
		   				requestWriteSettings(2, idx);
		   			}
		   		}
			    break;

			case 3:
		   		if (alarmEnabled) {
		   			if (canWriteSettings()) {
		   				setAudioWithPermission(3, idx);
		   			}
		   			else {
		   				requestWriteSettings(3, idx);
		   			}
		   		}
			    break;

			case 4:
		   		if (shareEnabled) {
		   			Intent intent = null;
		    		// Share uses the same text builder as the toolbar share, with the app name as
		    		// fallback; a missing playlist or item only shows a toast.
		    		if (playlist != null) {
			            AudioItem item = playlist.getItem(idx);
			            if (item != null) {
		    				String trackText = buildListeningText(item);
			    	    	if (trackText.length() == 0) {
			    	            trackText = getString(R.string.listening_to, MivorioTemplate.getAppName(this, themeId));
			    	    	}			    	    	
		            	    intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, trackText);
			            }
			            else {
			    	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			            }
		    		}
		    		else {
	    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		if (intent != null) {
		    	       	startActivity(intent);
		    		}
		   		}
			    break;

			case 6:
				// Look up the track and fetch its metadata
		    	if (playlist != null) {
		            AudioItem item = playlist.getItem(idx);
		            if (item != null) {
		            	// pendingItem is set before showDialog because onPrepareDialog for the
		            	// progress dialog starts the lookup for it.
		            	pendingItem = item;
		            	showDialog(PROGRESS_DOWNLOAD_INFO);
		            }
		    	}
			    break;
			    
			case 11:
				// Download in background, and launch the track
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(idx);
		            // Only downloadable, non-live items are downloaded.
		            if (item != null && item.isDownloadable() && !item.type.isLive()) {
	               		// Create a one-shot intent to play the new track when the download succeeds
	               		int requestCode = IdGenerator.next();
	               		String title = item.title;
	               		
    					Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
    					intent.putExtra(EXTRA_TRACK_INDEX, idx);
    					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					
	    		        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio617104_PlaylistManager.getPrefix());
	    		        
	    				if (title != null && ! title.isEmpty()) {
	    					intent.putExtra(EXTRA_TITLE, title);
	    				}
	    				
	    		        // A second PendingIntent, also with a fresh code, wraps the manager's load
	    		        // intent for the saved playlist file and travels inside the play intent.
	    		        Intent playlistLoadIntent = Audio617104_PlaylistManager.createLoadIntent(this, "Audio617104_playlist.json");
	    				intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
	    						PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

    					PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
    					if (pending != null) {
    						// Call the cache service directly if bound, otherwise send an intent
	                    	if (audioCacheService != null) {
	                    		audioCacheService.startDownload(item.uri, false, true, pending);
	                    	}
	                    	else {
			                    intent = new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD",
			                    		null, getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", item.uri);
			                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY", true);
			                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY_INTENT", pending);
			                    startService(intent);
	                    	}
	    					
	    					getEventName();
	    					getActivityTitleForAnalytics();
    					}
    					else {
    	    		       	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    					}
		            }
		    	}
			    break;
			    
			case 12:
				// Download in background but don't play
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(idx);
		            if (item != null && item.isDownloadable() && !item.type.isLive()) {
	                	// Add entry to cache and start downloading it
	                	if (audioCacheService != null) {
	                		audioCacheService.enqueueDownload(item.uri);
	                	}
	                	else {
		                    Intent intent = new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD",
		                    		null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", item.uri);
		                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY", false);
		                    startService(intent);
	                	}		            
		            }
		    	}
			    break;
			    
			case 13:
				// Cancel a download
		    	if (playlist != null && audioCacheService != null) {
		    		AudioItem item = playlist.getItem(idx);
		            if (item != null) {
	                	audioCacheService.cancelDownload(item.uri);
		            }
		    	}
			    break;
			    
			// Groups 14 and 15 both play the row from the start via playTrackAt.
			case 14:
				playTrackAt(idx);
				getEventName();
				getActivityTitleForAnalytics();
			    break;

			case 15:
				playTrackAt(idx);   			
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop (group 17) act only when the row is the current track of the list
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(idx)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(idx)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
		        	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
		    	break;

			case 18:
				if (audioService != null && playlist != null) {
					// For the playing track the player seeks to 0 and the cache progress is reset;
					// for any other row only the cache progress is reset, which needs the bound
					// cache service. The list is redrawn only if something changed.
					boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(idx);
					boolean dirty = false;
					
					// Reset the playback position
					if (isActiveTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
		            	if (audioCacheService != null) {
		            		audioCacheService.setProgress(playlist.getTrackUri(idx), 0);
		            	}						
						dirty = true;
					}
					else if (audioCacheService != null) {
	            		audioCacheService.setProgress(playlist.getTrackUri(idx), 0);
	            		dirty = true;
					}

			    	if (dirty) {
			    		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
			    	}
				}
				break;
				
			case 19:
				if (playlist != null) {
		    		AudioItem item = playlist.getItem(idx);
		            if (item != null) {
	                	// Delete the cached file
	                	if (audioCacheService != null) {
	                		audioCacheService.deleteCachedFile(item.uri);
	                	}
	                	else {
		                    Intent intent = new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DELETE",
		                    		null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", item.uri);
		                    startService(intent);
	                	}
		            }
				}
			    break;
			    
	        default:
	            return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

    /**
     * Stores the request before checking storage permission, so the dialog callbacks and
     * onRequestPermissionsResult know which sound and row to set. The request code is the action
     * id 1 to 3, which onRequestPermissionsResult maps back to a type.
     */
    private void setAudioWithPermission(int id, int idx) {
    	pendingRequestCode = id;
    	pendingTrackId = idx;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionRationale(
        				getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) {
                    			switch (which){
                    			case DialogInterface.BUTTON_POSITIVE:
                    	                ActivityCompat.requestPermissions(Audio617104.this,
                    	                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    	                        pendingRequestCode);
                    				break;

                    			case DialogInterface.BUTTON_NEGATIVE:
                    			default:
                    				// Cancel, any other button and dismissing the dialog all clear
                    				// the pending request.
                    				pendingRequestCode = -1;
                    				pendingTrackId = -1;
                    				break;
                    			}
                    		}
                		},
                        new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                   				pendingRequestCode = -1;
                				pendingTrackId = -1;
							}
                        });
            } 
            else {
            	// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        }
        else {
            // Permission has already been granted
            switch (id) {
            // With permission already held the sound is set now: 1 ringtone, 2 notification, 3
            // alarm.
            case 1:
            	setAudioAs(idx, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2:
            	setAudioAs(idx, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3:
            	setAudioAs(idx, RingtoneManager.TYPE_ALARM);
            	break;
            default:
            	break;
            }
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
	}
    
    /**
     * The same click listener is used for both buttons and tells them apart by the button code it
     * receives.
     */
    private void showPermissionRationale(String message,
    		DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    
	@Override
    public void onRequestPermissionsResult(int id,
            String[] permissions, int[] grantResults) {

		switch (id) {
		case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAudioAs(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
            }
			break;

		case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAudioAs(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;

		case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAudioAs(pendingTrackId, RingtoneManager.TYPE_ALARM);
            }
			break;

		default:
            super.onRequestPermissionsResult(id, permissions, grantResults);
			break;
		}

		// Reset pending transaction
		pendingRequestCode = -1;
		pendingTrackId = -1;
    }
    
    /**
     * Always shows the explanation first; OK opens this app's page in the system write-settings
     * screen with request code 50.
     */
    private void requestWriteSettings(int id, int idx) {
    	pendingRequestCode = id;
    	pendingTrackId = idx;

    	showPermissionRationale(
    			getString(R.string.write_settings_permission_request),
    			new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			switch (which) {
            			case DialogInterface.BUTTON_POSITIVE:
            				// Launch the activity that manages the permission
            				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            				// The package uri makes the settings screen open directly on this
            				// app's entry.
            				intent.setData(Uri.parse("package:com.mivorio.dev842139.app1061805"));
            				startActivityForResult(intent, 50);
            				break;

            			case DialogInterface.BUTTON_NEGATIVE:
            			default:
            				pendingRequestCode = -1;
            				pendingTrackId = -1;
            				break;
            			}
            		}            		
        		},
                new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
           				pendingRequestCode = -1;
        				pendingTrackId = -1;
					}
                });
	}
	
	/**
	 * Below Android M, WRITE_SETTINGS is granted at install, so true is returned without asking.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		else {
			writeSettings = true;
		}
		
		return writeSettings;
	}
    
    /**
     * Called when the track info task is complete; fills in the
     * track info fields and shows the track info dialog.
     */
    void onTrackInfoReady(final AudioItem item, final PlaylistResult result) {
    	// The task and pending item are cleared at once. The dialog work is posted to the handler,
    	// so it runs on the main thread whichever thread calls this method.
    	infoTask = null;
    	pendingItem = null;
    	
    	if (handler != null) {
        	// Form content on next UI thread cycle
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DOWNLOAD_INFO);

					// A null result, or the very instance PlaylistResult.empty() returns, counts
					// as no metadata, since the check compares references.
					if (result != null && result != PlaylistResult.empty()) {
				    	String lineSeparator = System.getProperty("line.separator");

						// With a song title the dialog title stacks both names, for example "Jazz
						// Radio", a blank line, then "Blue Train"; without one it is just the item
						// title.
						if (result.getSongTitle().length() > 0) {
				    		trackInfoTitle = item.title + lineSeparator + lineSeparator +
				    				result.getSongTitle();
						}
						else {
						    trackInfoTitle = item.title;
						}
						
				    	// Metadata was found
			    		trackInfoShoutcast =
			    				getString(result.streamStatus == 0 ?
			    						R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
						        		getString(R.string.metadata_current_listeners,
						        				result.currentListeners, result.uniqueListeners) + lineSeparator +
			        					getString(R.string.metadata_peak_listeners,
			        							result.peakListeners) + lineSeparator +
			        					getString(R.string.metadata_max_listeners,
			        							result.maxListeners) + lineSeparator +
			        							getString(R.string.metadata_bitrate,
			        									result.bitrate) ;
					}
					else {
				    	// No metadata was found, just show name
			    		trackInfoTitle = item.title;

			        	trackInfoShoutcast = "";
				    }

		    		// Artist, album and year are blanked here, so onPrepareDialog hides those
		    		// sections; only the description comes from the item.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
				    trackInfoDescription = item.description; // may be empty
				    trackInfoScrollY = 0;

			    	showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
	    }
    }

    /**
     * A null uri is never new, so a live item without a uri skips the status lookup.
     */
    private boolean isNewStreamUri(String uri) {
    	return (uri != null && !uri.equals(lastFailedStreamUri));
    }

    /**
     * Ends the lookup and blanks every track info field, so nothing carries over from the track
     * shown before.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Fills an open info dialog's views from the fields, as onPrepareDialog does when it shows.
     */
    void refreshTrackInfoViews() {
        // Does nothing until the info dialog has been created once.
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * Drops the last info dialog, so showDialog(DIALOG_TRACK_INFO) builds a fresh one for this track.
     */
    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog, so the next showDialog calls onCreateDialog
        // again with a newly inflated view.
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoDialog = null;
    }

	/**
	 * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
	 * before each showing; content is therefore filled there, not here.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated without a parent because the AlertDialog hosts the view; trackInfoView is
			// kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
			
			android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        // Both closing paths clear showingTrackInfo, so the dialog is not
					        // restored after recreation and the saved scroll offset is not
					        // refreshed.
					        showingTrackInfo = false;
						}
	    			})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					    	showingTrackInfo = false;
						}
	 	    		})
	    			.create();
			trackInfoDialog = dialog;
			break;

		case PROGRESS_DOWNLOAD_INFO:
			// Indeterminate because the tasks report no progress. Cancelling it cancels the
			// running task and drops the pending item.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(
					R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			    	// If no task has started yet, cancelling closes the dialog but leaves
			    	// pendingItem set.
			    	if (infoTask != null) {
			    		infoTask.cancel(true);
			    		infoTask = null;

						// Throw out item so it is no longer considered pending
			    		pendingItem = null;
						removeDialog(PROGRESS_DOWNLOAD_INFO);
			    	}
				}
	    	});
			break;
		default:
			dialog = super.onCreateDialog(id);
        	break; 
		}
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
    	case DIALOG_TRACK_INFO:
        	// Views are filled only while showingTrackInfo is set; otherwise the dialog keeps its
        	// previous text.
        	if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    		textView.setText(trackInfoTitle);
	    			}
	    			else {
			    		textView.setText(getString(R.string.track_has_no_title));
	    			}
				}

				// Each optional section is a heading, a divider line and a text view, shown
				// together when its string is non-empty and hidden with GONE otherwise; artist,
				// album, year, status and description follow the same pattern.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll restore is posted to the ScrollView so it runs after layout;
						// before layout there is no content height and the offset would be
						// clamped.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
        	}
    		break;
    		
    	// The Activity also prepares managed dialogs it restores after recreation, so a
    	// pendingItem restored in onCreate starts a fresh lookup here.
    	case PROGRESS_DOWNLOAD_INFO:
    		// Kick off the async info task
        	if (pendingItem != null) {
        		final AudioItem item = pendingItem;

               	// A live stream is fetched only if its uri differs from lastFailedStreamUri. Otherwise the
               	// dialog closes at once and the basic info is shown.
               	if (item.type.isLive()) {
               		if (isNewStreamUri(item.uri)) {
						// The helper also keeps a failed status page's stream in lastFailedStreamUri.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio617104ItemCallback(this, item));
						infoTask = streamInfoTask;
	                	streamInfoTask.execute(item.uri);
	                	return;
               		}
               		// No page update due, just display basic info
               		onTrackInfoReady(item, PlaylistResult.empty());
                }
                else {
					// The helper shows the artist, album and year the lookup found.
					InfoTask.Callback infoTaskHandler = new Audio617104DialogCallback(this, item);

					// Asset files are opened through the asset manager, with the playlist folder
					// as prefix when one is set; for example folder "music" and uri "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskHandler);
						infoTask = assetInfoTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetInfoTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask =  null;
							pendingItem = null;
	                        // Remove ProgressDialog on next UI tick
 	                        handler.post(new Runnable() {
 	                        	@Override
	                			public void run() {
	                				onTrackInfoReady(item, PlaylistResult.empty());
	                			}
	                		});
						}
					}
					else {
						// Anything else is treated as a remote file, and the task receives its
						// uri.
						InfoTask remoteInfoTask = new RemoteInfoTask(infoTaskHandler);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
               	}
        	}
        	else {
        		// No pending item: remove the dialog on the next UI tick
	            handler.post(new Runnable() {
	            	@Override
	            	public void run() {
			    		removeDialog(PROGRESS_DOWNLOAD_INFO);
	            	}
	            });
        	}
    		break;

    	default:
    		break;
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            // Write settings permission check
    		if (canWriteSettings()) {
	    		if (pendingRequestCode != -1 && pendingTrackId != -1) {
	    			setAudioWithPermission(pendingRequestCode, pendingTrackId);
	    		}
    		}
    		else {
	           	pendingRequestCode = -1;
				pendingTrackId = -1;
    		}
    		break;
        default:
        	break;
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE disables ringtone
	 * setting.
	 */
	private boolean isPhoneCapable()
	{
	    TelephonyManager androidPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return (androidPhone == null || androidPhone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	private void setAudioAs(int idx, int type) {
		// Each failure shows a toast: no mounted storage, no playlist, bad index, or a live
		// stream. A ringtone on a device without telephony is refused as well. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (isStorageMounted()) {
   			if (playlist != null) {
   				AudioItem item = null;
   				if (playlist.isValidIndex(idx)) {
		            item = playlist.getItem(idx);
   				}
	            if (item != null) {
	            	if (item.type.isLive()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(type)),
	            				Toast.LENGTH_LONG).show();
	            	}
	            	else {
	            		// Reject ringtone on devices without telephony
	            		if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
	    		    		Intent intent = new Intent(this, SetRingtoneService.class);
	    		    		intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_ITEM", item);
	    		    		intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    		    		intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_TYPE", type);
	    		    		startService(intent);
	            		}
	            		else {
		            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		            				Toast.LENGTH_LONG).show();
	            		}
	            	}	
	            }
	            else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item,
	            			Toast.LENGTH_LONG).show();
	            }
   			}
   			else {
            	Toast.makeText(this, R.string.error_no_playlist,
            			Toast.LENGTH_LONG).show();
   			}
        }
        else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        			getAudioTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
    
	/**
	 * Throws for any other type; setAudioAs is called only with the three RingtoneManager
	 * constants handled here.
	 */
	private String getAudioTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; a read-only mount is treated as unavailable.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Wraps title plus available metadata in the listening_to string. For example title "Song",
     * album "LP", no artist and year "1999" give "Song (LP, 1999)", followed by a space and the
     * uri when the item is remote. Without a title, the bare uri is used; a null item gives an
     * empty inner text.
     */
    private String buildListeningText(AudioItem audioItem) {
		String trackText = "";

		// Compile saved item metadata
        if (audioItem != null) {
        	String trackTitle = audioItem.title;
        	String albumName = audioItem.album;
        	String artistName = audioItem.artist;
        	String yearString = audioItem.year;
        	boolean hasTrackTitle = (trackTitle != null && trackTitle.length() > 0);
        	boolean hasAlbumName = (albumName != null && albumName.length() > 0);
        	boolean hasArtistName = (artistName != null && artistName.length() > 0);
        	boolean hasYearString = (yearString != null && yearString.length() > 0);

    		if (hasTrackTitle) {
		    	trackText = trackTitle;
		    	if (hasAlbumName || hasArtistName || hasYearString) {
	       			trackText += " (";
	       			if (hasAlbumName) {
		    			trackText += albumName;
		    			if (hasArtistName) {
		    				trackText += ", " + artistName;
		    				if (hasYearString) {
				    			trackText += ", " + yearString;
		    				}
		    			}
		    			else if (hasYearString) {
			    			trackText += ", " + yearString;
		    			}
	       			}
	       			else if (hasArtistName){
		    			trackText += artistName;
		    			if (hasYearString) {
			    			trackText += ", " + yearString;
		    			}
	       			}
	       			else if (hasYearString) {
		    			trackText += yearString;
	       			}
	       			trackText += ")";
		    	}

	    		// Append the stream address if it's shareable
	    		if (audioItem.isRemote()) {
	    			if (trackText.length() > 0) {
	    				trackText += " ";
	    			}
		            trackText += audioItem.uri;
	    		}
    		}
    		else if (audioItem.uri != null && audioItem.uri.length() > 0) {
		    	trackText = audioItem.uri;
   			}
		}
        
        return getString(R.string.listening_to, trackText);
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		// startPosition is reset, but auto-resume is left as the service has it.
		    		audioService.startPosition = 0;

			        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		        	startService(intent);
		        	getEventName();
		        	getActivityTitleForAnalytics();
		    	}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(intent);
				}
		    } else if (viewId == R.id.stop) {
		    	if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(intent);
		    	}
		    } else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			    }
			    else if (playlist != null) {
			    	playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    }
	            else {
	    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			    }
			    else if (playlist != null) {
			    	playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    }
	            else {
	    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}

		}
	}

   /**
    * If the menu item does not exist yet, the request is remembered in progressWhenReady and
    * onCreateOptionsMenu calls this again once it does.
    */
   private void startRefreshAnimation() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    		progressWhenReady = false;
    	}
    	else {
    		progressWhenReady = true;
    	}
	}
    
	/**
	 * Clears the progress action view and any remembered request, whether or not the menu exists.
	 */
	private void stopRefreshAnimation() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    	}
    	progressWhenReady = false;
	}

	/**
     * Update the button controls and progress slider based on
     * the player state from playback service.
     */
    private void updatePlayerControls() {
    	// When the service is missing or plays another list, the bar is reset to zeros and the
    	// no-track title, blinking stops, and the rows redraw. Otherwise it mirrors the service's
    	// position, duration and title, and starts the one-second progress loop while playing.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
   	    	if (audioService == null || !isPlayingCurrentPlaylist()) {
	   	    	// Reset controls, no track of this playlist is active
            	seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	            updatePlayPauseButtons(false);
		    	setCurrentTimeText("0:00");
		    	setTotalTimeText("0:00");
		    	setTrackTitleText(getString(R.string.no_track));        	
	
	    		stopBlink();
	    		
	    		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	    	}
	    	else {
	    		seekBar.setEnabled(true);
            	if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());
	            	// The title is rewritten only when the view was dropped, nothing was recorded,
	            	// or the no-track text is showing, so a newer broadcast title is not
	            	// overwritten.
	            	if (titleView == null || statusText == null ||
	            			statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitleText(audioService.getNowPlayingText());
		    		}
	            	int pos = audioService.getPosition();            
	                // Position and duration of -1 are shown as 0:00.
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
		            	setCurrentTimeText(TimeFormatter.format(pos));
	                }
	                else {
	                    seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
	                }
	            	int dur = audioService.getDuration();
	                if (dur != -1) {
	                	setTotalTimeText(TimeFormatter.format(dur));
	                }
	                else {
	                	setTotalTimeText("0:00");
	                }
	        	    if (audioService.isPlaying()) {
	  		        	// progressUpdater reposts itself every 1000 ms while the service is
	  		        	// playing.
	  		        	seekBar.postDelayed(progressUpdater, 1000);            	    	
	            	}
            	}
            	else {
    	            seekBar.setProgress(0);
            	}
            	
    	        // A new listener is set on every call. Only drags by the user seek, and only while
    	        // this list is playing; the time label follows the drag either way.
    	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    	            @Override
    	            public void onStartTrackingTouch(SeekBar seekBar) {
    	            }

    	            @Override
    	            public void onStopTrackingTouch(SeekBar seekBar) {
    	            }

    	            @Override
    	            public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
    	                if (fromUser && audioService != null) {

    	                	// Only seek if this playlist is the one playing
	    	        	   	if (isPlayingCurrentPlaylist()) {
	    	        	   		audioService.seekTo(seekPos);
	    	        	   	}
    	        	    	setCurrentTimeText(TimeFormatter.format(seekPos));
        	            }
        	        }
            	});
            	
        	    updatePlayPauseButtons(audioService.isPlaying());
	    	}
    	}
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.action.LOAD",
        		null, this, Audio617104_PlaylistManager.class);
  	    intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617104_playlist.json");
	    intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	    startService(intent);
	}
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.action.SAVE",
        		null, this, Audio617104_PlaylistManager.class);
  	    intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617104_playlist.json");
	    // The list is placed in the manager's shared cache before the SAVE intent starts, because
	    // the manager writes that cached instance.
	    Audio617104_PlaylistManager.setCachedPlaylist(playlist);
	    startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
    	// Playing counts only when the service plays this list; exactly one of play and pause is
    	// visible.
    	isPlaying = (isPlaying && isPlayingCurrentPlaylist());
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (isPlaying) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (isPlaying) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

    private void updateShuffleIcon(PlaybackOrder shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Shuffle on only recolors the current drawable with the accent; off also restores the
			// standard shuffle drawable with the tint color.
			switch (shuffleMode) {
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			// One-track uses the repeat-one drawable, all-tracks the plain repeat drawable, both
			// in the accent color; off and any other mode use the plain drawable in tintColor.
			switch (repeatMode) {
			case ONE_TRACK:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
	    	case OFF:
	    		repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

    private void showStatusToast(String toastText) {
		// Null or empty text is ignored, so receivers can pass an extra that may be absent.
		if (toastText != null && toastText.length() > 0) {
	        if(statusToast == null){
	            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        statusToast.setText(toastText);
	        statusToast.show();
		}
    }

    private void setTotalTimeText(String text){
    	// Both time setters find their view on first use and do nothing while the layout lacks it.
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }

    private void setCurrentTimeText(String text){
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    private void setTrackTitleText(String text){
    	// The text is recorded even when the view is absent, so it is saved in the instance state
    	// and compared in updatePlayerControls.
    	statusText = text;
    	
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
    	if (titleView != null) {
    		titleView.setText(text);
    	}
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlink() {
   		// Blinking is stopped only when the time view exists; the label is forced visible
   		// afterwards whichever phase it was in.
   		if (blinkController != null && currentTimeView != null) {
   			blinkController.stop();
   			currentTimeView.setVisibility(View.VISIBLE);
   		}
    }

    // Starts blinking the current time (used while paused)
    private void blinkCurrentTime() {
    	// Used while paused; stopBlink ends it on play, prepare, stop, or when another list is
    	// playing.
    	if (blinkController != null) {
    		blinkController.start();
    	}
    }

    /**
     * Finds the seek bar if onStop cleared it, then zeros it and the time label.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }

    /**
     * The cache service maps the stored file name to a path, and the file must exist on disk; an
     * unbound service or an empty name gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
    	return audioCacheService != null && fileName != null && fileName.length() > 0 &&
    			new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping its current track if it's the same list
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's list already matches, only the player state is copied. If it differs
		// but has the same tracks, the service's current track is located in the new list by
		// index, then item, then uri. A list with other tracks is left in the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareCompare runs before every matches call here; keep that order if the
				// comparison moves.
				Playlist.prepareCompare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
			    	int trackId = servicePlaylist.getCurrentIndex();
			    	// The service's index is used unless it is -1 or points at a different item
			    	// than the one the service is playing; then the new list is searched instead.
			    	if (trackId == -1 ||
			    			!AudioItem.areSame(servicePlaylist.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackId = newPlaylist.indexOf(currentItem);
							if (trackId == -1) {
								trackId = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackId = -1;
						}
			    	}
			    	// A search that finds nothing gives -1, and the new list keeps its own current
			    	// index.
			    	if (newPlaylist.isValidIndex(trackId)) {
			    		newPlaylist.setCurrentIndex(trackId);
			    	}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no list at all gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

   /**
    * Repeats every 1000 ms while the service plays and stops on its own once it pauses or stops;
    * play, broadcasts or updatePlayerControls start it again.
    */
   private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // A position of -1 is passed on, and SeekBar clamps it to 0.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Only loop while playing
                    if (audioService.isPlaying()) {
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
   };
  
    // Syncs the cache status of the playlist's tracks
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
    	/**
    	 * Set by syncCache before execute; doInBackground reads the host's playlist and services
    	 * through it.
    	 */
    	Audio617104 host;
    	
		@Override
		protected Boolean doInBackground(Object... args) {
			boolean changed = false;
			
			if (host.playlist != null && host.audioCacheService != null) {
				// Both policy flags are read once for the whole pass.
				boolean keepCache = CachePolicy.canCache();
				boolean resumeDownloads = CachePolicy.isResumeEnabled();
				
				if (host.audioService != null) {
					boolean playingPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is compared instead of the
					// service's item.
					AudioItem songPlaying = playingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					
					int songCount = host.playlist.size();
					for (int i = 0;  i < songCount && ! isCancelled(); i++) {
	                    AudioItem item = host.playlist.getItem(i);
	                    if (item == null) {
	                    	continue;
	                    }
	                    
						String audioFileUrl = item.uri;
						boolean songSelected = item.isSameTrack(songPlaying);	
						
						// Sync file status to persistent cache
						if (host.audioCacheService.containsItem(audioFileUrl)) {
							CacheItem cacheItem = host.audioCacheService.getItem(audioFileUrl);
							// A kept item whose file is missing, or whose caching is disabled, is
							// marked not downloaded. A downloaded, non-kept item is confirmed when
							// its file exists and reset to NONE otherwise, and both count as a
							// change.
							if (cacheItem.keep) {
								// Item is flagged to be kept
								if (!(keepCache && host.isCachedFileAvailable(cacheItem.fileName))) {
									host.audioCacheService.setDownloaded(audioFileUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (keepCache && host.isCachedFileAvailable(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(audioFileUrl, true);
								}
								else {
									host.audioCacheService.setStatus(audioFileUrl, CacheState.NONE);
								}
								changed = true;
							}
							
							CacheState state = cacheItem.state;
							// If enabled, requeue downloads that were never started
							if (resumeDownloads && state == CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLive()) {
									host.audioCacheService.enqueueDownload(item.uri);
								}
							}
							// If item was playing or streaming, but isn't anymore, stop it
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// An entry left in PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (!playingPlaylist || !songSelected) {
									host.audioCacheService.setStatus(audioFileUrl, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Sync the status of the current track with the service
						if (playingPlaylist && songSelected) {
							if (host.audioService.isPlaying()) {
								CacheState state = CacheState.PLAYING;
								if (host.audioService.isStreaming()) {
									state = CacheState.STREAMING;
								}
								host.audioCacheService.setStatus(audioFileUrl, state);
								changed = true;
							}
							else if (host.audioService.isPaused()) {
								host.audioCacheService.setStatus(audioFileUrl, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					int songCount = host.playlist.size();
					for (int i = 0;  i < songCount && ! isCancelled(); i++) {
	                    AudioItem item = host.playlist.getItem(i);
	                    if (item == null) {
	                    	continue;
	                    }
	                    
						String audioFileUrl = item.uri;
						if (host.audioCacheService.containsItem(audioFileUrl)) {
							CacheItem cacheItem = host.audioCacheService.getItem(audioFileUrl);
							if (cacheItem.keep) {
								// Item is flagged to be kept
								if (!(keepCache && host.isCachedFileAvailable(cacheItem.fileName))) {
									host.audioCacheService.setDownloaded(audioFileUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (keepCache && host.isCachedFileAvailable(cacheItem.fileName)) {
									host.audioCacheService.setDownloaded(audioFileUrl, true);
								}
								else {
									host.audioCacheService.setStatus(audioFileUrl, CacheState.NONE);
								}
								changed = true;
							}
						}
					}					
				}
			}
			
			return changed;
		}
    	
		@Override
    	protected final void onCancelled() {

    	}
    	
		@Override
    	protected final void onPostExecute(Boolean changed) {
    		// A cancelled task never redraws, and neither does a pass with no changes.
    		if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		}
    	}
    }

    // The service fires broadcasts as state changes. The receiver
    // updates the button bar controls based on the broadcast.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this list. The action picks the
         * update: player state, seek position, now-playing text, or an error message in the title.
         */
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

		 	if (!isPlayingCurrentPlaylist()) {
        		return;
        	}
        	
            if ("com.mivorio.dev842139.app1061805.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button and zeroes the time before the track starts.
                case Preparing:
            		if (audioService != null) {
    			    	setTrackTitleText(audioService.getNowPlayingText());
            		}
				    updatePlayPauseButtons(true);
					stopBlink();
	    			if (seekBar != null) {
	        	    	seekBar.setProgress(0);
	    			}
		    		setCurrentTimeText("0:00");
                	break;
                case Stopped:
                	resetProgress();
        			updatePlayPauseButtons(false);
    	    		stopBlink();
    			    // A stop blanks the title, unless the no-track text is already showing.
    			    if (statusText != null  &&
    			    		! statusText.equals(getString(R.string.no_track))) {
				    	setTrackTitleText("");
    			    }
                    break;
                case Playing:
            	    // Playing redraws the whole bar, which also restarts the progress loop.
            	    updatePlayerControls();
    			    updatePlayPauseButtons(true);
   					stopBlink();
                    break;
                case Paused:
    			    updatePlayPauseButtons(false);
    			    blinkCurrentTime();
                    break;
                default:
                	break;
                }
	    		// Every state change redraws the rows, since the adapter shows each row's play
	    		// state.
	    		RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
            } else if ("com.mivorio.dev842139.app1061805.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
		            int seekPos = intent.getIntExtra("com.mivorio.dev842139.app1061805.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPos);
			    	setCurrentTimeText(TimeFormatter.format(seekPos));
	    		}
	        } else if ("com.mivorio.dev842139.app1061805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.NOW_PLAYING_TEXT");
		    	// Empty text shows the no-track string; a non-empty text arriving while the
		    	// service is stopped blanks the title, matching the Stopped case.
		    	if (text == null || text.length() == 0) {
		    		text = getString(R.string.no_track);
		    	}
		    	else {
				    if (audioService != null &&
				    		audioService.getState() == PlayerState.Stopped &&
				    		statusText != null  &&
				    		! statusText.equals(getString(R.string.no_track))) {
				    	text = "";
				    }
		    	}
		    	
		    	setTrackTitleText(text);
	        } else if ("com.mivorio.dev842139.app1061805.broadcast.TRACK_CHANGED".equals(action)) {
		    } else if ("com.mivorio.dev842139.app1061805.broadcast.ERROR".equals(action)) {
				// Errors replace the track title instead of opening a dialog.
				String message = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE");
		    	if (message != null) {
		    		setTrackTitleText(message);
		    	}
	        }
		}
	}
    
    /**
     * Shows the broadcast's error message, if any, then redraws the rows so their download state
     * is current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed download or delete tells why; any change redraws the rows' download state.
			showStatusToast(intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE"));
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    // Receives the results of setting a ringtone/alarm/notification sound
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

    // Load/save playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the playlist with the manager's cached list, keep the
         * stored modes, and give it to the service. NOT_LOADED falls back to expanding;
         * ERROR_EXPANDING only stops the animation.
         */
        @Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list; a
                // service without a list counts as playing it.
                boolean serviceIsPlayingCurrentList = (audioService != null &&
    	        		(audioService.getPlaylist() == null ||
    	        		audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the list is replaced, so the loaded list takes the stored
				// choices and not its own.
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();

				// Replace staging list with the loaded list
		        Playlist listFromDisk = Audio617104_PlaylistManager.getCachedPlaylist();
				if (listFromDisk != null) {
		    		playlist = listFromDisk;
		    		playlist.repeatMode = repeatMode;
		    		playlist.playbackOrder = shuffleMode;
		    		updateServicePlaylist(playlist);
			        refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
			        // The loaded list is written back to disk after it has been adopted.
			        savePlaylist();
			        
					if (serviceIsPlayingCurrentList) {
			        	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

		            updatePlayerControls();
		            // When the service is paused on this list, the time label starts blinking
		            // again.
		            if (audioService != null && isPlayingCurrentPlaylist() &&
		    				audioService.getState() == PlayerState.Paused) {
		            	blinkCurrentTime();
		    		}
				}
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A list that could not be loaded is rebuilt by expanding the resource arrays.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingCurrentList = (audioService != null &&
    	        		(audioService.getPlaylist() == null ||
    	        		audioService.getPlaylist().isSamePlaylist(playlist)));
 				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();

 				// Retrieve expanded list
           		Playlist listUpdatedFromWeb = Audio617104_PlaylistManager.getCachedPlaylist();
				// No save follows here, since expandPlaylist asked the manager to save after
				// expanding.
				if (listUpdatedFromWeb != null) {
					// Replace staging list
		    		playlist = listUpdatedFromWeb;
		    		playlist.repeatMode = repeatMode;
		    		playlist.playbackOrder = shuffleMode;
		    		updateServicePlaylist(playlist);
			        refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
			        
					if (serviceIsPlayingCurrentList) {
			        	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when no expanded list was available.
				stopRefreshAnimation();
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617104.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
	            	// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
	            	// view.
	            	switch (PlaylistStatus.valueOf(statusString)) {
	            	case ERROR_EXPANDING:
						stopRefreshAnimation();
	            		break;
	            	case ERROR_LOADING:
	            		break;
	            	case ERROR_SAVING:
					default:
	            		break;
	            	}
            	}
	        }
		}
	}
}
