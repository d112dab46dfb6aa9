/*
 * Drives AudioService and SoundboardService directly through onStartCommand, with Robolectric's
 * shadow media player in place of a real one and its paused main looper stepped by hand. Tracks
 * are registered with the shadow by URI and duration, so playing, completing and failing happen on
 * looper time, and assertions read the service's local broadcasts or its state getters.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev842139.app1061805.";
    private static final String SB = P + "soundboard.action.";
    /**
     * Local broadcasts in arrival order; sent() filters them by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the last MediaPlayer created, kept current by the create listener.
     */
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each newly created player replaces the shadow, so after a track change it refers to the
        // newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
    }

    /** Remote tracks "http://127.0.0.1:9/<id><i>.mp3" titled T0.., 10 s long; the shadow player reads no file. */
    private static Playlist list(String id, int size, Playlist.PlaybackOrder order) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:9/" + id + i + ".mp3";
            titles[i] = "T" + i;
            // Every track gets 10 s of media info; finishTrack idles just past that.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        builder.playbackOrder = order;
        // The last two arrays hold only nulls.
        return builder.addTracks(files, titles, new String[size], new String[size]).build();
    }

    private static <T extends AudioService> T start(Class<T> cls, Playlist playlist) {
        // Only created, not started; commands come later through send().
        T service = Robolectric.buildService(cls).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, Intent intent) {
        // Calls onStartCommand directly with no flags and start id 1, then idles so posted work
        // and queued local broadcasts run before the asserts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void send(AudioService service, String action) {
        send(service, new Intent(action));
    }

    private void play(AudioService service, int index) {
        send(service, new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static void idle() {
        // Runs only what is due now; looper time does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays each track to its end. */
    private static void finishTrack() {
        // One millisecond past the 10000 ms tracks, so the completion is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
    }

    /** The extra of every broadcast with that action and extra, as text. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                // String.valueOf turns a missing extra into "null".
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void completionAdvancesByRepeatModeAndPlayOrder() {
        Playlist playlist = list("order", 3, Playlist.PlaybackOrder.SEQUENTIAL);
        AudioService service = start(AudioService.class, playlist);
        // Sequential with repeat off: starting at 0, two completions give indices 0, 1, 2, and the
        // third completion stops the service.
        play(service, 0);
        finishTrack();
        finishTrack();
        assertEquals(List.of("0", "1", "2"), sent("TRACK_CHANGED", "TRACK_INDEX"));
        finishTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK: play(1) reports 1 and its completion reports 1 again; ALL_TRACKS: play(2)
        // reports 2 and its completion wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 1);
        finishTrack();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 2);
        finishTrack();
        assertEquals(List.of("0", "1", "2", "1", "1", "2", "0"), sent("TRACK_CHANGED", "TRACK_INDEX"));

        broadcasts.clear();
        AudioService shuffled = start(AudioService.class, list("shuffled", 3, Playlist.PlaybackOrder.SHUFFLE));
        send(shuffled, shuffled.getPlayAction());
        finishTrack();
        finishTrack();
        finishTrack();
        // A play and two completions over three shuffled tracks report three different indices, so
        // each track plays once before the third completion stops.
        assertEquals(3, new HashSet<>(sent("TRACK_CHANGED", "TRACK_INDEX")).size());
        assertTrue(shuffled.isStopped());
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() {
        AudioService service = start(AudioService.class, list("focus", 1, Playlist.PlaybackOrder.SEQUENTIAL));
        play(service, 0);
        // A transient loss pauses, and the gain resumes both the service and the shadow player.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertTrue(shadowPlayer.isReallyPlaying());

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playing at 0.2 volume; the next gain restores 1.0.
        assertEquals(0.2f, shadowPlayer.getLeftVolume(), 0.001f);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowPlayer.getLeftVolume(), 0.001f);

        // A pause the user asked for is not undone by a focus gain.
        send(service, service.getPauseAction());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playerErrorBroadcastsErrorAndStops() {
        Playlist playlist = list("error", 2, Playlist.PlaybackOrder.SEQUENTIAL);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // Track 1 fails one second in; this info replaces the 10 s entry that list() registered
        // for it.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getTrackUri(1)), info);
        AudioService service = start(AudioService.class, playlist);
        play(service, 1);
        // 1500 ms passes the error at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The error ends in Stopped, with a message naming the track's title, and the service
        // drops the track.
        assertEquals(List.of("Preparing", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Unable to play T1"), sent("ERROR", "ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void playWithPlaylistIdWaitsForTheLoad() {
        Playlist loaded = list("loaded", 3, Playlist.PlaybackOrder.SEQUENTIAL);
        AudioService service = start(AudioService.class, null);
        // Any service intent will do: the test only checks that one with action LOAD is started.
        PendingIntent load = PendingIntent.getService(app, 1, new Intent("LOAD", null, app, SetRingtoneService.class), PendingIntent.FLAG_IMMUTABLE);
        Intent playIntent = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "loaded");
        // PLAY names playlist "loaded", which the service does not hold, so it starts the load
        // intent and stays stopped until onPlaylistLoaded delivers the list.
        send(service, new Intent(playIntent).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // The static callback hands the list to the waiting service, which then plays index 2,
        // titled T2.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("T2", service.getNowPlayingText());

        // A loaded list stays cached for other PLAYs until its expanded version replaces it.
        AudioService other = start(AudioService.class, list("other", 1, Playlist.PlaybackOrder.SEQUENTIAL));
        send(other, playIntent);
        assertSame(loaded, other.getPlaylist());
        // After onPlaylistExpanded the cached entry is gone, so a service without a playlist stays
        // without one.
        AudioService.onPlaylistExpanded(loaded);
        AudioService third = start(AudioService.class, null);
        send(third, playIntent);
        assertNull(third.getPlaylist());
    }

    @Test
    public void soundboardActions() {
        SoundboardService service = start(SoundboardService.class, list("sb", 2, Playlist.PlaybackOrder.SEQUENTIAL));
        play(service, 0);
        assertTrue(service.isPlaying());
        assertEquals(2, shadowOf(service).getLastForegroundNotification().actions.length); // no Previous
        send(service, SB + "PAUSE");
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED and PAUSE_IF_PLAYING act here because the state matches their condition
        // each time.
        send(service, SB + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, SB + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // SKIP moves from T0 to T1 and keeps playing.
        send(service, SB + "SKIP");
        assertTrue(service.isPlaying());
        assertEquals("T1", service.getNowPlayingText());
        // From 3000 ms, REWIND goes back to 0.
        service.seekTo(3000);
        send(service, SB + "REWIND");
        assertEquals(0, service.getPosition());
        // The noisy broadcast goes through the app, not LocalBroadcastManager, and pauses
        // playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());
        send(service, SB + "STOP");
        assertTrue(service.isStopped());
        // Every state broadcast from the soundboard reports player type 1.
        assertEquals(Set.of("1"), new HashSet<>(sent("STATE_CHANGED", "PLAYER_TYPE")));

        String url = "http://127.0.0.1:9/url.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The URL action plays its data URI as a one-track playlist titled by the TITLE extra.
        send(service, new Intent(SB + "URL", Uri.parse(url)).putExtra(P + "extra.TITLE", "Live"));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().size());
        assertEquals("Live", service.getNowPlayingText());
    }
}
