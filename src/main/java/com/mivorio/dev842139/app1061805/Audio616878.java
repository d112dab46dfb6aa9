/*
 * Runs a screen that lists the tracks of one playlist above a bar of player controls, and drives
 * playback by sending intents to AudioService while reading live state from the bound service
 * instance. onStart binds AudioService for playback and AudioCacheService for downloads, and
 * registers four local broadcast receivers; onStop undoes all of it. Those receivers bring player
 * state, playlist-manager results and cache changes back into the views. An expandable playlist is
 * loaded, expanded and saved in the background by Audio616878_PlaylistManager, which returns the
 * result through its static current playlist and a broadcast. Context-menu actions set ringtones
 * after a settings and storage permission round trip, manage cached downloads, or open a
 * track-info dialog filled by a background lookup, and CacheSyncTask reconciles each track's cache
 * entry with the files on disk and the service's state.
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
import android.support.v7.app.AlertDialog;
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

/**
 * The main Audio activity for the Audio template: a track list with player controls.
 */
public class Audio616878 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static final boolean AUTO_START_ENABLED = true;
    /**
     * Static, so every instance of this activity shares it. In the code shown, only
     * isParentReachable uses it.
     */
    private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set in onCreate. Every receiver below is registered and unregistered through it, so the
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these four receivers is null while unregistered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds at most one running task. syncCache cancels the previous task before starting a new
     * one, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated audio_track_info layout, created in onCreateDialog(2). onPrepareDialog
     * fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track-info dialog instance. refreshTrackInfoViews uses it to re-run onPrepareDialog(2)
     * while the dialog is open, and prepareTrackInfoDialog clears it.
     */
    private Dialog trackInfoDialog;
    /**
     * -1 means no theme has been resolved yet. onCreate fills it once, and the share actions pass
     * it to MivorioTemplate.getAppName when they build fallback text.
     */
    int toolbarTheme = -1;
    /**
     * Last toolbar color reported by onToolbarSwatchReady. It is applied as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTitleText, which records it even if the title view is missing. It
     * is saved in the bundle, and updatePlayerUi and the Stopped handling compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy.
     * Nearly every method checks it for null, because it stays unset until the asynchronous bind
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set to true only in the cache connection's onServiceConnected. onStop and
     * onServiceDisconnected set it back to false.
     */
    private boolean cacheBound;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState saves it only while the dialog is
     * showing, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. They are saved and restored across recreation, so a
     * reopened dialog shows the same content without a new lookup.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
    trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means a lookup is under way: onCreate reads
     * its presence from the bundle as the signal to wait for track info, and onPrepareDialog(3)
     * starts the lookup for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoLoaded clears it when results arrive.
     */
    InfoTask trackInfoLoader;
    /**
     * Compared by isNewStreamUri so that a live stream already recorded here is not queried again.
     * volatile makes a write from another thread visible to the UI thread's read. It is kept
     * across recreation under the bundle key "LastBad7Html".
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the resource arrays describe a playlist that Audio616878_PlaylistManager must
     * expand. It decides whether onCreate, onRestart and onStop load, expand or save through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshPlaylistAdapter plays index 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu runs, or when the menu drops
     * the item, and then startRefreshAnimation can only record a request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-spinner request made while refreshItem was still null.
     * onCreateOptionsMenu starts the spinner when it finds this flag set. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK button and cancel
     * listener set it to false, and onPrepareDialog(2) fills views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance
     * (onServiceConnected) or by the playlist manager's result (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    private CacheStatusSource cacheStatusSource;
    /**
     * The seek bar and title views are cached lookups. onStop clears seekBar and titleView, so the
     * next updatePlayerUi or setTitleText finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Both are -1 when nothing is pending. They hold the menu group (1 ringtone, 2 notification, 3
     * alarm) and the track index across the permission dialogs and the system settings screen, and
     * every outcome sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so each new status message replaces the text of the same toast.
     */
    private Toast statusToast = null;
    /**
     * Starting tint for the controls. applyThemeColors replaces it once a theme or swatch color is
     * available.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound becomes true when the connection arrives, and bindPending becomes true as soon
     * as bindService is called. onStart binds only when both are false, so a bind that has not yet
     * connected is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches, all true here. The first four decide which items the track context menu
     * offers and which it acts on. optionsShareEnabled decides whether the options menu keeps its
     * share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Handler used to post dialog updates back to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Phase of the paused-time blink. The tick runnable flips it each time it runs.
     */
    private boolean timeBlinkOn = false;
    /**
     * BlinkController calls this runnable to toggle the current-time text while playback is
     * paused. It starts when the service reports Paused, and stopTimeBlink stops it and forces the
     * text visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText. Until then a tick changes
            // nothing and leaves the phase as it is.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after being applied, so the ticks alternate: a false phase hides the
                // text, then a true phase shows it again.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the literal "material" through, and returns whatever the shared helper decides
        // about navigating up.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities, read from the string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616878_activity_title);
    }

    private static String getEventName() {
        // Gives "audio_event", the lowercase type name with a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service instance and a local playlist both exist and isSamePlaylist
        // matches them. Most UI updates require it, so playback of some other playlist does not
        // move these controls.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Left empty, so it adds no handling of its own when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called through the base class hook to set audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and the list, restores saved UI state, then obtains a playlist. It
     * either asks the playlist manager to load or expand one, or builds one directly from the
     * resource arrays. The services are bound later, in onStart, so the service instance is always
     * null here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616878_activity_title);
        // The control bar is a ViewStub that is swapped for the music_controls layout. With NO_ID
        // as the inflated id, the inflated root keeps whatever id that layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These fields start out null on a first onCreate. They are cached here so
        // updatePlayPauseButtons can switch visibility without looking them up again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all report to onClick, which tells them apart by view id.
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

        // The layout must contain R.id.recycler, because this line and later adapter calls use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when only the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the theme only while the sentinel -1 is still set.
        if (toolbarTheme == -1) {
            toolbarTheme = MivorioTemplate.getThemeId(this);
        }

        // Set when a lookup was still running at save time. The playlist load below then passes a
        // maximum age of 0 instead of a day.
        boolean waitForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match the ones written in onSaveInstanceState.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                waitForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text at once, so the bar does not flash empty while the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we were passed an intent specifying which track to
        // automatically start
        Intent launchIntent = getIntent();
        // The launch intent is read only on a fresh start. After recreation, any requested track
        // has already been handled or dropped.
        if (launchIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. onServiceConnected or refreshPlaylistAdapter uses a
            // valid index, then resets it. A recreated screen does not ask again.
            pendingAutoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Every new instance starts with no pending play-first-track request.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, for example work started by a previous
        // instance, this screen waits for that broadcast instead of starting another job.
        if (!Audio616878_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616878_track_types,
                    R.array.Audio616878_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. The manager answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver start an
                // expansion.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                // While the info dialog is open or a lookup is pending, the load asks for a
                // maximum age of 0.
                if (showingTrackInfo || waitForTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // expandAndLoadPlaylist uses the same name and settings.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio616878/playlist_0";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio616878_track_files,
                        R.array.Audio616878_track_titles,
                        R.array.Audio616878_track_descriptions,
                        R.array.Audio616878_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences. Since playlist is still
                // null here, the fallbacks are the service (also null) and then the defaults.
                tracksBuilder.playbackOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                // Installs the adapter now. Autoplay cannot happen yet because audioService is
                // null, so a requested track is left for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored playlistExpandable and needRefreshAction are kept, and
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio616878_track_types,
                        R.array.Audio616878_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only for an expansion, not for a plain load. If the menu does
            // not exist yet, startRefreshAnimation records the request for onCreateOptionsMenu.
            if (Audio616878_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 selects the theme-derived colors, because no toolbar swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Computes accentColor for active elements and indicatorColor for inactive shuffle and repeat
     * indicators, then tints every control. Passing -1 means "derive from the theme". Because -1
     * is also 0xFFFFFFFF (opaque white), passing that color takes the theme path too.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A zero attribute id means the theme does not define toolbar_theme, so accentColor
            // keeps its previous value.
            if (themeAttr != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeAttr));
            }
        } else {
            accentColor = themeColor;
        }

        // indicatorColor defaults to the accent. When the theme resolves, it becomes the secondary
        // color derived from the theme and the accent.
        indicatorColor = accentColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeAttr), accentColor);
        }

        // These locals shadow the fields. SRC_IN keeps each drawable's shape and replaces its
        // color with the tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no swatch color, so the bar background is left as it is.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // A foregroundColor of -1 falls back to the theme-derived accent inside applyThemeColors.
        applyThemeColors(foregroundColor);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        /*
         * Now bind to the AudioService so that the Activity can call its
         * public methods.
         */
        // A pending bind is not repeated. serviceBound and bindPending are reset together in
        // onStop.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            // bindPending is set before the asynchronous bind, so another onStart before the
            // connection arrives does not bind again.
            bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev842139.app1061805.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. The connection then
            // arrives in onServiceConnected.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so a running download outlives this screen.
            startService(new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.START", null, this, AudioCacheService.class));
            // The cache service is bound with a plain component intent, apart from the start
            // intent above.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The filter lists every player broadcast that AudioServiceReceiver handles, so adding a
        // new one means adding its action here as well.
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev842139.app1061805.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev842139.app1061805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev842139.app1061805.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev842139.app1061805.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev842139.app1061805.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, f);
        }

        // Register for Ringtone set broadast
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, f);
        }

        // Register for playlist set broadcast
        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, f);
        }

        if (cacheReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.ERROR");
            f.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.LOADED");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, f);
        }

        // Runs before the service connects, so it usually shows the idle "no track" state.
        // onServiceConnected calls it again once the service instance exists.
        updatePlayerUi();
    }

    /**
     * Runs when a stopped activity comes back, before onStart. It reloads an expandable playlist
     * from the manager's persisted status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if playlist needs to be reloaded from file
        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED runs the expansion again. SAVED reloads the file only if it is less than
            // DAY_IN_MILLIS (86,400,000 ms) old. Other statuses do nothing.
            PlaylistStatus status = Audio616878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandAndLoadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's state on every pause, so
        // restoreListPosition can return to the same row.
        savePlaybackState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes everything onStart set up: saves the playlist, cancels the cache sync, unbinds both
     * services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, because an
        // expansion started with SAVE_AFTER_EXPANDING writes the file itself.
        if (playlistExpandable && !Audio616878_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also makes isCancelled() true, which ends the task's track loop and
        // suppresses its onPostExecute redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed bind or one still pending. bindPending is cleared so the next onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing titleView also makes the next updatePlayerUi pull the now-playing text from the
        // service again, because that method checks titleView == null.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stale spinner request is not replayed when the
        // menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its callback has nothing left to do for this instance.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped. The binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back. The key names must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running, because onCreate uses its presence as the
        // "lookup pending" signal.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing. Otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * ServiceConnection interface definition for monitoring the state of the
     * Service on which playback is dependant. The connection is used as a
     * callback that the Activity instance receives when the connection with
     * the service has been established.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Cast and assign the service instance from the obtained
         * binder.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder. Its serviceRef supplies the instance,
            // and every later use checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindPending stays true as well. onStop clears both flags together.
            serviceBound = true;

            /*
             * Now that we have established a connection to the
             * service, update the player.
             */
            updatePlayerUi();

            /*
             * If the player is paused, then start the blinking of the
             * time text view
             */
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A paused service playing this playlist starts the blink at once, just as a
                // Paused broadcast would.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service has none, or an empty one, it takes
            // ours. If it holds the same playlist, we adopt its instance so both share one current
            // index and state. If it holds a different non-empty playlist, the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist loaded = audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    // startPosition 0 and setAutoResume(false) go with every playlist handover in
                    // this class.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(loaded)) {
                    // Adopting the service's object means selection changes made by the service
                    // show up in this screen's list.
                    playlist = loaded;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter must be given the adopted instance too, or rows would keep
                    // drawing the old object's state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }

                // A launch-requested track plays without further checks and is cleared at once, so
                // a later reconnect does not play it again. refreshPlaylistAdapter checks the
                // player state first instead.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // getShuffleMode and getRepeatMode read the stored preferences first, so the service's
            // values matter only when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. bindPending stays true, so onStart does not bind again
            // while the existing binding waits for the service to come back.
            serviceBound = false;
        }
    };
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, or -1 when none is pending.
     * onServiceConnected or refreshPlaylistAdapter consumes it and resets it to -1.
     */
    private int pendingAutoPlayIndex = -1;
    private int displayRotation = -1;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder contract as the audio connection: the instance comes from serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service switches to the shared cache file first, and then this screen's own
            // cache file is merged into it.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio616878_cache.dat");
            // Any syncCache that ran before this connection did nothing, because the task needs
            // cacheService. This call reconciles the playlist now that the service exists.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache status source is dropped together with the connection.
            cacheBound = false;
            cacheStatusSource = null;
        }
    };

    /**
     * Updates the seek bar and the current time once a second while the
     * player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms while the service reports playing. The loop ends when
        // playback stops, when audioService is null, or when seekBar is null, which onStop
        // arranges.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // -1 means the service has no position. The seek bar bounds its progress to its
                // range, and the text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Media player is still playing, call postDelayed to update again
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the loop runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Hands the given playlist to the service, carrying over the service's
     * current track and player state when both describe the same playlist.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Used by both playlist-manager results to hand a freshly loaded or expanded playlist to
        // the service. If the service still holds the same playlist, its current track is carried
        // over to the new object first, so playback does not lose its place.
        if ((audioService != null)
                && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before matches(), which compares the service's playlist with
                // this.playlist. At both call sites this.playlist is the same object as the
                // argument.
                Playlist.prepareCompare();
                // When the service's playlist already matches, no index needs to be carried over
                // and only the player state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left untouched. The method returns
                    // before setPlaylist, so another screen's playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Finds the service's track in the new list. If the service's own index still
                    // points at its current item, that index is reused. Otherwise the item is
                    // searched by equality, then by uri. Example: the service index 4 holds a
                    // different item than the one playing, the playing item is found at 6 in the
                    // new list, and the new list's current index becomes 6.
                    int loadedIndex = servicePlaylist.getCurrentIndex();
                    if (loadedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            loadedIndex = playlist.indexOf(serviceTrack);
                            if (loadedIndex == -1) {
                                loadedIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            loadedIndex = -1;
                        }
                    }
                    // A result of -1, meaning not found or no current item, leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(loadedIndex)) {
                        playlist.setCurrentIndex(loadedIndex);
                    }
                }
                // Copies the live state into the playlist, so savePlaybackState writes the
                // service's actual state.
                playlist.playerState = audioService.getState();
            }
            // Runs whenever the service existed and the early return was not taken, even if the
            // service had no playlist before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Installs or updates the adapter, restores the scroll position, starts a cache sync, then
     * carries out a pending autoplay if the service is available.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once. Later calls just swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list returns to the row saved in preferences each time the playlist is refreshed.
        restoreListPosition();
        // Each refresh restarts the reconciliation against the cache service, cancelling a sync
        // that is still running.
        syncCache();

        if (playlist != null && audioService != null) {
            // The request is cleared even when playback is not started, so it is tried only once.
            if (pendingAutoPlayIndex >= 0) {
                Playlist loaded = audioService.getPlaylist();

                boolean same = playlist.isSamePlaylist(loaded);
                // Autoplay starts only if the service is stopped, or is paused on some other
                // playlist. Example: paused on this same playlist, nothing changes. Stopped on any
                // playlist, the track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist loaded = audioService.getPlaylist();

                boolean same = playlist.isSamePlaylist(loaded);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a row. Sets the playlist's current index, hands the playlist to the service and sends
     * the play action with that index. When no service instance exists yet, only the current index
     * moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set first so the adapter and the service agree on the current row.
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView being set. The item is taken through the adapter, which holds the
        // same playlist.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The bound instance gets the playlist object directly. The intent then only carries
            // the index to play.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Started as well as bound, so playback continues after this screen unbinds.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1061805.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes the next updatePlayerUi refresh the title from the service.
            titleView = null;

            /*
             * If the AudioService is not bound then bind now that it has
             * been started; the player UI is then updated once the
             * connection is established.
             */
            if (!serviceBound) {
                // Binds with the same play intent. The UI is then refreshed from
                // onServiceConnected instead of here.
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app1061805.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the enum
     * name and shows the message. A null or empty message means no toast, which is how the options
     * menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save in preferences
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name, which getStoredRepeatMode reads back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display status message
        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Sets the order on the local playlist and the service's playlist, reshuffling where needed,
     * then updates the icon and stores the choice. Switching to SEQUENTIAL only changes the field
     * here, without reordering anything.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String statusMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;

            // A SHUFFLE request always reshuffles the local playlist, even when shuffle was
            // already on.
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist loadedPlaylist = null;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }

        if (loadedPlaylist != null) {
            loadedPlaylist.playbackOrder = playbackOrder;

            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order than ours. This avoids shuffling a shared
                // or identically ordered list a second time.
                if (playlist != null ? !loadedPlaylist.hasSameOrder(playlist) : true) {
                    loadedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playbackOrder);

        // Save in preferences
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        // Display status message
        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Resolution order: stored preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

        // Null only when no preferences object is available, because getStoredRepeatMode falls
        // back to OFF's name.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = getStoredShuffleMode();

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Read from preferences
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);

        }

        return repeatMode;
    }

    /**
     * Same pattern as getStoredRepeatMode: the default is SEQUENTIAL's name, and an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getStoredShuffleMode() {
        Playlist.PlaybackOrder playlistMode = null;

        // Read from preferences
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            playlistMode = Playlist.PlaybackOrder.valueOf(shuffleModeName);

        }

        return playlistMode;
    }

    /**
     * Starts a CacheSyncTask for the current playlist, replacing one still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist, cacheService and audioService through this reference from its
        // background thread. It must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Scrolls the track list back to the position saved in onPause.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when no position has been saved yet.
            int newPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newPosition);
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstpos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, or the list is empty. 0 is stored
            // instead.
            if (firstpos == RecyclerView.NO_POSITION) {
                firstpos = 0;
            }

            // Remember the list position and the playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstpos);
                    if (playlist != null) {
                        // Saved as the enum constant's name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, share is pinned to the toolbar with its icon.
        if (optionsShareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so the spinner can be attached to it. A spinner request made
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the radio items always show the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sm = shuffleItem.getSubMenu();
            if (sm != null) {
                Playlist.PlaybackOrder playbackMode = getShuffleMode();

                // Any order other than SEQUENTIAL checks the "on" item.
                MenuItem radio = sm.findItem(playbackMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sm = repeatItem.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at OFF, so an unmatched constant still checks a valid item.
                int resid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                }

                MenuItem radio = sm.findItem(resid);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches toolbar actions. Items not handled here fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can restore it afterwards.
                savePlaybackState();
                expandAndLoadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast
                        .makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Builds the share text. If the service has a track, it uses the "listening to"
                // text plus the uri of a remote item. Otherwise it describes the local current
                // track. If neither gives anything, it names the app.
                String description = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their uri. Example: "listening to" text then " " then
                    // the item's uri.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the local playlist has a current
                    // index.
                    description = describeTrack(playlist.getCurrentItem());
                }

                // Fallback when neither source produced any text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            MivorioTemplate.getAppName(this, toolbarTheme));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            // Stop is delivered as a service intent, not a direct call, like the other player
            // commands.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        // Returns true for items handled here. Everything else is passed on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the context menu for a track in the list.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        // The menu item id is the track position and the group id is the action.
        // onContextItemSelected decodes both. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                // Group 6 opens track info. It is offered only when the track exists.
                menu.setHeaderTitle(track.title);
                menu
                        .add(6, position, 0,
                                R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 (ringtone) is offered only on devices with a phone radio, as checked by
            // isPhoneDevice.
            if (ringtoneEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu
                        .add(3, position, 0,
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // CacheMenuHelper adds the cache items. It gets the real player state only when this
            // row is the current track of the playlist the service is playing, and Stopped
            // otherwise.
            CacheMenuHelper.addItems(menu, position, track, cacheService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) ?
                            audioService.getState() : AudioService.PlayerState.Stopped);
        }
    }

    /**
     * Perform an action based on the context menu item selected.
     *
     * @param item the MenuItem object applicable to this activity instance.
     * @return whether or not the context menu item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes straight to the base class.
        if (itemId != -1) {
            Intent intent = null;
            final int groupId = item.getGroupId();
            // Group ids match those used in onCreatePlaylistContextMenu and CacheMenuHelper. Each
            // case reads itemId as the track position.
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Writable system settings come first. Without that, the system settings
                        // screen is opened, and onActivityResult(50) resumes with the storage
                        // permission step.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String description = describeTrack(track);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            MivorioTemplate.getAppName(this, toolbarTheme));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                                intent = sendIntent;
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast
                                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the track and shows the progress dialog. onPrepareDialog(3) then starts
                // the matching lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads the track and plays it once the download completes. The play request
                // is packed into a PendingIntent together with a second one that reloads the saved
                // playlist file. Live items and tracks that cannot be downloaded are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable()
                                && !track.type.isLive()) {
                            // Two separate request codes from IdGenerator.next() keep these
                            // PendingIntents from matching each other or earlier ones. Extras are
                            // not part of PendingIntent matching, and with flag 0 an existing
                            // match would keep its old extras.
                            int pendingIntentCode = IdGenerator.next();
                            final String title = track.title;
                            // Add the pending intent for
                            // playing the item once it has
                            // finished downloading
                            final Intent playIntent = new Intent(
                                    "com.mivorio.dev842139.app1061805.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app1061805.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app1061805.extra.PLAYLIST_ID",
                                    playlist.id);
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app1061805.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio616878_PlaylistManager
                                            .getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev842139.app1061805.extra.TITLE",
                                        title);
                            }
                            // The load intent travels inside the play intent, so AudioService can
                            // reload the saved playlist before playing.
                            Intent loadIntent = Audio616878_PlaylistManager
                                    .createLoadIntent(this, "Audio616878_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app1061805.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            // Flag 0 together with a fresh request code gives a new PendingIntent
                            // carrying these extras.
                            PendingIntent autoPlayIntent = PendingIntent
                                    .getService(this, pendingIntentCode,
                                            playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the bound instance the download starts by direct call.
                                // Otherwise a DOWNLOAD intent carrying the same PendingIntent
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            track.uri,
                                            false, true,
                                            autoPlayIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev842139.app1061805.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev842139.app1061805.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev842139.app1061805.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {

                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download without autoplay. It uses the same direct-call or intent
                // fallback as group 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist
                                .getItem(itemId);
                        if (track != null && track.isDownloadable()
                                && !track.type.isLive()) {
                            // The direct call is used when bound, and an intent carries the
                            // request otherwise.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through the bound instance. There is no intent fallback.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist
                                    .getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14: {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop (group 17) are sent only when the selected row is the current
                // track of the playlist the service holds. Otherwise the command is ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();

                        // First the playlist identity is checked, then whether the row is the
                        // current index.
                        boolean isCurrentTrack = playlist.isSamePlaylist(serviceList);
                        if (isCurrentTrack) {
                            isCurrentTrack = playlist.isCurrentIndex(itemId);
                        }

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();

                        boolean isCurrentTrack = playlist.isSamePlaylist(serviceList);
                        if (isCurrentTrack) {
                            isCurrentTrack = playlist.isCurrentIndex(itemId);
                        }

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Resets the track's playback progress. For the current track, the service seeks
                // to 0 and the stored progress is cleared. For any other track, only the stored
                // progress is cleared, and only when the cache service is bound.
                case 18: {
                    if (audioService != null) {
                        boolean clearNow = false;
                        if (playlist != null) {
                            Playlist serviceList = audioService.getPlaylist();

                            boolean isCurrentTrack = playlist.isSamePlaylist(serviceList);
                            if (isCurrentTrack) {
                                isCurrentTrack = playlist.isCurrentIndex(itemId);
                            }

                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                }
                                clearNow = true;
                            } else {
                                // The stored progress is keyed by the track's uri.
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                    clearNow = true;
                                }
                            }

                            // Redraws all rows only when something was reset.
                            if (clearNow) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, by direct call when bound or with a DELETE intent
                // otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the item as handled, even when its checks let nothing
            // happen.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second permission step. It records the request, then makes sure storage writing is granted,
     * first showing a rationale dialog if the system asks for one. Once granted, it starts
     * SetRingtoneService at once.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // The request code passed below is the ringtone group (1–3), which
        // onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            // The same listener serves both buttons. The positive one asks the
                            // system again, using the group recorded in pendingRingtoneType.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio616878.this,
                                                new String[]{
                                                        Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                // Dismissing with back or outside does not call onClick, so it needs its own
                // reset.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                // Shows the rationale dialog. Nothing proceeds until the user answers it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request is complete, so the pending state is cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One onClickListener serves both buttons, which it tells apart by the button code. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Built with the support AlertDialog so it matches the app theme.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1–3 are the ringtone groups. The track index comes from pendingTrackIndex,
     * which was set before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array means the request was interrupted, and nothing is started.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step. It records the request and offers to open the system screen for
     * writing settings. Its result comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens that
                                // screen for this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1061805"));
                                // Request code 50 is the value onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check, so settings count as writable.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    void onTrackInfoLoaded(final AudioItem item, final PlaylistResult result) {
        // Cleared at once, before the posted UI work, so onSaveInstanceState no longer reports a
        // pending lookup.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            // All dialog work is posted, so it runs on the UI thread whatever thread called this
            // method.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or one identical to PlaylistResult.empty(), shows only the
                    // title and description.
                    if (result != null && result != PlaylistResult.empty()) {
                        // The line separator comes from the platform, so the sections break
                        // correctly on any device.
                        String lineEnding = System.getProperty("line.separator");

                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online when streamStatus is nonzero. It is
                        // followed by current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast =
                                getString(result.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lineEnding + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineEnding +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + lineEnding +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + lineEnding +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These sections stay empty for this path, so onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog(2) calls onCreateDialog. Every show calls
                    // onPrepareDialog(2), which fills the views from these fields.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastFailedStreamUri. A null argument always gives
     * false.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Ends the lookup and blanks every track info field, so nothing carries over from the track
     * shown before.
     */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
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
        if (trackInfoDialog != null) {
            // Calls the prepare step directly, so fields changed while the dialog is open reach
            // its views.
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Drops the last info dialog, so showDialog(2) builds a fresh one for this track.
     */
    void prepareTrackInfoDialog() {
        // After removeDialog, the next showDialog(2) builds a new dialog and a new trackInfoView.
        removeDialog(2);
        trackInfoDialog = null;
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the "getting track info" progress. The activity
     * caches each one after creation until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it later.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is not restored after recreation.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                // Kept for refreshTrackInfoViews.
                trackInfoDialog = dialog;

                break;
            }
            // Indeterminate progress shown while a lookup runs.
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds and prepares it again.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no loader left, there is nothing to cancel, and the dialog just
                        // closes.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The views are filled only while the dialog is meant to be open and its layout
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section follows the same rule: a non-empty field shows the heading,
                    // divider and text, and an empty one hides all three.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The description also restores the scroll offset, but only when it has text
                    // to show.
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById
                            (R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after layout. The ScrollView limits scrollTo
                                // to its content, which has no height before layout.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Read once. The lookup below works with this item even if the field changes.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Three lookup paths: live streams use StreamInfoTask, assets use
                    // AssetInfoTask, and other sources use RemoteInfoTask.
                    if (item.type.isLive()) {
                        // A live stream's metadata is fetched only when its URI differs from
                        // lastFailedStreamUri. Otherwise the dialog gets an empty result and shows only
                        // the title and description.
                        if (isNewStreamUri(item.uri)) {
                            // The helper also keeps a failed status page's stream in lastFailedStreamUri.
                            StreamInfoTask task = new StreamInfoTask(new Audio616878ItemCallback(this, item));
                            // Stored so a cancel or onDestroy can stop it.
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            // An empty result produces the plain title-and-description dialog.
                            final PlaylistResult shoutcastResult = PlaylistResult.empty();
                            onTrackInfoLoaded(item, shoutcastResult);
                        }
                    } else {
                        // The helper shows the artist, album and year the lookup found.
                        final InfoTask.Callback callback = new Audio616878DialogCallback(this, item);
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "tracks" and uri "a.mp3" give "tracks/a.mp3". An empty folder
                        // leaves "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoLoader = task;

                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }

                                // openFd throws IOException for a missing file, and also for an
                                // asset stored compressed.
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoLoader = null;
                                pendingTrackItem = null;

                                // Posted so the progress dialog is removed after the current
                                // showDialog call has finished.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        showStatusToast(item.uri);
                                    }
                                });
                            }
                        } else {
                            // Any non-asset, non-live item is queried by its uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending track, for example after recreation once the lookup had
                    // finished, the progress dialog is just removed.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings screen's resultCode is not used. Only the permission state itself is
        // checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the chain with the storage permission step, but only if a request is
                // still recorded.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType,
                            pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without a TelephonyManager the device counts as a phone. PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, does not.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the ringtone chain. It checks storage, playlist, index, stream type and the
     * phone requirement, showing a toast for each failure, then starts SetRingtoneService. The
     * service's result broadcasts reach SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int index, int type) {
        // The ringtone can only be set while external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index takes the same path as a missing item.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone. Notification and alarm sounds are
                        // allowed on any device.
                        if (!isPhoneDevice()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        } else {
                            // The folder travels with the item so the service can locate asset
                            // files.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            // Callers pass only the three RingtoneManager constants, and anything else throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds share text for one track. With a title, artist, album and year follow in parentheses,
     * and a remote uri is appended. Without a title, only the uri is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Examples: artist "A" and year "1999" give "Song (A, 1999)". Album "B" alone
                // gives "Song (B)". With none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }

                // Remote items append a space and their uri after the title part.
                if (trackItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += trackItem.uri;
                }
            } else {
                // An untitled track falls back to its uri. If that is empty too, the text is
                // empty.
                String trackUrl = trackItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    description = trackItem.uri;
                }
            }
        }

        // Even an empty description is formatted into listening_to. A null trackItem gets the same
        // treatment.
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands over the local playlist before sending the play action.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Plays the playlist's current index, which passes through as -1 when it has
                    // none, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, the command goes to the service.
                // Otherwise only the local selection moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Moves only the highlighted row. Nothing plays.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode playbackMode = getRepeatMode();
                switch (playbackMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts a spinner in the refresh item. Without the item, the request is saved in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It shows
     * the idle state when there is no service instance or the service holds another playlist.
     */
    private void updatePlayerUi() {
        // Initialize the seek bar touch listener and set its
        // max value and update the player.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state: disabled seek bar, "0:00" times, the no_track title, no blink, and
            // redrawn rows.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                int pos;
                // Without a track the seek bar is enabled but stays at 0.
                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is cached or the
                    // current text is missing or no_track. Text already set by a broadcast, such
                    // as an error message, is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTitleText(nowPlaying);
                    }

                    pos = audioService.getPosition();
                    // -1 means no position and is shown as 0. The same rule applies to a duration
                    // of -1 below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        pos = 0;
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    /*
                     * If the MediaPlayer is currently playing
                     * queue the progress updater runnable.
                     */
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while playback runs.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    pos = 0;
                    seekBar.setProgress(pos);
                }

                // Replaced on every call. The listener reads audioService when it fires, not when
                // it is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing for this method
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing for this method
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only react to changes made by the user.
                        if (fromUser && audioService != null) {
                            // Seeks only while the service still plays this playlist. The time
                            // text follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }
                });

                // Play/pause visibility is set last, from the service's playing state.
                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not
     * older than the given age.
     */
    private void requestPlaylistLoad(long maxElapsedMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than the maximum age.
        final Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.action.LOAD", null, this,
                Audio616878_PlaylistManager.class);
        // Every load, save and expand call uses this same file name.
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio616878_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxElapsedMilliseconds);

        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.action.SAVE", null, this,
                Audio616878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio616878_playlist.json");

        // The playlist goes through the manager's static slot, because the intent carries only the
        // file name. It must be set before startService.
        Audio616878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays into an empty named
     * container, save it, and report PLAYLIST_EXPANDED. It shows the refresh spinner until then.
     */
    private void expandAndLoadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616878_PlaylistManager.class);
        // The empty container carries the name, source and current modes that the expanded
        // playlist keeps.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio616878/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The container is placed in the manager's static slot before the request starts.
        Audio616878_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616878_track_files);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616878_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616878_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616878_track_types);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio616878_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The PLAYLIST_EXPANDED handler, or an ERROR_EXPANDING result, stops the spinner.
        startRefreshAnimation();
    }

    /**
     * Toggles the play and pause button visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        // The pause button appears only when the service plays this playlist. Otherwise play is
        // shown, so exactly one of the two is visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator icon and tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (playbackOrder) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current drawable and only switches to the accent tint. The
                // other cases reset the icon and use the indicator tint.
                case SHUFFLE: {
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the repeat indicator icon and tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentRepeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (currentRepeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS both use the
                // accent tint.
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A null or empty message shows nothing. AudioCacheServiceReceiver relies on this for
     * broadcasts without an error message.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once, with empty text, and reused afterwards.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Looks the view up lazily and caches it. A missing view is skipped.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTitleText(String statusText) {
        // Recorded even when the view is missing, so onSaveInstanceState still saves the latest
        // text.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Stops the blink and forces the time visible, so it never stays hidden on an off phase.
     * timeBlinkOn is left as it is.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receiver for the player state, position, now-playing text and error
     * broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist,
         * including errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app1061805.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.
                        getStringExtra("com.mivorio.dev842139.app1061805.extra.STATE");
                // The STATE extra must hold the name of a PlayerState constant, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and clears the position, before
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which sets the seek bar maximum and starts
                    // the progress loop.
                    case Playing: {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the rows, so the playing-row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1061805.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.
                            getIntExtra("com.mivorio.dev842139.app1061805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app1061805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and some title is shown,
                // the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev842139.app1061805.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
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

    /**
     * Receiver for the ringtone service broadcasts; the results are not
     * shown to the user.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for the playlist manager broadcasts: loaded, not loaded,
     * expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: loaded and expanded playlists replace the local
         * one, a missing file triggers an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It stays true when the service
                // has no playlist, or when the service plays our old version of this playlist.
                boolean replacePlaying = audioService != null;

                if (replacePlaying) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist != null) {
                        replacePlaying = audioPlaylist.isSamePlaylist(playlist);
                    }
                }

                // The stored modes are read before the loaded playlist is assigned, and then
                // applied to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                // The manager returns its result through this static slot. A null result leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio616878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // Carries the service's current track into the new object, or hands it over.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    // The service is switched to the new object only if it was empty or playing
                    // this playlist.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    /*
                     * If the player is paused, then start the blinking of the
                     * time text view
                     */
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file is rebuilt from the resources.
                expandAndLoadPlaylist();
            } else if ("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, without the save, which the manager
                // already did, and without the player refresh.
                boolean replacePlaying = audioService != null;

                if (replacePlaying) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist != null) {
                        replacePlaying = audioPlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio616878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner always stops here.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app1061805.Audio616878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusLabel = intent.getStringExtra(
                        "com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS");
                if (statusLabel != null) {
                    // The STATUS extra must hold the name of a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        // Only an expansion failure changes the UI. Save and load errors are
                        // ignored.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of each track's cache entry. It clears or sets the keep flag from
     * the file on disk, resumes queued downloads, and mirrors the service's player state onto the
     * current track's entry. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Assigned by syncCache before execute. The fields are read through it from the worker
         * thread.
         */
        Audio616878 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Does nothing until both a playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policies are read once per run.
                final boolean cacheEnabled = CachePolicy.canCache();
                final boolean resumeDownloads = CachePolicy.isResumeEnabled();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist.
                    // Otherwise AudioItem.empty() is compared instead.
                    final AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per track, so a cancel ends the loop between tracks.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String key = trackItem.uri;
                            // Marks the one track whose entry should reflect the service's player
                            // state.
                            final boolean current = trackItem.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);

                                // A kept entry loses its keep flag when caching is disabled,
                                // when it has no file name, or when its file is gone.
                                if (cacheItem.keep) {
                                    // If its file is no longer available, clear the keep flag
                                    if (!(cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry whose file still exists, with caching
                                    // enabled, is flagged as kept. Any other downloaded entry
                                    // goes back to NONE.
                                    if (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The queued and playing checks below run on every existing entry,
                                // after the keep reconciliation.
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are enqueued again only when resuming is enabled
                                // and the track is downloadable and not live.
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() &&
                                            !trackItem.type.isLive()) {
                                        activity.cacheService.enqueueDownload(
                                                trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming entry that is no longer the service's
                                    // current track is set back to STOPPED.
                                    if (!samePlaylist || !current) {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. Other service states leave its entry
                            // alone.
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                key,
                                                CacheItem.CacheState.
                                                        STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                key,
                                                CacheItem.CacheState.
                                                        PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service instance, only the keep and downloaded flags are
                    // reconciled. Player states are not touched.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String key = trackItem.uri;

                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(key);

                                if (cacheItem.keep) {
                                    // If its file is no longer available, clear the keep flag
                                    if (!(cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName)).
                                                    exists()) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one entry was changed, so the UI thread redraws.
            return changed;
        }

        /**
         * Empty on purpose: a cancelled run does not touch the UI.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only for a run that finished uncancelled and changed something, and only if
            // the list still exists.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
