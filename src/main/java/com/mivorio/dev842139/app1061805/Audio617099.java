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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for the playlist rows, so every row and button event arrives in this
 * class.
 */
public class Audio617099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; it is only consulted by isParentReachable, which passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means the theme has not been read yet; onCreate fills it from the template, and the share
     * paths pass it on when they fall back to the app name.
     */
    int themeId = -1;
    /**
     * These two hold the context menu group (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index while a storage or write-settings request is out. -1 in both means nothing is pending,
     * and every result path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * When true and no explicit track index is set, track 0 is played once, by onServiceConnected
     * or refreshPlaylistAdapter, whichever finds both the playlist and the service first.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation so a rotation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    private boolean configChanging;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved so a recreated screen builds the same menu.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True while the track info dialog is open. The OK and cancel handlers clear it, and
     * onSaveInstanceState only reads the description scroll offset while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields below are what the info dialog shows. They are written by the info
     * callbacks and saved in the instance state, so a recreated activity can show the same dialog
     * contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while the progress dialog is open. If it is in the
     * saved state, onCreate treats the lookup as unfinished and requests the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    private CacheStatusSource cacheStatusSource;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * The uri of the last stream whose info lookup failed. isNewStreamUri compares against it so that
     * the same stream is not queried again, and it survives recreation through the saved state.
     */
    volatile String lastFailedStreamUri;

    private LocalBroadcastManager broadcastManager;
    /**
     * Decided by Playlist.isExpandable over the track type and file resources; it chooses between
     * building the playlist directly and loading it through the playlist manager, and it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Both colors are replaced by applyToolbarColors; the initial value remains only when there is
     * no swatch and no toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives and bindRequested when bindService is
     * called. onStart binds only when both are false, so a bind still pending is not repeated, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private int toolbarColor;
    private String statusText;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so an entry that is not offered is also ignored if its group arrives.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The menu's refresh item, or null before the menu is built or when the refresh action was
     * removed; showRefreshItem puts a progress view into it.
     */
    private MenuItem refreshItem;

    /**
     * Each tick of the blink controller flips the current time label between visible and
     * invisible, so the time blinks while playback is paused. It starts on a Paused state and
     * stops through stopTimeBlink, which leaves the label visible.
     */
    private boolean timeBlinkVisible = false;
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so posted runnables run there; the info
     * callbacks use it to open and close dialogs.
     */
    final private Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
     * once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is taken directly so its
            // methods can be called without intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar is updated before the playlist hand-off, so it first reflects whatever
            // the service was already playing.
            updateSeekBar();

            if (audioService != null) {
                // A Paused state broadcast may have been sent before this screen registered its
                // receiver, so the blink is started here as the Paused case of the receiver would.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // The service already has a playlist; if it is the same one, pick it up.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index wins over the pending flag, and both are cleared so
                // autoplay happens only once. For example, a launch with AutoPlayTrack 3 plays
                // track 3 here and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes, so the controls are correct even when the
            // service's playlist was adopted.
            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and, once connected, merges this activity's cache file into the
     * shared cache before reconciling entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache is selected before the activity's own cache file is merged in.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio617099_cache.dat");
            // The sync starts only after the merge, so the task sees the entries read from this
            // activity's file.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusSource = null;
        }
    };

    /**
     * At most one sync task is kept: syncCache cancels the previous one and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refreshes the seek bar and current time once per second. It posts itself again only while
     * the service reports playing, so the loop stops on its own after a pause or stop and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as "0:00" rather than formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617099_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617099_activity_title);

        // The controls bar is inflated from a stub. Setting the inflated id to NO_ID makes the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayControlsVisible toggles them later; the
        // other buttons are only wired up here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
           themeId = MivorioTemplate.getThemeId(this);
        }

        boolean finishingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, including the track info
        // fields and the menu flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                finishingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown before any service connects, so the title bar does
            // not flash empty on rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra is read only on first creation; a recreated screen does not ask to autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for; onServiceConnected or refreshPlaylistAdapter
            // consumes it. A recreated screen does not ask again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from it and a
        // fixed one is built here; when it is busy loading or expanding, no new request is made
        // and its broadcast will deliver the playlist.
        if (!Audio617099_PlaylistManager.isLoadingOrExpanding(Audio617099.this)) {
            playlistExpandable = Playlist.isExpandable(Audio617099.this,
                    R.array.Audio617099_track_types,
                    R.array.Audio617099_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 24*60*60*1000 = 86,400,000 ms, one day. When the info dialog
                // was open or its lookup unfinished, 0 is passed instead.
                long maxAgeMillis = (showingTrackInfo || finishingTrackInfo) ? 0 : 24*60*60*1000;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given to the builder in expandPlaylist, so both ways of
                // producing the playlist label it alike.
                builder.name = "Audio617099/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                R.array.Audio617099_track_files,
                                R.array.Audio617099_track_titles,
                                R.array.Audio617099_track_descriptions,
                                R.array.Audio617099_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist
                // starts with the user's last choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On first creation the expandability is still recorded; a recreated activity keeps
            // the values restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio617099.this,
                        R.array.Audio617099_track_types,
                        R.array.Audio617099_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown, or flagged until the menu exists.
            if (Audio617099_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colors taken from the toolbar theme rather than from a swatch.
        applyToolbarColors(-1);
    }

    /**
     * The primary color comes from the swatch when one is given, otherwise from the toolbar
     * theme's foreground. The secondary color is derived from the theme and the primary color, and
     * falls back to the primary color without a toolbar theme. Primary tints play, pause,
     * previous, next and the texts; secondary tints shuffle and repeat, which the icon updaters
     * switch to primary when their mode is active.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // Take the primary color from the toolbar theme, if there is one.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarThemeId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        // This local shadows the field of the same name, so the field is left as it was.
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int swatchColor) {
        // Called when a color swatch has been determined for the toolbar.

        if (rgbColor != -1) {
            this.toolbarColor = rgbColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch color, possibly -1, is passed on so applyToolbarColors falls back to the
        // theme in that case.
        applyToolbarColors(swatchColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(Audio617099.this);

        // A bind is started only when no connection exists and none is pending. The PLAYER_TYPE
        // extra is 0 here, as in the play intents built later.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev842139.app1061805.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Started as well as bound, so a running download outlives this screen.
            startService(new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters and clears
        // them, so every start registers exactly one instance of each.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1061805.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev842139.app1061805.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // audioService is not cleared in onStop, so after a restart this can show the earlier
        // service state before the new connection arrives; onServiceConnected updates it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. A status of EXPANDED runs the expansion again,
        // SAVED reloads the saved file with a one-day age limit, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio617099_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24*60*60*1000;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are written on every pause, so restoreListPosition
        // finds them after any return to this screen.
        saveListState();

        // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        configChanging = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so this
        // save does not run alongside one of those requests.
        if (playlistExpandable && !Audio617099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops at its
        // next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding a completed or pending bind clears both flags so the next onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Unlike audioService, the cache service reference is cleared, so the context menu paths
        // fall back to sending intents while unbound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these makes setTrackTitle and updateSeekBar look the views up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner requested while stopped is not shown on
        // return.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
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
        // The description scroll offset is read from the live view only while the info dialog is
        // open; otherwise nothing is written and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
     * expand the four resource arrays and save the result to Audio617099_playlist.json. The result
     * comes back as a PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver reads through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio617099_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio617099/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio617099_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617099_track_files);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617099_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617099_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617099_track_types);

        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617099_playlist.json");
        // With this extra the expansion result is saved by the manager, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    /**
     * The adapter is created once and later only given the new playlist, so list state in the
     * recycler is kept. After restoring the scroll position and syncing the cache, any pending
     * autoplay runs when both the playlist and the service exist; otherwise it stays pending for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Audio617099.this,
                    Audio617099.this,
                    Audio617099.this,
                    playlist,
                    R.layout.audio_list_row_audio617099);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay does not interrupt the service: it plays only when the service is
                // stopped, or paused on another playlist. For example, with the service paused on
                // this same playlist, nothing is played but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay pending, autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as a click on a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is fetched from the adapter rather than the playlist, and nothing is sent to
        // the service unless both the item and the service are present.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the PLAY intent, so the track index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1061805.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is cleared so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // This bind happens only when the service object is known but the connection has
            // dropped, for example after onServiceDisconnected; otherwise the seek bar is
            // refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the activity's
        // own preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev842139.app1061805.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, the activity's playlist, the icon and the stored
     * preference, which commit writes synchronously. The toast is shown only for a non-empty
     * message, so menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on shuffles the activity's playlist. The service's playlist is shuffled only
     * when hasSameOrder reports that its order differs from the freshly shuffled activity
     * playlist. Turning shuffle off only changes the order flag; no list is reordered here.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastMessage) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean sameTracks = false;
                if (playlist != null) {
                    sameTracks = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns the stored name or the OFF default whenever preferences exist, so
        // the fallbacks below run only when getPrefs yields null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // As with the repeat mode, the stored value or the SEQUENTIAL default is returned whenever
        // preferences exist.
        Playlist.PlaybackOrder mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    private Playlist.PlaybackOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a PlaybackOrder constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlaybackOrder mode = prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * Starts a CacheSyncTask for the current playlist, replacing one still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference while it runs.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from the mode preferences
        // in getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // With no saved position the list scrolls to 0, the top.
        int scrollPos = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPos);
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index.
     * If no row is fully visible, for example when one row is taller than the list, the returned
     * -1 is replaced by 0.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // Get current scroll position.
        int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (completelyVisibleItemPosition == -1) {
            // Nothing is fully visible at the top. Just take the first one.
            completelyVisibleItemPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", completelyVisibleItemPosition);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the app bar with its own icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the check marks of the shuffle and repeat sub menus.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" entry.
                int checkedItemId = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(checkedItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkedItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave processed false, so after the mode is applied the base
                // class also receives the item.
                processed = false;
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                processed = false;
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; without one the
                // base class gets the item.
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                processed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                processed = true;
                // The list position is saved before expanding, so the refreshed list scrolls back
                // to where the user was.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
                // The shared text comes from the service when it has a track: the now-playing text
                // unless it is empty or the no-track text, followed by a space and the uri for a
                // remote item. Without a service track, the activity's current item is described.
                // If the text is still empty, the app name is used.
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    String appName = MivorioTemplate.getAppName(Audio617099.this, themeId);
                    listeningText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                processed = true;
                break;
        }

        if (!processed) {
            // No action taken yet, allow the super method to have a try.
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * True only when the service exists and holds the same playlist as this activity; many
     * controls act on the service only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            // The group id of each entry names the action (6 track info, 1 ringtone, 2
            // notification, 3 alarm, 4 share) and the item id carries the playlist index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices whose telephony reports a phone type.
        if (ringtoneOptionEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationOptionEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmOptionEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareOptionEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        // The cache helper gets the service's real state only for this playlist's current track;
        // every other row is described as Stopped.
        CacheMenuHelper.addItems(menu, index, item, audioCacheService,
                isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ?
                        audioService.getState() : AudioService.PlayerState.Stopped);

    }

    /**
     * The group id selects the action and the item id carries the playlist index. These are the
     * numbers onCreatePlaylistContextMenu and CacheMenuHelper.addItems pass to menu.add.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int type = item.getGroupId();
        int index = item.getItemId();
        // An item id of -1 is not a playlist index, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (type) {
            case 1:
                if (!ringtoneOptionEnabled) {
                    break;
                }
                // Setting a sound needs the system write-settings grant first. Without it,
                // requestWriteSettings sends the user to the settings screen and onActivityResult
                // continues with the stored type and index.
                if (canWriteSettings()) {
                    saveWithPermission(1, index);
                }
                else {
                    requestWriteSettings(1, index);
                }
                break;

            case 2:
                if (!notificationOptionEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(2, index);
                }
                else {
                    requestWriteSettings(2, index);
                }
                break;

            case 3:
                if (!alarmOptionEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    saveWithPermission(3, index);
                }
                else {
                    requestWriteSettings(3, index);
                }
                break;

            // The share text for one row is built like the options menu share, with the app name
            // when buildListeningText gives an empty string.
            case 4: {
                if (!shareOptionEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String listeningText = buildListeningText(audioItem);
                        if (listeningText.length() == 0) {
                            String appName = MivorioTemplate.getAppName(Audio617099.this, themeId);
                            listeningText = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                break;
            }

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog for that dialog starts the lookup from pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only remote items that are not live streams can be downloaded.
                        if (audioItem.isRemote() && !audioItem.type.isLive()) {
                            String url = audioItem.uri;
                            // Each PendingIntent gets its own request code. With flags 0,
                            // getService returns an existing PendingIntent for an intent that
                            // matches apart from its extras, so a shared code would reuse earlier
                            // extras such as another track index.
                            int pendingIntentId = IdGenerator.next();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app1061805.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYLIST_MANAGER_PREFIX", Audio617099_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent =
                                    Audio617099_PlaylistManager.createLoadIntent(this, "Audio617099_playlist.json");
                            // Like the play PendingIntent below, this gets its own request code
                            // from IdGenerator.next(). The cache
                            // service receives it inside the PLAY intent under
                            // PLAYLIST_LOAD_INTENT, and it reloads Audio617099_playlist.json, the
                            // file name that requestPlaylistLoad, savePlaylist and expandPlaylist
                            // also use.
                            PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentId,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is started directly;
                                // otherwise a DOWNLOAD intent carries the uri and the autoplay
                                // PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(url, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent =
                                            new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                // A null PendingIntent means nothing was sent, and the user is
                                // told the audio service could not be started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLive()) {
                            String url = audioItem.uri;

                            // Like the autoplay download, but queued without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(url);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", url);
                                cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the row's track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            case 18:
                // Resets the row's progress to 0. For the current track of the playing list the
                // service also seeks to 0; for other rows only the cache's stored progress is
                // reset, which needs the bound cache service. The rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev842139.app1061805.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            String uri = audioItem.uri;
                            cacheIntent.putExtra("com.mivorio.dev842139.app1061805.extra.FROM_URI", uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    private void saveWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // Storage permission is checked next. The menu group doubles as the request code, so
        // onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound type.
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, it is shown first and only its OK button sends the request;
            // cancel, back or any other button drops the pending type and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio617099.this, permissions, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, listener, cancelListener);
            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
            // The pending type and index are kept on this path for onRequestPermissionsResult.
            return;
        }

        // Context menu group 3 stands for the alarm sound, whose ringtone type is 4.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Once the sound request is sent, nothing is pending any more.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by the button constant.
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the context menu group, and only the first grant result is checked.
        // The pending values are cleared afterwards for every code, including codes passed to the
        // base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettings(int type, int index) {
        // The type and index stay pending until onActivityResult sees request code 50 from the
        // settings screen.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package's own write-settings
                        // switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1061805"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean ok = true;
        // Before Android M the write-settings grant is not a runtime choice, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Finishes a stream lookup. The task and pending item are cleared at once, and the dialog work
     * is posted to the handler so it runs on the main thread. The title is the item title, two
     * line separators and the song title when there is one; with item "Radio A" and song "Song B"
     * on a system whose separator is "\n", it becomes "Radio A\n\nSong B".
     */
    void fetchTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result or the empty() instance shows only the item title, with no
                    // stream statistics.
                    if (result != null && result != PlaylistResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + separator + separator
                                    + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: the online or offline status, current/total
                        // listeners, peak, max and bitrate. Any nonzero streamStatus counts as
                        // online.
                        trackInfoShoutcast =
                                getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null uri counts as already failed, so the dialog opens with the empty result instead of a
     * query.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Ends the lookup and blanks every track info field, so nothing carries over from the track
     * shown before.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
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
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Drops the last info dialog, so showDialog(2) builds a fresh one for this track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
        trackInfoDialog = null;
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once through this method until removeDialog
        // discards it, and onPrepareDialog runs on every show. Id 2 is the track info dialog and
        // id 3 the progress dialog shown during a lookup.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog, by OK here or by cancel below, clears the flag
                            // so the dialog is not reported as open in the saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                trackInfoDialog = dialog;
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener () {
                    // Cancelling the progress dialog cancels the running lookup and discards the
                    // dialog; when no task is set, nothing is done.
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
            case 2:
                // The dialog is filled only while it is marked as showing. The title falls back to
                // the no-title text, and each of the other five sections, with its heading and
                // rule, is shown only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView;

                    TextView titleView = (TextView)view.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)view.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    TextView albumTextView  = (TextView)view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView  != null) {
                            yearTextView .setText(trackInfoYear);
                            yearTextView .setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading  != null) {
                            yearHeading .setVisibility(View.GONE);
                        }
                        if (yearLine  != null) {
                            yearLine .setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView .setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                final ScrollView finalScroll = scroll;
                                // The scroll is posted so it runs after the description text is
                                // laid out; scrolling at once would use the old content height.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        finalScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are asked for stream statistics rather than tag data, and any
                    // other item type goes on to the asset or remote lookup below.
                    if (item.type.isLive()) {
                        // A stream whose uri failed before (lastFailedStreamUri) is not queried again. The
                        // dialog opens at once with the empty result.
                        if (isNewStreamUri(item.uri)) {
                            InfoTask.Callback streamListener = new InfoTask.Callback() {
                                public void onInfoReady(InfoType type, Object[] results) {
                                    switch (type) {
                                        case INFO_STREAM:
                                            // A null result and a BAD_INFO answer both record the
                                            // uri as failed, so later info requests for that
                                            // stream open the dialog without querying it again.
                                            PlaylistResult result = (PlaylistResult) results[0];
                                            if (result != null) {
                                                fetchTrackInfo(item, result);
                                            }
                                            else {
                                                lastFailedStreamUri = item.uri;
                                                fetchTrackInfo(item, PlaylistResult.empty());
                                            }
                                            break;
                                        case BAD_INFO:
                                            lastFailedStreamUri = item.uri;
                                            fetchTrackInfo(item, PlaylistResult.empty());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            // Returning here keeps the empty-result fallback below from also
                            // opening the dialog.
                            return;
                        }
                        fetchTrackInfo(item, PlaylistResult.empty());
                        return;
                    }

                    // Shared by the asset and the remote info tasks.
                    InfoTask.Callback listener = new InfoTask.Callback() {
                        public void onInfoReady(InfoType type, Object[] results) {
                            // The callback clears the lookup, closes the progress dialog and fills
                            // the fields; without INFO_READY only the item title and description
                            // are shown. On INFO_READY a null tag title becomes "", which the
                            // dialog shows as the no-title text.
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            switch (type) {
                                case INFO_READY:
                                    TrackInfo result = (TrackInfo)results[0];
                                    trackInfoTitle = result.title != null ? result.title : "";
                                    trackInfoArtist = result.artist != null ? result.artist : "";
                                    trackInfoAlbum = result.album != null ? result.album : "";
                                    trackInfoYear = result.year != null ? result.year : "";
                                    break;
                                default:
                                    break;
                            }
                            trackInfoDescription = item.description != null ? item.description : "";
                            trackInfoScrollY = 0;
                            trackInfoShoutcast = "";
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Asset items are read from the APK: with folder "music" and uri "a.mp3" the
                    // path is "music/a.mp3", and with an empty or null folder the uri is used as
                    // it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                            return;
                        }
                    }

                    // Every other non-live item is looked up by its uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item there is nothing to look up, so closing the progress
                // dialog is posted to run after the current show finishes.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the settings screen opened by requestWriteSettings. With the
        // grant in place, the request continues to the storage permission step; without it, the
        // pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // Without a TelephonyManager the device is treated as phone capable; only PHONE_TYPE_NONE
        // makes it incapable.
        boolean capable = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * Asks SetRingtoneService to use the selected item as ringtone (1), notification sound (2)
     * or alarm sound (4).
     *
     * @param position Position of the selected item in the playlist
     * @param type Type of sound being set
     */
    private void setAsSound(int position, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for ringtones a phone-capable device. Each failing check shows its own
        // message and sends nothing.
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Get the external storage state
        String state = Environment.getExternalStorageState();

        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * For title "Song", artist "Band" and album "Live" the text becomes "Song (Band, Live)"; a
     * remote item then gets a space and its uri. The result is always wrapped in the listening_to
     * string, even when the item gives no text.
     */
    private String buildListeningText(AudioItem audioItem) {
        // Title followed by "(artist, album, year)" for the parts that are present,
        // then the uri if the item has one; falls back on the uri alone.
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                listeningText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts from the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1061805.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app1061805.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they move the cursor of the activity's playlist and redraw the rows, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio617099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio617099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, message);
            }
            else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Toggle to repeat one.
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    // Toggle to repeat all.
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    // Toggle to repeat none.
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With the menu item present, a progress view replaces it; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles cache entries with files on disk and with playback state on a background thread.
     * It returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio617099 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean offlineAllowed = CachePolicy.canCache();
                boolean resumeDownloads = CachePolicy.isResumeEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(), and
                    // isCurrentItem is only used together with isSamePlaylist, which is false
                    // then.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so syncCache or onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A kept entry loses its downloaded mark when its file is missing.
                            // When CachePolicy.canCache() is false, fileExists stays false, so
                            // kept entries are unmarked and DOWNLOADED entries are reset to NONE
                            // even if their file is on disk.
                            if (cacheItem.keep) {
                                boolean fileExists = false;
                                if (offlineAllowed) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(absPath);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else {
                                // Every DOWNLOADED entry is rewritten, as downloaded or as NONE,
                                // and counts as an update.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineAllowed) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String absPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(absPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are handed to the cache service again only with
                            // resuming on, and only for remote non-stream items. Streams are never
                            // downloaded.
                            if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !isCurrentItem) {
                                    // It was playing, it is no longer playing.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's state is set even without a cache entry; when the
                        // service is neither playing nor paused, the item is skipped without
                        // counting an update.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean fileExists = false;
                                if (offlineAllowed) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String absPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(absPath);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (offlineAllowed) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String absPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(absPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task's result is ignored, so an older sync does not redraw after a newer
            // one started.
            if (!isCancelled()) {
                boolean updated = (Boolean)result;
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this playlist. The seek bar
            // maximum is the track duration, so positions and progress use the same units.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no status text or
                    // the no-track text, so other text already shown, such as an error message
                    // from the ERROR broadcast, is kept.
                    if (trackTitleView == null || statusText==null || statusText.equals(getString(R.string.no_track))){
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop, which ends itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only the service's track of this playlist; the
                        // time label follows the drag in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                setPlayControlsVisible(audioService.isPlaying());
            }
            else {
                // With no service or another playlist playing, the controls show the idle state
                // and the rows are redrawn to drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayControlsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio617099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617099_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio617099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.FILENAME", "Audio617099_playlist.json");
        // The manager takes the playlist to save from its current-playlist slot, which is set
        // before the SAVE request is sent.
        Audio617099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Aligns the given playlist with the one the audio service is playing and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // here. If the service's playlist already matches, only the player state is copied; if it
        // is a different playlist, nothing is handed over. Otherwise the service's current item is
        // located in the new list, first by item and then by uri, and becomes its current index
        // when found.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setPlayControlsVisible(boolean playing) {
        // Pause is shown only while playing this playlist; in every other case play is shown.
        boolean isPlayingThisList = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // No shuffle.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Currently shuffling the playlist.
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    // No repeat.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat once.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text rather than queuing toasts.
     * Null or empty messages are ignored, which AudioCacheServiceReceiver relies on when a
     * broadcast carries no error.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it and
        // updateSeekBar can compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the time label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1061805.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1061805.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // The service is playing another playlist; ignore its broadcasts.
                return;
            }

            if ("com.mivorio.dev842139.app1061805.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.STATE");
                // A missing STATE extra or an unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayControlsVisible(false);
                        stopTimeBlink();

                        // Clear the title text when nothing is playing.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))){
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayControlsVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayControlsVisible(false);
                        // The time label blinks while paused; the Playing and Preparing cases stop
                        // the blink.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev842139.app1061805.broadcast.POSITION_CHANGED".equals(action)) {
                // After onStop the seek bar is null and position updates are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app1061805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.mivorio.dev842139.app1061805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. While the service is stopped, new text
                // blanks the title instead, unless the title already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))){
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev842139.app1061805.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev842139.app1061805.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the track title until the next title update.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed download or delete tells why; any change redraws the rows' download state.
            showToast(intent.getStringExtra("com.mivorio.dev842139.app1061805.extra.ERROR_MESSAGE"));
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the activity's playlist reference, then overlay its playlist with user settings.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist is replaced and then written onto the
                // loaded list, so the stored choices override those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio617099_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, with the modes applied, is saved back to the file.
                    savePlaylist();

                    // When the service was playing the old version of this list, or had none, it
                    // is given the new object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Matches onServiceConnected: a paused service on this list makes the time
                    // label blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the activity's playlist reference, then overlay its playlist with user settings.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Handled like a load, without the save, since the expansion was asked to save its
                // result; the spinner is hidden whether or not a playlist came back.
                Playlist expandedPlaylist = Audio617099_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1061805.Audio617099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app1061805.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error changes the screen, by hiding the spinner; load and
                    // save errors are ignored. A status name that is not a PlaylistStatus constant
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
