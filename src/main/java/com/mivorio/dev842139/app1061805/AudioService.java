package com.mivorio.dev842139.app1061805;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Started-and-bound service that plays one Playlist with one MediaPlayer. The screens bind to it
 * to read the player state and start it with action intents, so playback outlives the screen.
 * State changes are broadcast locally (category DEFAULT). Base class of SoundboardService, which
 * overrides the package-private members without a modifier: they must stay package-private.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Names are sent in the STATE extra and parsed with valueOf: keep the exact case. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Audio focus held by the service. */
    enum AudioFocus { NO_FOCUS, NO_FOCUS_CAN_DUCK, FOCUSED }

    /** The MediaPlayer wrapper. */
    public interface PlayerControl {
        enum Action { SEEK_TO, PAUSE }

        /** SEEK_TO and PAUSE are unsupported while nothing is prepared and for live streams. */
        boolean isActionSupported(Action action);

        void seekTo(int milliseconds);
    }

    private static final String PREFIX = "com.mivorio.dev842139.app1061805.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The table all three screens switch the cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final float DUCK_VOLUME = 0.2f;

    // ---- fields read by the screens / SoundboardService ----
    /** Position (ms) the next PLAY starts the track at; screens reset it to 0. */
    public int startPosition;
    /** null while no track is loaded. */
    protected PlayerControl player;
    protected PlayerState playerState = PlayerState.Stopped;
    protected AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    /** Created in onCreate. */
    protected AudioFocusHelper audioFocusHelper;

    /** Playlists handed over by the playlist managers, by id. Guarded by AudioService.class. */
    private static final Map<String, Playlist> playlistCache = new HashMap<>();
    /**
     * The service whose PLAY waits for a playlist load, the id it waits for and its PLAY intent.
     * Kept per waiting service rather than per created one: SoundboardService is an AudioService
     * too and may be created meanwhile. Guarded by AudioService.class.
     */
    private static WeakReference<AudioService> waitingService;
    private static String waitingPlaylistId;
    private static Intent waitingIntent;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /** The item being prepared, played or paused; stale while Stopped. */
    private AudioItem playingItem;
    private boolean autoResume;
    /** Offset (ms) to seek to once the player starts; consumed by configAndStartPlayer. */
    private int pendingSeek;
    /** A transient focus loss paused playback: resume on focus gain. */
    private boolean resumeOnFocusGain;
    private WifiManager.WifiLock wifiLock;
    private AudioFocusRequest audioFocusRequest;
    private NotificationManager notificationManager;

    /** Media player wrapper; seeking and pausing need a prepared track that is not a live stream. */
    private class MediaPlayerControl implements PlayerControl {
        private final MediaPlayer mediaPlayer;
        private final boolean live;

        MediaPlayerControl(MediaPlayer mediaPlayer, boolean live) {
            this.mediaPlayer = mediaPlayer;
            this.live = live;
        }

        @Override
        public boolean isActionSupported(Action action) {
            return hasTrack() && !live;
        }

        @Override
        public void seekTo(int milliseconds) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    // ---- playlist cache (static: the playlist managers call these on their worker thread) ----
    /** Adds (replaces) playlist in the cache keyed by playlist.id; a running service waiting for that id adopts it. Null ignored. */
    public static synchronized void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        playlistCache.put(playlist.id, playlist);
        final AudioService service = waitingService != null ? waitingService.get() : null;
        if (service != null && playlist.id != null && playlist.id.equals(waitingPlaylistId)) {
            final Intent intent = waitingIntent;
            clearWaiting();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The PLAY intent now finds the playlist by id and plays its TRACK_INDEX.
                    service.setPlaylist(playlist);
                    service.play(intent);
                }
            });
        }
    }

    /** Removes the pre-expanded playlist (by id, same instance only) from the cache. Null ignored. */
    public static synchronized void onPlaylistExpanded(Playlist preExpandedPlaylist) {
        if (preExpandedPlaylist != null && playlistCache.get(preExpandedPlaylist.id) == preExpandedPlaylist) {
            playlistCache.remove(preExpandedPlaylist.id);
        }
    }

    private static void clearWaiting() {
        waitingService = null;
        waitingPlaylistId = null;
        waitingIntent = null;
    }

    // ---- action names (overridden by SoundboardService) ----
    public String getPlayAction() { return "com.mivorio.dev842139.app1061805.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev842139.app1061805.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev842139.app1061805.audio.action.STOP"; }
    public String getNextAction() { return "com.mivorio.dev842139.app1061805.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.mivorio.dev842139.app1061805.audio.action.PREVIOUS"; }
    public String getRewindAction() { return "com.mivorio.dev842139.app1061805.audio.action.REWIND"; }

    // ---- state, read by the screens ----
    public PlayerState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Playing (or paused on) a remote uri that is not served from the audio cache. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote() && getCachedFile(item) == null;
    }

    /** A track is prepared (Playing or Paused): getDuration/getPosition are meaningful. */
    public boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** Current position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (no track, live stream). */
    public int getDuration() {
        if (!hasTrack() || playingItem.type.isLive()) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** Title of the current track (its uri when the title is empty); "" when none. */
    public String getNowPlayingText() {
        return getTrackTitle();
    }

    /** The item being played, paused or prepared, else the playlist's current item, else null. */
    public AudioItem getCurrentItem() {
        if (playerState != PlayerState.Stopped) {
            return playingItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts playlist (null allowed) without starting playback; the playing track keeps playing if it is in the same playlist. */
    public void setPlaylist(Playlist playlist) {
        // Another instance of the playing list (e.g. reloaded from its file) takes over the
        // playing track as its current one, so the screens mark the right row.
        if (playlist != null && playlist != this.playlist && playerState != PlayerState.Stopped
                && playlist.isSamePlaylist(this.playlist)) {
            playlist.setCurrentIndex(playlist.indexOf(playingItem));
            playlist.playerState = playerState;
        }
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** Seeks the prepared track (ignored when SEEK_TO is unsupported); broadcasts POSITION_CHANGED. */
    public void seekTo(int milliseconds) {
        if (player != null && player.isActionSupported(PlayerControl.Action.SEEK_TO)) {
            player.seekTo(milliseconds);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
            broadcast(intent);
        }
    }

    /** true: the next PLAY resumes the track at its saved progress; false: it starts at startPosition. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // ---- operations (package; SoundboardService calls/overrides them) ----
    /**
     * Plays the intent's data uri as a one-item playlist, else the TRACK_INDEX (default: the
     * current index) of the playlist named by PLAYLIST_ID, else of the service's playlist. The
     * paused current track resumes; any other track is prepared from the start.
     */
    void play(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String url = data.toString();
            String title = intent.getStringExtra(EXTRA_TITLE);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(url, title);
            // No track type: it follows from the uri (remote for http(s), else an asset).
            builder.addTracks(new String[]{url}, new String[]{title != null ? title : url},
                    new String[]{""}, new String[]{""});
            setPlaylist(builder.build());
        } else {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist cached;
                synchronized (AudioService.class) {
                    cached = playlistCache.get(playlistId);
                    if (cached == null) {
                        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                        if (loadIntent != null) {
                            // The manager's LOAD ends in onPlaylistLoaded, which plays this intent.
                            waitingService = new WeakReference<>(this);
                            waitingPlaylistId = playlistId;
                            waitingIntent = intent;
                            try {
                                loadIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                clearWaiting();
                            }
                        }
                        return;
                    }
                }
                setPlaylist(cached);
            }
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (playerState == PlayerState.Paused && item.isSameTrack(playingItem)) {
            resume();
        } else {
            startTrack(item);
        }
    }

    /** fromUser true: requested pause (abandons focus, stops foreground); false: transient (focus loss), resumed on focus gain. */
    void pause(boolean fromUser) {
        if (playerState != PlayerState.Playing) {
            return;
        }
        // A track paused before it started (no focus when it was prepared) keeps its saved
        // progress and its pending start offset.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            saveProgress(mediaPlayer.getCurrentPosition());
        }
        setPlayerState(PlayerState.Paused);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        resumeOnFocusGain = !fromUser;
        if (fromUser) {
            abandonAudioFocus();
            stopForeground(false);
        }
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** The previous track; at the start of the list (repeat off) the current track restarts. */
    void previous() {
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentItem());
        } else {
            rewind();
        }
    }

    /** Releases the player and removes the notification; the service ends once no client is bound. */
    void stop() {
        releasePlayer();
        onTrackStop();
        endPlayback();
        stopSelf();
    }

    /** Restarts the current track: seeks to 0 when possible, else prepares it again. */
    void rewind() {
        if (player != null && player.isActionSupported(PlayerControl.Action.SEEK_TO)) {
            seekTo(0);
        } else {
            AudioItem item = getCurrentItem();
            if (item != null && playlist != null) {
                startTrack(item);
            }
        }
    }

    /** Plays the intent's data uri (or URL extra) as a one-item playlist titled by the TITLE extra. */
    void openUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }
        if (url == null || url.length() == 0) {
            return;
        }
        onUrlChanged(url);
        Intent playIntent = new Intent(getPlayAction(), Uri.parse(url));
        playIntent.putExtra(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE));
        play(playIntent);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    /** PLAYER_TYPE code of remote tracks, and the default. */
    int getDefaultMode() { return 0; }

    /** PLAYER_TYPE code of local tracks (assets, cached files). */
    int getAltMode() { return 1; }

    /** Built once: abandoning focus must pass the request that was granted. */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED || audioFocusHelper == null) {
            return;
        }
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            granted = audioFocusHelper.requestFocus(buildFocusRequest());
        } else {
            granted = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        }
        if (granted) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        if (audioFocus != AudioFocus.FOCUSED || audioFocusHelper == null) {
            return;
        }
        boolean abandoned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandoned = audioFocusHelper.abandonFocus(buildFocusRequest());
        } else {
            abandoned = audioFocusHelper.abandonFocus();
        }
        if (abandoned) {
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    /** Called by AudioFocusHelper. */
    void onGainedAudioFocus() {
        audioFocus = AudioFocus.FOCUSED;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
        if (resumeOnFocusGain && isPaused()) {
            resume();
        }
    }

    /** Called by AudioFocusHelper; canDuck true for a transient loss that allows ducking. */
    void onLostAudioFocus(boolean canDuck) {
        audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS;
        if (canDuck) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            pause(false);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Sets playerState, copies it to the playlist, broadcasts STATE_CHANGED. */
    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getCurrentItem() == null || isStreaming() ? getDefaultMode() : getAltMode());
        broadcast(intent);
    }

    /** Replaces the media notification's text; the service is in the foreground while Preparing or Playing. */
    void setNotificationText(String text) {
        boolean active = playerState == PlayerState.Preparing || playerState == PlayerState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // SoundboardService acts on no previous action, so its notification offers none.
        if (!(this instanceof SoundboardService)) {
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous),
                    getActionIntent(getPreviousAction()));
        }
        builder.addAction(active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(active ? R.string.audio_action_pause : R.string.audio_action_play),
                getActionIntent(active ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                        getActionIntent(getNextAction()));
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (active) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    /** Current item's title, else its uri, else "". */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** Applies focus (volume/duck), seeks to startPosition or the saved progress, starts the player if not playing. */
    void configAndStartPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        if (audioFocus == AudioFocus.NO_FOCUS) {
            // Without focus the track waits, paused, for onGainedAudioFocus.
            pause(false);
            return;
        }
        float volume = audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK ? DUCK_VOLUME : 1.0f;
        mediaPlayer.setVolume(volume, volume);
        if (pendingSeek > 0 && player != null && player.isActionSupported(PlayerControl.Action.SEEK_TO)) {
            mediaPlayer.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        onTrackStart();
    }

    // ---- per-track hooks (no-ops in this class; SoundboardService overrides them) ----
    /** Playback of a track began. */
    protected void onTrackStart() { }
    /** A track was prepared. */
    protected void onTrackLoaded(String title, long duration) { }
    /** A track played to its end. */
    protected void onTrackEnd() { }
    /** Playback was stopped. */
    protected void onTrackStop() { }
    /** The player reported an error. */
    protected void onTrackError() { }
    /** openUrl was asked to play url. */
    protected void onUrlChanged(String url) { }

    // ---- MediaPlayer listeners ----
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        onTrackLoaded(getTrackTitle(), mediaPlayer.getDuration());
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        broadcastNowPlayingText();
        configAndStartPlayer();
    }

    /** Forgets the finished track's progress and advances in play order, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        saveProgress(0);
        onTrackEnd();
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackError();
        String title = getTrackTitle();
        mediaPlayer.reset();
        player = null;
        releaseWifiLock();
        endPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
        return true;
    }

    // ---- Service ----
    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Dispatches the action intents; START (the bind intent) and unknown actions do nothing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                if (isStopped() && !intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false)) {
                    // Nothing to pause: tells a screen that still shows a player the real state.
                    setPlayerState(PlayerState.Stopped);
                } else {
                    pause(true);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (!isStopped()) {
            onTrackStop();
            endPlayback();
        }
        synchronized (AudioService.class) {
            if (waitingService != null && waitingService.get() == this) {
                clearWaiting();
            }
        }
        super.onDestroy();
    }

    // ---- private helpers ----
    /** Prepares item of the service's playlist from its start offset; errors end in onError. */
    private void startTrack(AudioItem item) {
        MediaPlayer mediaPlayer = getMediaPlayer();
        mediaPlayer.reset();
        player = null;
        releaseWifiLock();
        playingItem = item;
        resumeOnFocusGain = false;
        pendingSeek = autoResume ? getSavedProgress(item) : startPosition;
        setPlayerState(PlayerState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        trackChanged.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcast(trackChanged);
        broadcastNowPlayingText();
        requestAudioFocus();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath(playlist.folder, item.uri));
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String cachedFile = getCachedFile(item);
                if (cachedFile != null) {
                    mediaPlayer.setDataSource(cachedFile);
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    acquireWifiLock();
                }
            }
            player = new MediaPlayerControl(mediaPlayer, item.type.isLive());
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setNotificationText("");
    }

    /** Resumes the paused track. */
    private void resume() {
        resumeOnFocusGain = false;
        requestAudioFocus();
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configAndStartPlayer();
    }

    /** Stops and releases the player (a new one is made for the next track). */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        player = null;
        releaseWifiLock();
    }

    /** Common end of stop and error: Stopped, focus given back, notification removed. */
    private void endPlayback() {
        resumeOnFocusGain = false;
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            // Keeps the CPU running while playing with the screen off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        return mediaPlayer;
    }

    /** Keeps Wi-Fi up while a track streams from the network. */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioService");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /** Asset path of uri in folder ("" or null = the assets root). */
    static String getAssetPath(String folder, String uri) {
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /** Path of the kept, existing cached copy of item, or null. */
    static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILE);
        if (cache == null) {
            return null;
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        if (cacheItem.keep && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                && new File(cacheItem.fileName).exists()) {
            return cacheItem.fileName;
        }
        return null;
    }

    private static int getSavedProgress(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri).progress : 0;
    }

    /**
     * Saves the playing track's position for auto-resume. Only downloadable tracks: live streams
     * have no position and assets have no cache entry.
     */
    private void saveProgress(int milliseconds) {
        AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILE);
        if (cache != null && playingItem != null && playingItem.isDownloadable()) {
            cache.setProgress(playingItem.uri, milliseconds);
        }
    }

    private PendingIntent getActionIntent(String action) {
        return PendingIntent.getService(this, IdGenerator.next(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
