package com.mivorio.dev842139.app1061805;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Track info (job 3) from the home: the track menu's Track info, its lookup and the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    private final AudioScreens screens = new AudioScreens();
    /** AsyncTasks wait here until runTasks(), so a test can act while a lookup is pending. */
    private final List<Runnable> tasks = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() {
        screens.close();
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void assetTrackShowsItsTags() {
        tags("asset", "Tone", "Mivorio", "Samples", "2026");
        Activity music = screens.open(Audio617104.class, 2).get();
        assertEquals("Tone|Mivorio|Samples|2026|-|A short test tone", info(music, 0));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        tags("http://audio.example.com/podcast/episode-1.mp3", "Episode one", "Ann", "Talks", "2025");
        Activity podcast = podcast(new Playlist.PlaylistBuilder(screens.app).addTracks(screens.app,
                R.array.Audio616878_track_files, R.array.Audio616878_track_titles,
                R.array.Audio616878_track_descriptions, R.array.Audio616878_track_types)).get();
        assertEquals("Episode 1|Ann|Talks|2025|-|The first episode", info(podcast, 1));
    }

    @Test
    public void liveStreamShowsItsServerFiguresAndABadPageSkipsTheServer() throws Exception {
        final String[] page = {"<html><body>12,1,30,100,25,128,Artist - Song</body></html>"};
        final List<String> asked = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] bytes = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Activity music = screens.open(Audio617104.class, 2).get();

        assertEquals("Music live\n\nArtist - Song|-|-|-|Stream is online\nListeners: 12 (25 unique)\n"
                + "Peak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s|Music as it airs", info(music, 2));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).endsWith("radio.example.com:8000/7.html"));

        page[0] = "<html><body>Stream moved</body></html>";
        assertEquals("Music live|-|-|-|-|Music as it airs", info(music, 2));
        // The bad page is remembered: the next lookup shows the track without asking the server.
        assertEquals("Music live|-|-|-|-|Music as it airs", info(music, 2));
        assertEquals(2, asked.size());
    }

    @Test
    public void rotatingDuringAnAssetLookupWhileTheListLoadsShowsTheTagsOnceItIsBack() throws Exception {
        tags("asset", "Tone", "Mivorio", "Samples", "2026");
        ActivityController<Audio616878> podcast = podcast(new Playlist.PlaylistBuilder(screens.app).addTracks(
                new String[]{"tone.mp3"}, new String[]{"Tone"}, null, new String[]{"asset"}));
        select(podcast.get(), 0);
        podcast.recreate();
        // Android replays the progress dialog, and so the lookup, as the new screen is created,
        // before its manager answers; Robolectric does not, so it is shown here.
        podcast.get().showDialog(3);
        screens.services.runStarted();
        runTasks();
        Dialog dialog = shadowOf(podcast.get()).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Mivorio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void unreadableAssetShowsTheToastAndCancelStopsTheLookup() throws Exception {
        Activity podcast = podcast(new Playlist.PlaylistBuilder(screens.app).addTracks(
                new String[]{"missing.mp3", "tone.mp3"}, null, null, new String[]{"asset", "asset"})).get();
        select(podcast, 0);
        assertNull(shadowOf(podcast).getDialogById(3));
        assertEquals("missing.mp3", ShadowToast.getTextOfLatestToast());

        select(podcast, 1);
        Dialog progress = shadowOf(podcast).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        runTasks();
        assertNull(shadowOf(podcast).getDialogById(3));
        assertNull(shadowOf(podcast).getDialogById(2));
    }

    /** Robolectric's retriever reads no file: it answers these tags for the data source. */
    private static void tags(String source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** Opens the Podcast Player on these tracks, written as its saved playlist file, which its manager loads. */
    private ActivityController<Audio616878> podcast(Playlist.PlaylistBuilder tracks) throws Exception {
        tracks.name = "Audio616878/playlist_0";
        tracks.ownerClassName = Audio616878.class.getName();
        new Playlist.PlaylistFile(tracks.build()).save(screens.app, "Audio616878_playlist.json");
        ActivityController<Audio616878> podcast = screens.open(Audio616878.class, 0);
        runTasks();
        return podcast;
    }

    /** Picks Track info in the track's menu: the progress dialog shows and its lookup is queued. */
    private void select(Activity screen, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued tasks and delivers their results. */
    private void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Track info on this track, once its lookup is done: the info dialog's title, then each
     * section's text (artist, album, year, stream, description) or "-" where it is hidden.
     */
    private String info(Activity screen, int track) {
        select(screen, track);
        runTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        int[][] sections = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
                {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_text}};
        for (int[] section : sections) {
            TextView text = dialog.findViewById(section[1]);
            boolean visible = dialog.findViewById(section[0]).getVisibility() == View.VISIBLE
                    && text.getVisibility() == View.VISIBLE;
            shown.append('|').append(visible ? text.getText() : "-");
        }
        // Android prepares a dialog on each showDialog, Robolectric only the one it creates: the
        // dialog is dropped so the next lookup's is built and prepared afresh.
        dialog.dismiss();
        screen.removeDialog(2);
        return shown.toString();
    }
}
